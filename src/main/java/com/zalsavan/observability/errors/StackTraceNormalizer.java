package com.zalsavan.observability.errors;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Normalizes a {@link Throwable} stack trace into a canonical string
 * and computes a short fingerprint of it suitable for grouping.
 *
 * <p><b>Why normalize before hashing</b>: generated class names carry volatile
 * suffixes (lambda and proxy numbering) that differ across JVM runs. Stripping
 * those tails, dropping library frames and capping the frame count keeps the
 * fingerprint stable for the same logical error while still distinguishing
 * errors raised from different call sites.
 *
 * <p><b>Stability rules applied</b>:
 * <ol>
 *   <li>Drop {@code java.*}, {@code javax.*}, {@code jdk.*}, {@code sun.*}, and framework
 *       packages ({@code com.fasterxml.jackson.*}, {@code okhttp3.*}, {@code okio.*},
 *       {@code io.netty.*}, {@code reactor.core.*}) — noise that does not belong to the error.</li>
 *   <li>Replace {@code $$Lambda$<digits>/0x<hex>} suffixes with {@code $$Lambda}.</li>
 *   <li>Replace {@code $Proxy<N>} generic suffixes with {@code $Proxy}.</li>
 *   <li>Keep only the first 8 meaningful frames.</li>
 * </ol>
 *
 * <p><b>Stateless</b>: pure string transforms, safe to call from any thread.
 */
public final class StackTraceNormalizer {

    /** Pattern matching {@code $$Lambda}, {@code $$Lambda$1} and {@code $$Lambda$1/0x1a2b} variants. */
    private static final java.util.regex.Pattern LAMBDA_HASH = java.util.regex.Pattern.compile("\\$\\$Lambda(?:\\$\\d+)?(?:/0x[0-9a-fA-F]+)?");

    /** Pattern matching {@code $ProxyNN} suffixes. */
    private static final java.util.regex.Pattern PROXY_SUFFIX = java.util.regex.Pattern.compile("\\$Proxy\\d+");

    /** Package prefixes whose frames carry no signal for our errors and are dropped. */
    private static final String[] NOISE_PREFIXES = {
        "java.", "javax.", "jdk.", "sun.",
        "com.fasterxml.jackson.", "okhttp3.", "okio.",
        "io.netty.", "reactor.core."
    };

    /** Maximum number of frames to preserve after noise filtering. */
    public static final int MAX_FRAMES = 8;

    private StackTraceNormalizer() {}

    /**
     * Produces a normalized, newline-joined stack trace summary for {@code t}.
     *
     * <p>Each kept frame appears as {@code class.method(File:line)}; the file name
     * is {@code Unknown} when the frame does not carry one.
     *
     * @param t throwable to normalize; must not be null
     * @return normalized stack string, one frame per line; empty if all frames were
     *         classified as noise
     * @throws NullPointerException if {@code t} is null
     */
    public static String normalize(Throwable t) {
        // A null throwable fails here, before any frame work, so digest(null) reports the same
        // message.
        Objects.requireNonNull(t, "throwable cannot be null");
        StringBuilder sb = new StringBuilder();
        int kept = 0;
        for (StackTraceElement frame : t.getStackTrace()) {
            // The cap counts only kept frames, so noise frames before the eighth application frame
            // do not use up the budget.
            if (kept >= MAX_FRAMES) break;

            String className = frame.getClassName();
            // Noise is checked on the raw class name, before lambda and proxy suffixes are
            // rewritten; the prefixes only look at the package start, so the order does not change
            // the result.
            if (isNoise(className)) continue;

            String normalizedClass = normalizeIdentifier(className);
            // A missing file name becomes "Unknown" so two runs without debug info still produce
            // identical text; the line number is appended as reported, including negative values
            // for native or unknown lines.
            String fileName = frame.getFileName() != null ? frame.getFileName() : "Unknown";

            sb.append(normalizedClass)
              .append('.')
              .append(frame.getMethodName())
              .append('(')
              .append(fileName)
              .append(':')
              .append(frame.getLineNumber())
              .append(')')
              .append('\n');
            kept++;
        }
        // Returns an empty string when every frame was noise; digestOf still hashes it, so all
        // such throwables share one fingerprint.
        return sb.toString();
    }

    /**
     * Produces a hex-encoded SHA-256 digest (first 16 hex chars, 64 bits) of the
     * normalized stack trace.
     *
     * @param t throwable to fingerprint
     * @return 16-char lowercase hex string
     * @throws NullPointerException if {@code t} is null
     */
    public static String digest(Throwable t) {
        return digestOf(normalize(t));
    }

    /**
     * Digest of an already-normalized stack string; useful when the normalized form is
     * cached by the caller and only the hash is needed.
     *
     * @param normalizedStack a string produced by {@link #normalize(Throwable)}
     * @return 16-char lowercase hex string
     */
    public static String digestOf(String normalizedStack) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // UTF-8 is fixed so the same normalized text hashes identically regardless of the
            // platform default charset.
            byte[] hash = sha.digest(normalizedStack.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(16);
            // Only the first 8 of the 32 digest bytes are kept: 8 bytes at two hex chars each give
            // the 16-char fingerprint.
            for (int i = 0; i < 8; i++) {          // first 8 bytes = 16 hex chars
                // %02x pads single-digit bytes, so a byte of 0x0a becomes "0a" and every
                // fingerprint stays exactly 16 chars.
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is guaranteed by the JCA spec on every JVM, so this is unreachable
            // in practice; throw rather than return a garbage digest.
            throw new IllegalStateException("SHA-256 unavailable in this JVM", e);
        }
    }

    private static boolean isNoise(String className) {
        for (String prefix : NOISE_PREFIXES) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }

    private static String normalizeIdentifier(String className) {
        // The replacement escapes each dollar sign because a bare $ in replaceAll is read as a
        // group reference; "Foo$$Lambda$12/0x7f3a" becomes "Foo$$Lambda".
        String s = LAMBDA_HASH.matcher(className).replaceAll("\\$\\$Lambda");
        // Runs after the lambda rewrite; "$Proxy42" becomes "$Proxy" so proxy numbering does not
        // split one error into many groups.
        s = PROXY_SUFFIX.matcher(s).replaceAll("\\$Proxy");
        return s;
    }
}
