package com.zalsavan.observability.events;

import com.zalsavan.events.ZalsaVanEvent;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans out every emission to an ordered list of delegate
 * {@link AgentEventPublisher} implementations. Built by
 * {@link AgentEvents} when the SPI scan finds two or more
 * publishers in the classpath.
 *
 * <p><b>Failure isolation</b>: each delegate call is wrapped in try/catch;
 * an exception is logged (via the core Slf4j logger) and swallowed so one
 * misbehaving publisher never silences the others and never breaks the agent's
 * hot path. See {@link AgentEventPublisher} class-level contract.
 *
 * <p><b>isEnabled</b>: returns {@code true} if any delegate would accept the
 * event — so the caller does not short-circuit when one transport wants the
 * event even if others drop it.
 *
 * <p><b>Thread-safety</b>: delegates themselves must be thread-safe. The list
 * is effectively immutable after construction.
 */
public class CompositeAgentEventPublisher implements AgentEventPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(CompositeAgentEventPublisher.class);

    private final List<AgentEventPublisher> delegates;

    public CompositeAgentEventPublisher(List<AgentEventPublisher> delegates) {
        Objects.requireNonNull(delegates, "delegates");
        // Copied so later changes to the caller's list do not affect fan-out; List.copyOf also
        // rejects null delegates.
        this.delegates = List.copyOf(delegates);
    }

    @Override
    public void publish(ZalsaVanEvent event) {
        for (AgentEventPublisher d : delegates) {
            // Null level signals the single-argument path, so each delegate resolves its own level
            // and context.
            safePublish(d, event, null, null);
        }
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        for (AgentEventPublisher d : delegates) {
            safePublish(d, event, level, context);
        }
    }

    @Override
    public boolean isEnabled(EventLevel level) {
        for (AgentEventPublisher d : delegates) {
            // Stops at the first delegate that accepts; false only when every delegate refuses, or
            // when there are none.
            if (d.isEnabled(level)) return true;
        }
        return false;
    }

    /** Delegate list (immutable). Exposed for tests and diagnostic endpoints. */
    public List<AgentEventPublisher> delegates() {
        return delegates;
    }

    /**
     * Dispatches to the right overload based on which optional args are present.
     * When {@code level} is {@code null}, the bare {@link AgentEventPublisher#publish(ZalsaVanEvent)}
     * is used so legacy delegates receive their preferred entry point; otherwise
     * the three-arg form is used.
     */
    private void safePublish(AgentEventPublisher d, ZalsaVanEvent event,
                             EventLevel level, EventContext ctx) {
        try {
            if (level != null) {
                d.publish(event, level, ctx);
            } else {
                d.publish(event);
            }
        } catch (Exception e) {
            // Isolation is deliberate — one broken sink must not take the others down.
            LOG.warn("AgentEventPublisher delegate {} threw while publishing {}: {}",
                d.getClass().getSimpleName(), event.getClass().getSimpleName(), e.getMessage());
        }
    }
}
