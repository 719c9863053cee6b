package com.zalsavan.hooks;

import com.zalsavan.hooks.events.HookEvent;

/**
 * Outcome of a hook: {@link Allow} lets the lifecycle continue, {@link Block} vetoes the
 * operation with a reason and a severity, {@link Modify} continues with a changed event.
 *
 * @param <E> the event type the hook handled
 */
public sealed interface HookResult<E extends HookEvent> permits HookResult.Allow, HookResult.Block, HookResult.Modify {

    /** The operation may continue. Stateless, so one shared instance serves every event type. */
    record Allow<E extends HookEvent>() implements HookResult<E> {

        /**
         * One instance serves every E, because the record has no components and E is erased at
         * runtime.
         */
        private static final Allow<?> INSTANCE = new Allow<>();

        /**
         * The cast only changes the static type; with no state there is nothing of type E to
         * misread.
         */
        @SuppressWarnings("unchecked")
        public static <E extends HookEvent> Allow<E> instance() {
            return (Allow<E>) INSTANCE;
        }
    }

    /**
     * The operation is vetoed.
     *
     * @param reason why the hook blocked
     * @param severity how serious the block is
     */
    record Block<E extends HookEvent>(String reason, Severity severity) implements HookResult<E> {}

    /**
     * The operation continues with {@code event} in place of the one the hook received.
     *
     * @param event the changed event
     */
    record Modify<E extends HookEvent>(E event) implements HookResult<E> {}
}
