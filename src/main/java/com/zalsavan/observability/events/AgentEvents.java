package com.zalsavan.observability.events;

import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static entry-point for typed-event emission. Behaves like a tiny DI container with
 * one slot — the active {@link AgentEventPublisher} — but ships with a safe default
 * so callers never have to wire anything.
 *
 * <p><b>Default behaviour (no SPI extension registered)</b>: events are logged
 * as structured JSON via a conventional SLF4J {@link org.slf4j.Logger} whose name is
 * the event's class ({@link Slf4jAgentEventPublisher}) — no external dep is required
 * to get useful observability.
 *
 * <p><b>When extensions register publishers</b> (via
 * {@code META-INF/services/com.zalsavan.observability.events.AgentEventPublisher}):
 * <ul>
 *   <li><b>one</b> — that instance is used directly, no composite overhead;</li>
 *   <li><b>many</b> — wrapped in a {@link CompositeAgentEventPublisher} that fans
 *       every event out to every delegate.</li>
 *   <li><b>zero</b> — the default Slf4j publisher ships.</li>
 * </ul>
 *
 * <p><b>Library-level override</b>: call {@link #setPublisher(AgentEventPublisher)} to
 * bypass the SPI-loaded final chain entirely (tests, embedded scenarios). The next
 * SPI scan is not re-run until {@link #resetPublisher()} is called.
 *
 * <p><b>Thread-safety</b>: publisher-swap is atomic via
 * {@link AtomicReference#set}. Concurrent publishes are safe as long as each
 * {@link AgentEventPublisher} is thread-safe.
 *
 * @see AgentEventPublisher
 * @see AgentContext
 * @see CompositeAgentEventPublisher
 */
public final class AgentEvents {

    private AgentEvents() {}

    /**
     * The active publisher. Starts as the SPI-resolved chain (the core ships the
     * Slf4j default; extensions may override or compose). Library-level
     * {@link #setPublisher(AgentEventPublisher)} installs a final override that
     * bypasses the SPI scan.
     */
    private static final AtomicReference<AgentEventPublisher> PUBLISHER =
        new AtomicReference<>(resolveDefault());

    /**
     * Publishes {@code event} through the active publisher's single-argument
     * entry point, which picks its own level and context.
     *
     * @param event the typed event; must not be null
     */
    public static void publish(ZalsaVanEvent event) {
        Objects.requireNonNull(event, "event");
        // Level and context are left entirely to the publisher's single-argument form; the
        // built-in publishers use INFO and the thread's current context.
        PUBLISHER.get().publish(event);
    }

    /**
     * Publishes {@code event} at {@code level} using the current {@link AgentContext}.
     *
     * <p>The context is resolved from {@link AgentContext#currentOptional()} —
     * when no scope is open, an {@link com.zalsavan.observability.events.EventContext#empty()
     * empty} context is used so the emission still lands on the trail (with null
     * attribution).
     */
    public static void publish(ZalsaVanEvent event, EventLevel level) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(level, "level");
        // Resolved on the calling thread at publish time, so publishing from a worker needs wrap
        // or enter for attribution.
        EventContext ctx = AgentContext.currentOptional().orElse(EventContext.empty());
        PUBLISHER.get().publish(event, level, ctx);
    }

    /**
     * Publishes {@code event} at {@code level} with an explicit {@code context}.
     * Use when the caller has a more authoritative view than the thread-local.
     */
    public static void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(context, "context");
        PUBLISHER.get().publish(event, level, context);
    }

    /** Current publisher — may be the SPI-loaded composite/single or a test override. */
    public static AgentEventPublisher publisher() {
        return PUBLISHER.get();
    }

    /**
     * Overrides the active publisher until {@link #resetPublisher()} is called.
     * Use from tests (swap in {@link CapturingAgentEventPublisher}) or from a bespoke
     * embedding that wants to take ownership of the SPI resolution.
     */
    public static void setPublisher(AgentEventPublisher publisher) {
        Objects.requireNonNull(publisher, "publisher");
        // A plain set: publishes already in flight on other threads may still finish against the
        // old publisher.
        PUBLISHER.set(publisher);
    }

    /**
     * Invalidates the cached SPI lookup, re-runs SPI resolution and installs the fresh
     * chain (single / composite / default Slf4j), replacing any override.
     */
    public static void resetPublisher() {
        // Invalidated first so the following load rescans providers instead of returning the
        // cached list.
        SpiLoader.invalidate(AgentEventPublisher.class);
        PUBLISHER.set(resolveDefault());
    }

    /**
     * Resolves the publisher chain: zero → Slf4j default; one → itself;
     * many → {@link CompositeAgentEventPublisher}.
     */
    private static AgentEventPublisher resolveDefault() {
        List<AgentEventPublisher> loaded = SpiLoader.load(AgentEventPublisher.class);
        if (loaded.isEmpty()) {
            return new Slf4jAgentEventPublisher();
        }
        if (loaded.size() == 1) {
            // A single provider is returned as is, without wrapping, so its own exceptions reach
            // the caller with no isolation.
            return loaded.get(0);
        }
        return new CompositeAgentEventPublisher(loaded);
    }
}
