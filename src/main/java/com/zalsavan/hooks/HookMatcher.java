package com.zalsavan.hooks;

import com.zalsavan.hooks.events.HookEvent;

/**
 * Narrows which events of a hook's type reach {@link com.zalsavan.hooks.spi.Hook#apply}.
 *
 * @param <E> the event type matched
 */
@FunctionalInterface
public interface HookMatcher<E extends HookEvent> {

    /**
     * @return true when {@code event} should be passed to the hook
     */
    boolean matches(E event);

    /** Matcher accepting every event. */
    static <E extends HookEvent> HookMatcher<E> all() {
        // The event is never read, so any event, null included, matches.
        return event -> true;
    }
}
