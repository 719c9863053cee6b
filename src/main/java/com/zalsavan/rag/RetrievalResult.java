package com.zalsavan.rag;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What a retrieval returned, in rank order, and how it went.
 *
 * @param evidence the retrieved pieces, best first
 * @param diagnostics how the retrieval went
 */
public record RetrievalResult(List<RetrievalEvidence> evidence, RetrievalDiagnostics diagnostics) {

    /**
     * One shared instance is possible because its list, warnings and details are immutable, so no
     * caller can alter it.
     */
    private static final RetrievalResult EMPTY = new RetrievalResult(List.of(), new RetrievalDiagnostics(
            Duration.ZERO, 0, 0, RetrievalDiagnostics.CacheOutcome.BYPASSED, List.of(), Map.of()));

    public RetrievalResult {
        // The copy keeps the caller's order but does not sort; rank order is the caller's to
        // supply.
        evidence = List.copyOf(Objects.requireNonNull(evidence, "evidence"));
        Objects.requireNonNull(diagnostics, "diagnostics");
    }

    /** Nothing found, with nothing to report. */
    public static RetrievalResult empty() {
        return EMPTY;
    }

    public boolean hasEvidence() {
        return !evidence.isEmpty();
    }
}
