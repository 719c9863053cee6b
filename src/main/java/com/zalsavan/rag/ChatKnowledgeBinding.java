package com.zalsavan.rag;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Chat's retrieval seam: one engine, owned by the binding, searched with one agent's chat
 * config. Results below {@code minScore} or past {@code topK} are dropped, and with
 * {@code cache} on, results are cached per revision and request.
 *
 * <p>When the engine fails, a cached result no more than {@code maxStaleness} seconds past
 * expiry is served as STALE; without one, the turn fails with a terminal
 * {@link RetrievalException} unless the config continues on failure, which gives an empty
 * result with a warning. Cancellation always passes through.
 */
public final class ChatKnowledgeBinding implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ChatKnowledgeBinding.class);

    /** Cached results kept per binding; the least recently used go first. */
    private static final int MAX_CACHED = 256;

    private final String agentId;
    private final RetrievalEngine engine;
    private final RetrievalConfig config;
    private final AtomicLong revision = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Access order (the true flag) means every get moves its entry to the end, so the eldest entry
     * is the least recently used. Since reads change the map too, every access is under the map's
     * lock.
     */
    private final Map<CacheKey, Cached> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, Cached> eldest) {
            // This runs after each put, so the map never holds more than 256 entries and evicts
            // one at a time.
            return size() > MAX_CACHED;
        }
    };

    /**
     * Context is a record holding an immutable filter map, so keys compare by value. The revision
     * keeps a result from an older revision from matching.
     */
    private record CacheKey(long revision, String query, ChatRetrievalContext context) {
    }

    private record Cached(RetrievalResult result, long storedAt) {
    }

    private ChatKnowledgeBinding(String agentId, RetrievalEngine engine, RetrievalConfig config) {
        this.agentId = agentId;
        this.engine = engine;
        this.config = config;
    }

    /** A binding for the agent that takes ownership of {@code engine}. */
    public static ChatKnowledgeBinding create(String agentId, RetrievalEngine engine, RetrievalConfig config) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(engine, "engine");
        Objects.requireNonNull(config, "config");
        return new ChatKnowledgeBinding(agentId, engine, config);
    }

    public String agentId() {
        return agentId;
    }

    public RetrievalConfig config() {
        return config;
    }

    public long revision() {
        return revision.get();
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Searches for {@code query} within the turn's context.
     *
     * @throws RetrievalException when the binding is closed, or the engine fails and the
     *         config does not continue on failure
     */
    public RetrievalResult retrieve(String query, ChatRetrievalContext context) {
        if (closed.get()) {
            throw new RetrievalException(RetrievalException.Reason.CLOSED,
                    "Chat knowledge binding of agent " + agentId + " is closed");
        }
        var request = new RetrievalRequest(query, config, context);
        // Checked before the cache, so an aborted request is never answered from the cache.
        request.throwIfAborted();
        // The revision is read once here and compared again before the result is stored.
        var key = new CacheKey(revision.get(), query, context);
        // An expired entry is still looked up and passed to failed() as a possible stale fallback.
        Cached cached = config.cache() ? cached(key) : null;
        // The TTL is in seconds and the age in milliseconds. For example, a cacheTTL of 30 gives
        // 30000 ms, and an age of exactly 30000 still hits.
        if (cached != null && age(cached) <= TimeUnit.SECONDS.toMillis(config.cacheTTL())) {
            return withCache(cached.result(), RetrievalDiagnostics.CacheOutcome.HIT, List.of());
        }
        long start = System.nanoTime();
        RetrievalResult result;
        try {
            result = engine.retrieve(request);
        } catch (RetrievalException | CancellationException | java.util.concurrent.CancellationException terminal) {
            throw terminal;
        } catch (RuntimeException failure) {
            return failed(failure, cached, Duration.ofNanos(System.nanoTime() - start));
        }
        // Filtering comes before limiting, so topK counts only hits at or above minScore, in
        // engine order. A negative topK becomes 0 and gives an empty list, rather than the
        // exception limit() would throw.
        var kept = Objects.requireNonNull(result, "engine result").evidence().stream()
                .filter(evidence -> evidence.provenance().score() >= config.minScore())
                .limit(Math.max(config.topK(), 0))
                .toList();
        var diagnostics = result.diagnostics();
        // returned is the kept count and candidates is the engine's. The outcome reads MISS only
        // when caching is on.
        var filtered = new RetrievalResult(kept, new RetrievalDiagnostics(diagnostics.latency(),
                diagnostics.candidates(), kept.size(),
                config.cache() ? RetrievalDiagnostics.CacheOutcome.MISS : diagnostics.cache(),
                diagnostics.warnings(), diagnostics.details()));
        if (config.cache()) {
            synchronized (cache) {
                // A result retrieved across an invalidation belongs to the old revision and is
                // not kept.
                if (key.revision() == revision.get()) {
                    // storedAt uses nanoTime so that age() is immune to wall-clock changes.
                    cache.put(key, new Cached(filtered, System.nanoTime()));
                }
            }
        }
        return filtered;
    }

    /**
     * A cached result within {@code maxStaleness} of expiry, else an empty result when the
     * config continues on failure, else a RetrievalException.
     */
    private RetrievalResult failed(RuntimeException failure, Cached cached, Duration latency) {
        // The window is TTL plus maxStaleness, summed as a long. For example, a TTL of 30 and a
        // maxStaleness of 60 serve a cached result up to 90000 ms old.
        boolean stale = cached != null
                && age(cached) <= TimeUnit.SECONDS.toMillis((long) config.cacheTTL() + config.maxStaleness());
        // Without a stale result, CONTINUE is the only way past a failure. The engine's exception
        // becomes the cause.
        if (!stale && config.onFailure() != Search.FallbackAction.CONTINUE) {
            throw new RetrievalException(RetrievalException.Reason.SOURCE_FAILED,
                    "Chat retrieval of " + config.sources() + " failed for agent " + agentId, failure);
        }
        String warning = "retrieval of " + config.sources() + " failed: " + failure.getClass().getName();
        logger.warn("Chat retrieval failed for agent {}: {}; continuing {}", agentId,
                failure.getClass().getName(), stale ? "with a stale cached result" : "without context");
        if (stale) {
            return withCache(cached.result(), RetrievalDiagnostics.CacheOutcome.STALE, List.of(warning));
        }
        // No cached result applies, so the outcome is BYPASSED with the measured latency and zero
        // candidates.
        return new RetrievalResult(List.of(), new RetrievalDiagnostics(latency, 0, 0,
                RetrievalDiagnostics.CacheOutcome.BYPASSED, List.of(warning), Map.of()));
    }

    private Cached cached(CacheKey key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    /** Milliseconds since the result was cached. */
    private static long age(Cached cached) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - cached.storedAt());
    }

    private static RetrievalResult withCache(RetrievalResult result, RetrievalDiagnostics.CacheOutcome outcome,
                                             List<String> warnings) {
        var diagnostics = result.diagnostics();
        var allWarnings = new ArrayList<>(diagnostics.warnings());
        allWarnings.addAll(warnings);
        // Latency is zero because no engine call was made. The warnings go into a new list, so the
        // cached entry keeps its own diagnostics.
        return new RetrievalResult(result.evidence(), new RetrievalDiagnostics(Duration.ZERO,
                diagnostics.candidates(), diagnostics.returned(), outcome, allWarnings, diagnostics.details()));
    }

    /** Starts a new revision and drops every cached result; the binding stays usable. */
    public long invalidate() {
        // Clearing and incrementing happen under the lock that guards the revision check on put. A
        // racing put therefore either lands before the clear and is dropped, or sees the new
        // revision and is skipped.
        synchronized (cache) {
            cache.clear();
            return revision.incrementAndGet();
        }
    }

    /** Closes the engine, once. */
    @Override
    public void close() {
        // Only the first caller gets past this, so the engine is closed once even under concurrent
        // close calls.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        synchronized (cache) {
            cache.clear();
        }
        engine.close();
    }
}
