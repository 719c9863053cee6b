package com.zalsavan.accountability;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * A single accountability record for an agent action, capturing its
 * scope, its outcome and its liability class.
 *
 * <p>Instances are immutable. Successful completion and failure are
 * recorded on <em>separate</em> instances via {@link #withSuccess} and
 * {@link #withFailure}.
 *
 * @param agentId       stable agent identity; never blank
 * @param agentVersion  agent version at time of invocation; never blank
 * @param invokedAt     UTC timestamp of invocation
 * @param action        the action attempted
 * @param scope         the authority scope under which the action was attempted
 * @param liability     the liability classification assigned to the action
 * @param correlationId correlation id; never blank
 * @param outcome       completion metadata — empty until
 *                      {@link #withSuccess} or {@link #withFailure} is
 *                      applied. The literal string prefix
 *                      {@code "ERROR: "} means the action itself failed
 *                      during execution. Keep the prefix exact:
 *                      downstream consumers (e.g.
 *                      {@code InMemoryReputationLedger}) classify on it.
 * @param signature     optional signature bytes over the canonical
 *                      form of this record; may be empty. Downstream
 *                      verifiers should copy via {@link #signatureCopy}
 *                      rather than reaching through the {@code Optional}
 *                      and mutating the array in place.
 */
public record AgentLiabilityRecord(
        String agentId,
        String agentVersion,
        Instant invokedAt,
        Action action,
        AuthorityScope scope,
        LiabilityClass liability,
        String correlationId,
        Optional<String> outcome,
        Optional<byte[]> signature
) {
    public AgentLiabilityRecord {
        Objects.requireNonNull(agentId, "agentId cannot be null");
        Objects.requireNonNull(agentVersion, "agentVersion cannot be null");
        Objects.requireNonNull(invokedAt, "invokedAt cannot be null");
        Objects.requireNonNull(action, "action cannot be null");
        Objects.requireNonNull(scope, "scope cannot be null");
        Objects.requireNonNull(liability, "liability cannot be null");
        Objects.requireNonNull(correlationId, "correlationId cannot be null");
        // Null outcome and signature both become empty, so withSuccess and withFailure can pass
        // them through unchanged.
        outcome = Objects.requireNonNullElse(outcome, Optional.empty());
        signature = Objects.requireNonNullElse(signature, Optional.empty());
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId cannot be blank");
        }
        if (agentVersion.isBlank()) {
            throw new IllegalArgumentException("agentVersion cannot be blank");
        }
        if (correlationId.isBlank()) {
            throw new IllegalArgumentException("correlationId cannot be blank");
        }
    }

    /**
     * Returns a new record with the given opaque result hash recorded
     * in {@code outcome}. The caller is responsible for producing the
     * hash; the layer does not introspect what the action returned.
     */
    public AgentLiabilityRecord withSuccess(String resultHash) {
        Objects.requireNonNull(resultHash, "resultHash cannot be null");
        return new AgentLiabilityRecord(agentId, agentVersion, invokedAt, action,
                scope, liability, correlationId, Optional.of(resultHash), signature);
    }

    /**
     * Returns a new record with the exception recorded in {@code outcome}.
     * Format: {@code "ERROR: <ClassName>: <message>"}.
     */
    public AgentLiabilityRecord withFailure(Throwable t) {
        Objects.requireNonNull(t, "throwable cannot be null");
        // An exception with a null message yields just the class name, e.g. "ERROR: IOException"
        // rather than "ERROR: IOException: null".
        String msg = t.getClass().getSimpleName()
                + (t.getMessage() == null ? "" : ": " + t.getMessage());
        // The signature is carried over unchanged, so it still covers the record as it was before
        // the outcome was added.
        return new AgentLiabilityRecord(agentId, agentVersion, invokedAt, action,
                scope, liability, correlationId, Optional.of("ERROR: " + msg), signature);
    }

    /**
     * Each call returns a fresh array, so a caller that writes into the result never changes the
     * bytes held by this record.
     */
    public Optional<byte[]> signatureCopy() {
        // An empty signature maps to an empty Optional, and no array is allocated.
        return signature.map(s -> {
            byte[] copy = new byte[s.length];
            System.arraycopy(s, 0, copy, 0, s.length);
            return copy;
        });
    }
}
