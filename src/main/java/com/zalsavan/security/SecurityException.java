package com.zalsavan.security;

import com.zalsavan.exceptions.ZalsaVanException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Framework security failure.
 *
 * <p>Unchecked, so it can leave lambdas, {@link Runnable}s and access-checked bodies unchanged.
 * It is deliberately not a {@link java.lang.SecurityException}: callers test for both types
 * separately, and only this one carries a {@link ViolationType}.
 */
public class SecurityException extends ZalsaVanException {

    /** Kind of security failure. */
    public enum ViolationType {
        /** The caller, its authority scope or the call binding does not permit the action. */
        UNAUTHORIZED,
        /** A declared security policy cannot be honoured by the active enforcement. */
        POLICY_VIOLATION
    }

    private final ViolationType violationType;

    public SecurityException(ViolationType violationType, String message) {
        super(message);
        this.violationType = Objects.requireNonNull(violationType, "violationType");
    }

    public ViolationType getViolationType() {
        return violationType;
    }

    /**
     * Returns the first framework {@code SecurityException} of type {@link ViolationType#UNAUTHORIZED}
     * in the cause chain of {@code failure}, the failure itself included. The chain is walked with an
     * identity set, so a cyclic cause chain ends.
     */
    public static Optional<SecurityException> unauthorizedCause(Throwable failure) {
        // Identity rather than equals, so a throwable that overrides equals is not mistaken for
        // one already seen. A cause chain that loops back ends the walk.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure; current != null && seen.add(current); current = current.getCause()) {
            // Only UNAUTHORIZED matches. A POLICY_VIOLATION is passed over and the walk continues
            // to its cause.
            if (current instanceof SecurityException denial
                    && denial.violationType == ViolationType.UNAUTHORIZED) {
                return Optional.of(denial);
            }
        }
        return Optional.empty();
    }
}
