package com.zalsavan.identity;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Default in-process {@link AgentPrincipalProvider}.
 *
 * <ul>
 *   <li><strong>ID:</strong> random UUID minted at issuance. Principals are only known to
 *       this provider instance.</li>
 *   <li><strong>Version:</strong> truncated SHA-256 over
 *       {@link AgentDescriptor#agentClass()}, {@link AgentDescriptor#systemPrompt()},
 *       {@link AgentDescriptor#toolNames()} and {@link AgentDescriptor#model()}. Two specs
 *       with identical behaviour yield the same principal; change any of those fields and
 *       the version diverges.</li>
 *   <li><strong>Runtime fingerprint:</strong> truncated SHA-256 over the same fields plus
 *       {@link AgentDescriptor#buildHash()} and the metadata map (sorted by key).</li>
 *   <li><strong>Signature:</strong> HMAC-SHA-256 over {@code id || version || fingerprint}
 *       keyed by the provider's secret. {@link #verify(String, byte[])} performs a
 *       constant-time comparison against the same payload reconstructed from the
 *       in-memory record.</li>
 * </ul>
 *
 * <p>Issued principals carry no attestation.
 *
 * <p>Thread-safe.
 */
public final class LocalIdentityProvider implements AgentPrincipalProvider {

    /**
     * Held for the life of the provider; every signature issued or checked by this instance is
     * keyed by these bytes, so a provider built with a different key rejects its signatures.
     */
    private final byte[] hmacKey;
    private final Map<String, AgentPrincipal> issued = new ConcurrentHashMap<>();

    /** Creates a provider with a freshly-generated 256-bit HMAC key. */
    public LocalIdentityProvider() {
        this.hmacKey = new byte[32];
        new SecureRandom().nextBytes(hmacKey);
    }

    /** Creates a provider with the supplied HMAC key. The key must be at least 16 bytes. */
    public LocalIdentityProvider(byte[] hmacKey) {
        Objects.requireNonNull(hmacKey, "hmacKey cannot be null");
        if (hmacKey.length < 16) {
            throw new IllegalArgumentException(
                    "hmacKey must be >= 16 bytes for HMAC-SHA-256 security; got " + hmacKey.length);
        }
        // Copied so a caller that later changes or zeroes its array cannot alter signatures issued
        // or verified after construction.
        this.hmacKey = hmacKey.clone();
    }

    @Override
    public AgentPrincipal issue(AgentDescriptor spec) {
        Objects.requireNonNull(spec, "spec cannot be null");
        // De-duplicate by behaviour: if we've already minted a principal for the same
        // behaviour-affecting fields, return the same one. Changing agentClass /
        // systemPrompt / toolNames / model produces a fresh principal.
        String specHash = sha256Hex(specBehaviourPayload(spec));
        // Keyed on the full SHA-256 of the behaviour fields, so a repeat descriptor returns the
        // earlier principal with the same UUID. Differing buildHash or metadata alone does not
        // mint a new one; the stored fingerprint stays the first caller's.
        return issued.computeIfAbsent(specHash, h -> mintIdentity(spec));
    }

    @Override
    public Optional<AgentPrincipal> verify(String id, byte[] signature) {
        Objects.requireNonNull(id, "id cannot be null");
        Objects.requireNonNull(signature, "signature cannot be null");
        // Linear scan over all issued principals, because the map is keyed by spec hash, not by
        // id. Cost grows with the number of distinct behaviours issued.
        for (AgentPrincipal identity : issued.values()) {
            if (!identity.id().equals(id)) continue;
            // The expected signature is rebuilt from the stored record, so only principals minted
            // by this instance with this key can verify.
            byte[] expected = signaturePayload(identity);
            if (constantTimeEquals(expected, signature)) {
                return Optional.of(identity);
            }
        }
        return Optional.empty();
    }

    /** Returns the signature byte payload for an identity. */
    public byte[] sign(AgentPrincipal identity) {
        Objects.requireNonNull(identity, "identity cannot be null");
        return signaturePayload(identity);
    }

    // ─── internals ────────────────────────────────────────────────────────────────────────

    private AgentPrincipal mintIdentity(AgentDescriptor spec) {
        String id = UUID.randomUUID().toString();
        // Sixteen hex characters, the first 64 bits of the digest. Equal behaviour fields always
        // give the same version, even across provider instances.
        String version = sha256Hex(specBehaviourPayload(spec)).substring(0, 16);
        String fingerprint = sha256Hex(specFullPayload(spec)).substring(0, 16);
        return new LocalAgentPrincipal(id, version, fingerprint);
    }

    private byte[] signaturePayload(AgentPrincipal identity) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            // Fields are fed without separators and with the platform default charset. The id,
            // version and fingerprint lengths are fixed here, which keeps the boundaries
            // unambiguous.
            mac.update(identity.id().getBytes());
            mac.update(identity.version().getBytes());
            mac.update(identity.runtimeFingerprint().getBytes());
            return mac.doFinal();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("HMAC-SHA-256 unavailable", e);
        }
    }

    /**
     * Fields are joined with '|' and tool names with ','. A value that itself contains these
     * characters can produce the same payload as a different descriptor.
     */
    private static String specBehaviourPayload(AgentDescriptor spec) {
        return String.join("|",
                spec.agentClass(),
                spec.systemPrompt(),
                String.join(",", spec.toolNames()),
                spec.model());
    }

    private static String specFullPayload(AgentDescriptor spec) {
        StringBuilder sb = new StringBuilder(specBehaviourPayload(spec));
        sb.append('|').append(spec.buildHash().orElse(""));
        // Sort metadata keys deterministically for stable fingerprint
        new TreeMap<>(spec.metadata()).forEach((k, v) -> sb.append('|').append(k).append('=').append(v));
        return sb.toString();
    }

    private static String sha256Hex(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes());
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        // A length mismatch returns at once; only equal-length inputs are compared in time
        // independent of where they differ.
        if (a.length != b.length) return false;
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    private record LocalAgentPrincipal(String id, String version, String runtimeFingerprint)
            implements AgentPrincipal {
        @Override
        public Optional<Attestation> attestation() {
            return Optional.empty();
        }
    }
}
