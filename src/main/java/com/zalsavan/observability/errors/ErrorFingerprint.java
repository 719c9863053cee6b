/*
 * Derives a short, stable key for grouping error reports by hashing the error class, optional
 * code, stack-trace digest and chosen attributes. Both overloads build the same pipe-separated
 * input, hash it with SHA-256 and keep the first 8 bytes as 16 lowercase hex characters.
 */
package com.zalsavan.observability.errors;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ErrorFingerprint {

    private ErrorFingerprint() {}

    public static String of(String errorClass,
                            String errorCode,
                            String stackTraceDigest,
                            Map<String, String> relevantAttributes) {
        // Class and digest are required; a null code or attribute value hashes as empty, so null
        // and "" give the same fingerprint.
        Objects.requireNonNull(errorClass, "errorClass cannot be null");
        Objects.requireNonNull(stackTraceDigest, "stackTraceDigest cannot be null");

        // Sort attributes so iteration order is canonical.
        SortedMap<String, String> sorted = new TreeMap<>(
                relevantAttributes != null ? relevantAttributes : Map.of());

        // The input has the form class|code|digest|k1=v1;k2=v2; with keys in sorted order, so map
        // iteration order never changes the result.
        StringBuilder input = new StringBuilder();
        input.append(errorClass).append('|');
        input.append(errorCode != null ? errorCode : "").append('|');
        input.append(stackTraceDigest).append('|');
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            input.append(e.getKey()).append('=')
                 .append(e.getValue() != null ? e.getValue() : "").append(';');
        }
        return hash(input.toString());
    }

    /**
     * This overload computes the stack digest itself through StackTraceNormalizer, so it matches
     * ErrorEmitter's default fingerprint for the same class, code and attributes.
     */
    public static String of(Throwable t, String errorCode, Map<String, String> relevantAttributes) {
        Objects.requireNonNull(t, "throwable cannot be null");
        return of(t.getClass().getName(), errorCode,
                StackTraceNormalizer.digest(t), relevantAttributes);
    }

    private static String hash(String s) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] h = sha.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(16);
            // Only 8 of the 32 hash bytes are kept, and %02x pads each byte to two hex digits, so
            // the output is always 16 characters.
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", h[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated by the JDK — this branch is unreachable in practice.
            throw new IllegalStateException("SHA-256 unavailable in this JVM", e);
        }
    }
}
