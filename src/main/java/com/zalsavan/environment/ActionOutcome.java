package com.zalsavan.environment;

import java.util.Objects;
import java.util.Optional;

/**
 * Result of executing an action in an environment.
 *
 * <p>Contains success status, description, and optional resulting percept.
 *
 * @param success whether action succeeded
 * @param description human-readable description of outcome
 * @param resultingPercept optional new state after action
 */
public record ActionOutcome(
        boolean success,
        String description,
        Percept resultingPercept
) {

    /**
     * Only the description is required; a null resultingPercept is allowed and means no new state.
     */
    public ActionOutcome {
        Objects.requireNonNull(description, "description");
    }

    /** Successful outcome with resulting state. */
    public static ActionOutcome success(String description, Percept newState) {
        // A null newState is accepted and reads back as an empty Optional.
        return new ActionOutcome(true, description, newState);
    }

    /** Successful outcome without state change. */
    public static ActionOutcome success(String description) {
        return new ActionOutcome(true, description, null);
    }

    /** Failed outcome. */
    public static ActionOutcome failure(String description) {
        return new ActionOutcome(false, description, null);
    }

    /** Returns resulting percept if present. */
    public Optional<Percept> getResultingPercept() {
        // Wraps the nullable component so callers need no null check.
        return Optional.ofNullable(resultingPercept);
    }
}
