package com.zalsavan.hooks.spi;

import com.zalsavan.hooks.HookMatcher;
import com.zalsavan.hooks.HookResult;
import com.zalsavan.hooks.events.HookEvent;

/**
 * A pluggable interceptor that observes (and optionally mutates) hook events.
 *
 * <p>A given hook targets exactly one event type.</p>
 *
 * @param <E> the event type this hook consumes
 */
public interface Hook<E extends HookEvent> {

    /**
     * @return the event type this hook handles (must match {@code E}).
     */
    Class<E> eventType();

    /**
     * Optional matcher narrowing which events reach {@link #apply(HookEvent)}.
     * Defaults to {@link HookMatcher#all()}.
     */
    default HookMatcher<E> matcher() {
        // Every event of type E reaches apply unless this is overridden.
        return HookMatcher.all();
    }

    /**
     * Ordering priority of this hook. Defaults to 0.
     */
    default int priority() {
        // Equal priorities leave the relative order to whatever registers and runs the hooks.
        return 0;
    }

    /**
     * Identifier of this hook. Defaults to the simple class name.
     */
    default String id() {
        // Anonymous classes and lambdas have an empty simple name, so such hooks should override
        // this to get a usable id.
        return getClass().getSimpleName();
    }

    /**
     * Apply the hook to {@code event}.
     *
     * @param event the event to observe
     * @return the hook's outcome
     */
    HookResult<E> apply(E event);
}
