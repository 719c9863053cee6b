package com.zalsavan.hooks;

import com.zalsavan.hooks.events.HookEvent;

/**
 * Outcome of a hook: {@link Allow} lets the lifecycle continue, {@link Block} vetoes the
 * operation with a reason and a severity.
 *
 * @param <E> the event type the hook handled
 */
public sealed interface HookResult<E extends HookEvent> permits HookResult.Allow, HookResult.Block {

    /** The operation may continue. Stateless, so one shared instance serves every event type. */
    record Allow<E extends HookEvent>() implements HookResult<E> {

        private static final Allow<?> INSTANCE = new Allow<>();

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
}
