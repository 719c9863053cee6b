package com.zalsavan.events.handler;

import java.lang.reflect.Method;

/**
 * Immutable metadata for a single @EventHandler method.
 *
 * <p>Extracted once at registration time by {@link EventHandlerProcessor}
 * and used by {@link EventHandlerRegistry} for dispatch decisions.
 *
 * @param eventName       Exact event name or glob pattern (e.g. "agent.started", "agent.*")
 * @param pattern         True if eventName is a glob pattern (* or **)
 * @param async           True if the handler should run on a virtual thread
 * @param order           Priority order for handlers on the same event (lower = first)
 * @param receiveSelf     True if the agent should receive events it emits
 * @param condition       Conditional expression
 * @param maxRetries      Maximum retry attempts on failure
 * @param retryBackoffMs  Delay between retries in milliseconds
 * @param timeout         Handler timeout
 * @param method          The reflected method to invoke
 * @param declaringClass  The class that declares this method
 */
public record EventHandlerMetadata(
        String eventName,
        boolean pattern,
        boolean async,
        int order,
        boolean receiveSelf,
        String condition,
        int maxRetries,
        int retryBackoffMs,
        int timeout,
        Method method,
        Class<?> declaringClass
) implements Comparable<EventHandlerMetadata> {

    /**
     * Only order is compared, so two handlers with equal order compare as 0 even when their events
     * or methods differ; ordering is therefore not consistent with equals, and sorted-set or
     * sorted-map keys would drop one of them.
     */
    @Override
    public int compareTo(EventHandlerMetadata other) {
        // Integer.compare avoids the overflow that subtraction would cause with extreme order
        // values, e.g. Integer.MIN_VALUE versus 1.
        return Integer.compare(this.order, other.order);
    }
}
