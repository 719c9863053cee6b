package com.zalsavan.rag;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How a retrieval went. Warnings carry no retrieved content; a result with no evidence and
 * some warnings is a retrieval that failed open.
 *
 * @param latency time spent retrieving
 * @param candidates pieces considered
 * @param returned pieces returned
 * @param cache what the cache contributed
 * @param warnings problems met on the way
 * @param details engine-specific counters
 */
public record RetrievalDiagnostics(Duration latency,
                                   int candidates,
                                   int returned,
                                   CacheOutcome cache,
                                   List<String> warnings,
                                   Map<String, Object> details) {

    /**
     * BYPASSED is the outcome RetrievalResult.empty() reports.
     */
    public enum CacheOutcome {
        /** Served from a fresh cached result. */
        HIT,
        /** Retrieved and cached. */
        MISS,
        /** Served from an expired cached result because retrieval failed. */
        STALE,
        /** No cache was consulted. */
        BYPASSED
    }

    /**
     * The copies make the record immutable. List.copyOf and Map.copyOf also throw
     * NullPointerException on a null warning, detail key or detail value. candidates and returned
     * are not checked.
     */
    public RetrievalDiagnostics {
        Objects.requireNonNull(latency, "latency");
        Objects.requireNonNull(cache, "cache");
        warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        details = Map.copyOf(Objects.requireNonNull(details, "details"));
    }
}
