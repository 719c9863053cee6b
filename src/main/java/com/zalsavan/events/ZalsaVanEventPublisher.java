package com.zalsavan.events;

/**
 * Per-agent sink for the events of a chat turn, addressed by session (for example a UI session
 * fed over WebSocket or SSE).
 *
 * <p>Tool events are published from worker threads, so implementations must be thread-safe.
 */
@FunctionalInterface
public interface ZalsaVanEventPublisher {

    /**
     * @param sessionId the session the event belongs to, as given to {@code chatWithEvents}
     * @param event the event to deliver
     */
    void publish(String sessionId, ZalsaVanEvent event);
}
