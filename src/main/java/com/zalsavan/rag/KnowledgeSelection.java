package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * What one request may see: the knowledge sources and how each is received.
 *
 * @param entries the sources and how each is received, in declaration order
 * @param search how SEARCH-time knowledge retrieves
 */
public record KnowledgeSelection(List<KnowledgeEntry> entries, Optional<RetrievalConfig> search) {

    public static final KnowledgeSelection EMPTY =
            new KnowledgeSelection(List.of(), Optional.empty());

    /** Share, in percent, of the model input window that DIRECT sources without maxTokens get together. */
    public static final int DEFAULT_DIRECT_SHARE_PERCENT = 25;

    /** How the DIRECT budget failure messages finish. */
    static final String DIRECT_BUDGET_HINT =
            "Switch to use = SEARCH or raise maxTokens.";

    public KnowledgeSelection {
        // The entry list is copied, so later changes to the caller's list do not affect the
        // selection.
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        Objects.requireNonNull(search, "search");
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The selected sources, in declaration order. */
    public List<KnowledgeSourceConfig> sources() {
        return entries.stream().map(KnowledgeEntry::source).toList();
    }

    /** The entries for one use, in declaration order. */
    public List<KnowledgeEntry> entries(Knowledge.Use use) {
        Objects.requireNonNull(use, "use");
        return entries.stream().filter(entry -> entry.use() == use).toList();
    }

    /** True when some DIRECT source counts against the model window. */
    public boolean needsInputWindow() {
        // Also false when there are no DIRECT entries at all.
        return !entries(Knowledge.Use.DIRECT).stream()
                .allMatch(entry -> entry.maxTokens().isPresent());
    }

    /**
     * Check the DIRECT knowledge against the sizes measured on the live
     * documents: a budgeted source against its own budget, the rest
     * together against the default share of the input window.
     *
     * @param maxInputTokens the model's input window; &lt;= 0 when unknown
     * @throws IllegalArgumentException when a DIRECT source has no measurement
     * @throws IllegalStateException when a budgeted source is over its budget,
     *         when the shared part is over the share of a known window, or
     *         when there is a shared part and the window is unknown
     */
    public void requireDirectBudget(
            Map<String, Integer> measuredTokens, int maxInputTokens) {
        Objects.requireNonNull(measuredTokens, "measuredTokens");
        var shared = new LinkedHashMap<String, Integer>();
        // The total is a long so that many large measurements summed together cannot overflow int.
        var sharedTokens = 0L;
        for (var entry : entries(Knowledge.Use.DIRECT)) {
            var tokens = measuredTokens.get(entry.name());
            if (tokens == null) {
                throw new IllegalArgumentException(
                        "No measurement for DIRECT knowledge '" + entry.name() + "'");
            }
            if (entry.maxTokens().isPresent()) {
                var budget = entry.maxTokens().getAsInt();
                if (tokens > budget) {
                    throw new IllegalStateException("DIRECT knowledge '" + entry.name()
                            + "' is " + tokens + " tokens, over its budget of " + budget
                            + " (maxTokens = " + budget + "). " + DIRECT_BUDGET_HINT);
                }
            } else {
                shared.put(entry.name(), tokens);
                sharedTokens += tokens;
            }
        }
        // When every DIRECT source has its own budget, the model window is never needed, even if
        // it is unknown.
        if (shared.isEmpty()) return;
        if (maxInputTokens <= 0) {
            throw new IllegalStateException("DIRECT knowledge " + describe(shared)
                    + " has no maxTokens and the model input window is unknown,"
                    + " so the shared budget cannot be set. " + DIRECT_BUDGET_HINT);
        }
        // A long is used so the multiplication cannot overflow; for example a window of 128000
        // gives a shared budget of 32000, rounded down.
        var budget = (long) maxInputTokens * DEFAULT_DIRECT_SHARE_PERCENT / 100;
        if (sharedTokens > budget) {
            throw new IllegalStateException("DIRECT knowledge " + describe(shared)
                    + " is " + sharedTokens + " tokens in total, over the shared budget of "
                    + budget + " (" + DEFAULT_DIRECT_SHARE_PERCENT + "% of a "
                    + maxInputTokens + "-token input window). " + DIRECT_BUDGET_HINT);
        }
    }

    private static String describe(Map<String, Integer> tokensBySource) {
        var sources = new StringJoiner(", ");
        tokensBySource.forEach((name, tokens) ->
                sources.add("'" + name + "' (" + tokens + " tokens)"));
        return sources.toString();
    }
}
