package com.zalsavan.observability.events;

import com.zalsavan.events.ZalsaVanEvent;

/**
 * SPI: consumers of {@link ZalsaVanEvent} emissions.
 *
 * <p>The <b>entry point</b> is {@link #publish(ZalsaVanEvent)} — a convenience that
 * uses the current {@link AgentContext} and {@link EventLevel#INFO}. Implementations
 * MAY override the three-arg form to honour level+context explicitly; the default
 * delegates to {@link #publish(ZalsaVanEvent)} so minimal implementations stay simple.
 *
 * <p>Implementations are discovered via {@link com.zalsavan.spi.SpiLoader} — add an
 * entry to
 * {@code META-INF/services/com.zalsavan.observability.events.AgentEventPublisher}
 * and it is picked up automatically. When <em>no</em> extension is registered the
 * core ships {@link Slf4jAgentEventPublisher} as the default; when
 * <em>multiple</em> are registered they are wrapped in
 * {@link CompositeAgentEventPublisher} so every consumer sees every event.
 *
 * <p><b>Contract</b>:
 * <ul>
 *   <li>Implementations MUST be safe to invoke concurrently;</li>
 *   <li>Implementations MUST NOT block the publishing thread beyond a short
 *       serialization cost (defer heavy work to a background writer);</li>
 *   <li>Implementations MUST NOT throw — a failure would cascade into the
 *       agent's hot path. Log and swallow is the right behaviour.</li>
 * </ul>
 *
 * <p><b>Thread-safety</b>: contract-level statelessness is a recommendation; the
 * {@link AgentEvents} façade enforces atomic publisher swap via {@code AtomicReference}.
 *
 * @see AgentEvents
 * @see Slf4jAgentEventPublisher
 * @see CapturingAgentEventPublisher
 */
public interface AgentEventPublisher {

    /**
     * Publishes {@code event} using the current {@link AgentContext} (or an empty
     * context when none is entered) at {@link EventLevel#INFO}. Convenience entry
     * point for callers that do not care about level granularity.
     */
    void publish(ZalsaVanEvent event);

    /**
     * Publishes {@code event} at {@code level} with the explicit {@code context}.
     * Default implementation delegates to {@link #publish(ZalsaVanEvent)} and ignores
     * level/context, so legacy publishers keep working. Override when the downstream
     * can honour the parameters.
     *
     * @param event   the typed event
     * @param level   severity
     * @param context caller-identity plane
     */
    default void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        // Level and context are dropped here; a publisher that ignores them always receives INFO
        // with whatever context its single-argument form picks up.
        publish(event);
    }

    /**
     * Returns {@code true} if implementation would do meaningful work for {@code level}.
     * Default: {@code true} — always enabled. Override so callers can skip
     * building the event when the publisher would drop it anyway.
     */
    default boolean isEnabled(EventLevel level) {
        // Returning true means callers that check this first always build the event for publishers
        // that do not override it.
        return true;
    }
}
