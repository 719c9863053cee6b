package com.zalsavan.observability.events;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Per-thread ring buffer of recent agent operations — "what the agent was doing
 * before the error". The buffer is <b>ThreadLocal</b> so tracing one agent does
 * not interfere with another sharing the same platform thread pool, and it is
 * <b>bounded</b> so a long-running chat loop does not OOM the JVM.
 *
 * <p>
 * <b>Contract</b>:
 * <ul>
 * <li>{@link #add(String)} / {@link #add(String, Map)} append a breadcrumb. The
 * oldest is evicted when capacity ({@link #DEFAULT_CAPACITY} by default) is
 * reached.</li>
 * <li>{@link #snapshot()} returns an immutable copy of the current buffer;
 * callers may not mutate the returned list.</li>
 * <li>{@link #clear()} discards the buffer — typically called at the start of a
 * new agent turn so stale crumbs from a previous conversation do not pollute
 * the current trail.</li>
 * <li>{@link #resizeForCurrentThread(int)} swaps the buffer capacity — useful
 * for tests (e.g. capacity 3 to exercise eviction without padding) and for an
 * embedder that wants a smaller or bigger trail per agent.</li>
 * </ul>
 *
 * <p>
 * <b>Breadcrumbs are not log lines</b> — they are structured, compact summaries
 * (current tool, iteration, tenant id, message-length-delta, etc.). Keep {@code attrs}
 * small (&lt; 10 entries) so capturing them on every agent step stays cheap.
 *
 * <p>
 * <b>Thread-safety</b>: ThreadLocal + synchronized access against the underlying
 * list. Virtual-thread-safe: the ThreadLocal clears naturally when the virtual
 * thread exits.
 *
 * @see EventContext
 * @see AgentContext
 */
public final class Breadcrumbs {

    private Breadcrumbs() {
    }

    /** Default capacity — 20 entries. */
    public static final int DEFAULT_CAPACITY = 20;

    /**
     * Each thread lazily gets its own buffer of DEFAULT_CAPACITY; pooled threads keep their crumbs
     * across tasks until clear is called.
     */
    private static final ThreadLocal<RingBuffer> BUFFER = ThreadLocal.withInitial(() -> new RingBuffer(DEFAULT_CAPACITY));

    /**
     * Appends a breadcrumb with {@code operation} as the summary and optional
     * {@code attrs}.
     */
    public static void add(String operation, Map<String, Object> attrs) {
        Objects.requireNonNull(operation, "operation");
        // Null attrs become an empty map, and attrs are copied so later changes by the caller do
        // not alter the stored crumb; Map.copyOf rejects null keys or values.
        BUFFER.get().add(new Breadcrumb(Instant.now(), operation, attrs != null ? Map.copyOf(attrs) : Map.of()));
    }

    /** Appends a breadcrumb with no attributes. */
    public static void add(String operation) {
        add(operation, Map.of());
    }

    /**
     * Returns an immutable snapshot of the current thread's breadcrumbs, oldest
     * first. The list has a stable identity per call — callers may hold on to it.
     */
    public static List<Breadcrumb> snapshot() {
        return BUFFER.get().snapshot();
    }

    /** Empties the buffer on the current thread. */
    public static void clear() {
        BUFFER.get().clear();
    }

    /**
     * Replaces the current thread's buffer with one of the given capacity,
     * discarding existing entries. Mostly useful for tests.
     */
    public static void resizeForCurrentThread(int capacity) {
        // Zero or negative capacity is rejected because add would then never evict and the buffer
        // could grow without bound.
        if (capacity <= 0)
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        // Replaces the buffer on the current thread only; other threads keep their own capacity.
        BUFFER.set(new RingBuffer(capacity));
    }

    /** Current capacity for the current thread's buffer. */
    public static int currentCapacity() {
        return BUFFER.get().capacity();
    }

    /**
     * Single breadcrumb entry.
     *
     * @param at         wall-clock instant (for log replay)
     * @param operation  short operation summary (tool name, iteration marker, etc.)
     * @param attrs      optional compact key/value pairs; immutable
     */
    public record Breadcrumb(Instant at, String operation, Map<String, Object> attrs) {
        public Breadcrumb {
            Objects.requireNonNull(at, "at");
            Objects.requireNonNull(operation, "operation");
            // Copied again so a crumb built directly, not through add, is still immutable.
            attrs = attrs != null ? Map.copyOf(attrs) : Map.of();
        }
    }

    /** Bounded, synchronized, ArrayList-backed ring buffer. */
    private static final class RingBuffer {
        private final ArrayList<Breadcrumb> entries;
        private final int capacity;

        RingBuffer(int capacity) {
            this.capacity = capacity;
            this.entries = new ArrayList<>(capacity);
        }

        synchronized void add(Breadcrumb b) {
            // Eviction of index 0 shifts the list, costing O(capacity) per add; cheap at the
            // default size of 20.
            if (entries.size() == capacity) {
                entries.remove(0);
            }
            entries.add(b);
        }

        synchronized List<Breadcrumb> snapshot() {
            // Copies before wrapping, so later adds do not show through a snapshot already
            // returned.
            return Collections.unmodifiableList(new ArrayList<>(entries));
        }

        synchronized void clear() {
            entries.clear();
        }

        /**
         * Not synchronized because capacity is final and never changes after construction.
         */
        int capacity() {
            return capacity;
        }
    }
}
