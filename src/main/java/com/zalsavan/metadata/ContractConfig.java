package com.zalsavan.metadata;

import com.zalsavan.annotations.Effect;

/**
 * Represents the contractual configuration for a single {@code @Action}
 * method: its precondition, postcondition, fulfilled facts and declared
 * effects.
 */
public record ContractConfig(
    /** Precondition expression; "" when absent. */
    String precondition,
    /** Postcondition expression; "" when absent. */
    String postcondition,
    /** Facts this action fulfills. */
    String[] fulfills,
    /** Explicit @Effect declarations. */
    Effect[] effects,
    /** Whether the declared effects are applied automatically. */
    boolean autoApplyEffects) {

    /**
     * Default contract configuration: no precondition, no postcondition, no
     * fulfilled facts, no explicit effects.
     */
    public static final ContractConfig DEFAULT =
            new ContractConfig("", "", new String[0], new Effect[0], false);

    /**
     * Checks if this contract declares a precondition.
     *
     * @return true if a precondition is set
     */
    public boolean hasPrecondition() {
        // Emptiness is tested with isEmpty, so a whitespace-only expression still counts as a
        // precondition.
        return precondition != null && !precondition.isEmpty();
    }

    /**
     * Checks if this contract declares a postcondition.
     *
     * @return true if a postcondition is set
     */
    public boolean hasPostcondition() {
        return postcondition != null && !postcondition.isEmpty();
    }

    /**
     * Checks if this contract fulfills any facts.
     *
     * @return true if there are fulfilled facts
     */
    public boolean hasFulfills() {
        return fulfills != null && fulfills.length > 0;
    }

    /**
     * Checks if this contract declares any explicit effects.
     *
     * @return true if there are declared effects
     */
    public boolean hasEffects() {
        return effects != null && effects.length > 0;
    }

    /**
     * Checks if this contract has a precondition, a postcondition or effects.
     *
     * @return true if there is any contract configuration
     */
    public boolean hasAnyContract() {
        // Fulfilled facts alone do not count as a contract here.
        return hasPrecondition() || hasPostcondition() || hasEffects();
    }
}
