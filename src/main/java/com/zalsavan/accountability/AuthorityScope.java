package com.zalsavan.accountability;

import com.zalsavan.enums.ActionType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The detectable bounds of an agent's authority for a particular invocation.
 *
 * <p>The scope is checkable by {@link #permits(ActionType)} and
 * {@link #permitsTarget(String)} and expires via
 * {@link #isExpired(Instant)}.
 *
 * <p>Instances are immutable. {@code allowedActions} and
 * {@code targetSystems} are defensively copied into immutable
 * {@link Set}s on construction.
 *
 * @param allowedActions  set of action types this scope permits; an
 *                        empty set permits every action type
 * @param targetSystems   opaque identifiers of systems the agent may act on
 *                        (URLs, fs paths, counterparty ids). Matched by
 *                        {@link Set#contains}; no pattern matching.
 *                        An empty set permits every target; never null
 *                        after construction.
 * @param spendCeilingUSD optional ceiling on monetised actions; empty if
 *                        the scope carries no spend ceiling
 * @param validFor        validity duration starting at {@code issuedAt};
 *                        may be null to signal no expiry
 * @param issuedAt        UTC timestamp from which {@code validFor} counts
 */
public record AuthorityScope(
        Set<ActionType> allowedActions,
        Set<String> targetSystems,
        Optional<BigDecimal> spendCeilingUSD,
        Duration validFor,
        Instant issuedAt
) {
    public AuthorityScope {
        Objects.requireNonNull(issuedAt, "issuedAt cannot be null");
        // Set.copyOf throws on null elements. A null set is treated as empty, which permits
        // everything rather than nothing.
        allowedActions = allowedActions != null ? Set.copyOf(allowedActions) : Set.of();
        targetSystems  = targetSystems  != null ? Set.copyOf(targetSystems)  : Set.of();
        spendCeilingUSD = Objects.requireNonNullElse(spendCeilingUSD, Optional.empty());
        // Zero is rejected along with negatives, because a zero-length scope would expire the
        // moment it was issued.
        if (validFor != null && (validFor.isNegative() || validFor.isZero())) {
            throw new IllegalArgumentException("validFor must be positive when present: " + validFor);
        }
        spendCeilingUSD.ifPresent(c -> {
            if (c.signum() <= 0) {
                throw new IllegalArgumentException("spendCeilingUSD must be positive when present: " + c);
            }
        });
    }

    /**
     * Instant at which this scope expires. Returns {@link Instant#MAX}
     * when {@code validFor} is null (no-expiry sentinel).
     */
    public Instant expiresAt() {
        // issuedAt.plus can throw when the sum goes past the supported Instant range, e.g. for a
        // very large validFor.
        return validFor == null ? Instant.MAX : issuedAt.plus(validFor);
    }

    /**
     * Returns {@code true} if {@code now} is strictly after the scope's
     * expiry instant. A scope with {@code validFor = null} never expires.
     */
    public boolean isExpired(Instant now) {
        Objects.requireNonNull(now, "now cannot be null");
        // The expiry instant itself still counts as valid; the scope is expired only strictly
        // after it.
        return now.isAfter(expiresAt());
    }

    /**
     * Returns {@code true} if {@code action} is permitted under this scope.
     * An empty {@code allowedActions} set permits all action types.
     */
    public boolean permits(ActionType action) {
        Objects.requireNonNull(action, "action cannot be null");
        return allowedActions.isEmpty() || allowedActions.contains(action);
    }

    /**
     * Returns {@code true} if {@code targetSystem} matches one of the
     * declared {@link #targetSystems} (exact match; no globbing).
     * An empty {@code targetSystems} set permits all targets.
     */
    public boolean permitsTarget(String targetSystem) {
        Objects.requireNonNull(targetSystem, "targetSystem cannot be null");
        return targetSystems.isEmpty() || targetSystems.contains(targetSystem);
    }

    /**
     * Convenience constructor for scopes that permit any action and any
     * target, valid for {@code validFor} from now.
     */
    public static AuthorityScope unrestricted(Duration validFor) {
        // The scope is stamped with the current time, so two calls made moments apart get
        // different expiry instants.
        return new AuthorityScope(Set.of(), Set.of(), Optional.empty(), validFor, Instant.now());
    }

    /**
     * Convenience constructor for unrestricted scopes with no expiry
     * ({@code validFor = null}).
     */
    public static AuthorityScope permanent() {
        return new AuthorityScope(Set.of(), Set.of(), Optional.empty(), null, Instant.now());
    }
}
