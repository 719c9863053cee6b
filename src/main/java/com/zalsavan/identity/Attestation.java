package com.zalsavan.identity;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Opaque external trust attestation that may be attached to an
 * {@link AgentPrincipal} to signal out-of-process trust evidence (e.g. an OIDC
 * id_token or a TEE quote).
 *
 * @param kind        attestation type tag (e.g. "oidc", "tee-quote")
 * @param value       opaque attestation payload
 * @param issuer      identifier of the attesting authority
 * @param issuedAt    when the attestation was issued
 * @param notAfter    optional expiry; absent means no explicit expiry
 */
public record Attestation(
        String kind,
        String value,
        String issuer,
        Instant issuedAt,
        Optional<Instant> notAfter) {

    public Attestation {
        Objects.requireNonNull(kind, "kind cannot be null");
        Objects.requireNonNull(value, "value cannot be null");
        Objects.requireNonNull(issuer, "issuer cannot be null");
        Objects.requireNonNull(issuedAt, "issuedAt cannot be null");
        // A null Optional is treated as no expiry.
        notAfter = Objects.requireNonNullElse(notAfter, Optional.empty());
        if (kind.isBlank()) {
            throw new IllegalArgumentException("kind cannot be blank");
        }
        if (value.isBlank()) {
            throw new IllegalArgumentException("value cannot be blank");
        }
        if (issuer.isBlank()) {
            throw new IllegalArgumentException("issuer cannot be blank");
        }
        // notAfter equal to issuedAt is allowed; only a strictly earlier expiry is rejected.
        notAfter.ifPresent(exp -> {
            if (exp.isBefore(issuedAt)) {
                throw new IllegalArgumentException(
                        "notAfter (" + exp + ") cannot precede issuedAt (" + issuedAt + ")");
            }
        });
    }

    /** True iff the attestation has an explicit expiry that has passed at the supplied instant. */
    public boolean isExpired(Instant now) {
        Objects.requireNonNull(now, "now cannot be null");
        // At exactly notAfter the attestation still counts as live; it expires only after that
        // instant, and never when there is no expiry.
        return notAfter.map(now::isAfter).orElse(false);
    }
}
