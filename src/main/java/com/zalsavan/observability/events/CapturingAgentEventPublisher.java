package com.zalsavan.observability.events;

import com.zalsavan.events.ZalsaVanEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory publisher that records every emission for later inspection — the
 * primary test fixture for tool-level correctness.
 *
 * <p>Captures both the bare {@link ZalsaVanEvent} (for simple "did this event fire?"
 * checks) and a {@link Captured} record pairing the event with its level and
 * context (for assertions on attribution, severity, and causality).
 *
 * <p>Thread-safe: backed by a {@link CopyOnWriteArrayList} so concurrent
 * publishes from multiple virtual threads do not race. Snapshots via
 * {@link #events()} or {@link #captured()} return independent copies.
 *
 * <p>Usage:
 * <pre>{@code
 * var capture = new CapturingAgentEventPublisher();
 * AgentEvents.setPublisher(capture);
 *
 * agent.run(userTurn, session);
 *
 * assertThat(capture.events()).anyMatch(e -> e instanceof ToolInvocationEnded);
 * var first = capture.captured().getFirst();
 * assertThat(first.context().agentId()).isEqualTo("my-agent");
 * }</pre>
 *
 * <p>Usable from production too (the type is public). Bounded capacity is the
 * embedder's responsibility; for a high-volume process prefer a ring buffer
 * wrapper around this class.
 *
 * @see AgentEventPublisher
 */
public class CapturingAgentEventPublisher implements AgentEventPublisher {

    private final List<ZalsaVanEvent> events = new CopyOnWriteArrayList<>();
    private final List<Captured> captured = new CopyOnWriteArrayList<>();

    @Override
    public void publish(ZalsaVanEvent event) {
        // The two lists are appended separately, so a reader running concurrently may briefly see
        // one list a record longer than the other.
        events.add(event);
        // The context is read on the publishing thread, matching what the single-argument form of
        // the Slf4j publisher records.
        captured.add(new Captured(event, EventLevel.INFO,
            AgentContext.currentOptional().orElse(EventContext.empty())));
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        events.add(event);
        captured.add(new Captured(event, level, context));
    }

    /** Snapshot of the bare event stream in emission order. */
    public List<ZalsaVanEvent> events() {
        return new ArrayList<>(events);
    }

    /** Snapshot of the captured records (event + level + context) in emission order. */
    public List<Captured> captured() {
        return new ArrayList<>(captured);
    }

    /** Clears both lists — typically called between test cases. */
    public void clear() {
        events.clear();
        captured.clear();
    }

    /**
     * Record pairing a typed event with the level and context in effect at emission.
     */
    public record Captured(ZalsaVanEvent event, EventLevel level, EventContext context) {}
}
