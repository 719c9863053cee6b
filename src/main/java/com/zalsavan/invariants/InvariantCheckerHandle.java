package com.zalsavan.invariants;

import com.zalsavan.spi.SpiLoader;

import java.lang.reflect.Method;

/**
 * SPI contract for a per-target invariant-checker instance.
 *
 * <p>Callers hold this handle and never the concrete checker class; behaviour comes from
 * whichever {@link Factory} SPI provider is discovered.
 */
public interface InvariantCheckerHandle {

    /** Validates the preconditions for the given action method on the target. */
    void checkPrecondition(Method actionMethod);

    /** Validates the postconditions for the given action method on the target. */
    void checkPostcondition(Method actionMethod);

    /** Validates all state invariants on the target. */
    void checkStateInvariants();

    /**
     * Factory SPI for {@link InvariantCheckerHandle} instances.
     */
    interface Factory {

        /**
         * Returns a checker handle bound to the supplied target.
         *
         * @param target the agent action (or object) to introspect
         * @param strict whether a violation should throw or just log
         */
        InvariantCheckerHandle create(Object target, boolean strict);

        /**
         * Discovers the first {@link Factory} provider on the classpath.
         *
         * @return the factory, or null if no provider is found
         */
        static Factory discover() {
            // Returns null rather than an empty Optional, so callers must null-check before
            // calling create.
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }
}
