package com.zalsavan.rag;

import com.zalsavan.annotations.Search;

import java.util.List;
import java.util.Objects;

/**
 * The resolved search of one scope: the SEARCH sources it covers and every
 * {@link Search @Search} setting, with defaults filled in. {@link SearchSettings#apply} maps
 * each declared member onto the {@link Builder}.
 *
 * @param sources the names of the searched sources, in declaration order
 * @param strategy how to search
 * @param queryParam the action parameter holding the query; blank for the default
 * @param rerank whether hits are reranked by a model
 * @param rerankerModel the reranking model; blank for the default
 * @param contextWindow token budget of the rendered context; 0 is unbounded
 * @param topK hits to retrieve
 * @param topN hits kept after reranking; 0 keeps topK
 * @param minScore the lowest score kept
 * @param deduplicate whether near-duplicate hits are dropped
 * @param dedupeThreshold the similarity, 0.0 to 1.0, at which two hits are duplicates
 * @param queryExpansion how the query is expanded
 * @param queryExpansionModel the expansion model; blank for the default
 * @param navigatorModel the model that navigates structured sources; blank for the default
 * @param expandedQueries how many expanded queries to run
 * @param includeSpec whether the action specification joins the query
 * @param contextFormat how retrieved context is formatted; blank for the default
 * @param cache whether results are cached
 * @param cacheTTL seconds a cached result stays fresh
 * @param maxStaleness seconds past cacheTTL a cached result may serve when retrieval fails
 * @param onFailure what a failed retrieval does
 */
public record RetrievalConfig(List<String> sources,
                              Search.Strategy strategy,
                              String queryParam,
                              boolean rerank,
                              String rerankerModel,
                              int contextWindow,
                              int topK,
                              int topN,
                              double minScore,
                              boolean deduplicate,
                              double dedupeThreshold,
                              Search.QueryExpansion queryExpansion,
                              String queryExpansionModel,
                              String navigatorModel,
                              int expandedQueries,
                              boolean includeSpec,
                              String contextFormat,
                              boolean cache,
                              int cacheTTL,
                              int maxStaleness,
                              Search.FallbackAction onFailure) {

    /**
     * Rejects values no engine can honour. topK is left to the caller, which names the
     * declaration in its own message.
     */
    public RetrievalConfig {
        // This is a copy, so later changes to the caller's list do not reach the config.
        // List.copyOf throws NullPointerException on a null source name.
        sources = List.copyOf(Objects.requireNonNull(sources, "sources"));
        Objects.requireNonNull(strategy, "strategy");
        // Strings are stripped, so a whitespace-only value means the default just as "" does, and
        // the checks below see the stripped value.
        queryParam = Objects.requireNonNull(queryParam, "queryParam").strip();
        rerankerModel = Objects.requireNonNull(rerankerModel, "rerankerModel").strip();
        Objects.requireNonNull(queryExpansion, "queryExpansion");
        queryExpansionModel = Objects.requireNonNull(queryExpansionModel, "queryExpansionModel").strip();
        navigatorModel = Objects.requireNonNull(navigatorModel, "navigatorModel").strip();
        contextFormat = Objects.requireNonNull(contextFormat, "contextFormat").strip();
        Objects.requireNonNull(onFailure, "onFailure");
        // topK is not checked here, as the constructor note says. Zero passes for all of these:
        // contextWindow 0 is unbounded and topN 0 keeps topK.
        requireNotNegative(contextWindow, "contextWindow");
        requireNotNegative(topN, "topN");
        requireNotNegative(expandedQueries, "expandedQueries");
        requireNotNegative(cacheTTL, "cacheTTL");
        requireNotNegative(maxStaleness, "maxStaleness");
        // Any finite value passes, negatives included. NaN and infinities are rejected because a
        // NaN score comparison is always false.
        if (!Double.isFinite(minScore)) {
            throw new IllegalArgumentException("search.minScore must be finite: " + minScore);
        }
        // The threshold is checked only while deduplication is on, so a disabled config may carry
        // any value. The finiteness test is needed because NaN fails both range comparisons and
        // would otherwise pass.
        if (deduplicate && (!Double.isFinite(dedupeThreshold) || dedupeThreshold < 0.0 || dedupeThreshold > 1.0)) {
            throw new IllegalArgumentException("search.dedupeThreshold " + dedupeThreshold
                    + " must be between 0.0 and 1.0");
        }
        // This runs after stripping, so a whitespace-only rerankerModel passes even when rerank is
        // false.
        if (!rerank && !rerankerModel.isEmpty()) {
            throw new IllegalArgumentException("search.rerankerModel is set but search.rerank is false");
        }
        // cacheTTL is not tied to cache and may stay nonzero while caching is off. Only a positive
        // maxStaleness needs cache on.
        if (!cache && maxStaleness > 0) {
            throw new IllegalArgumentException("search.maxStaleness is set but search.cache is false");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every message names the member as search.<member>, in the same form the checks above use.
     */
    private static void requireNotNegative(int value, String member) {
        if (value < 0) {
            throw new IllegalArgumentException("search." + member + " must not be negative: " + value);
        }
    }

    /**
     * Starts from the framework defaults: HYBRID search, topK 5, minScore 0.5, deduplication
     * at 0.95, no query expansion, no cache, failing the request when retrieval fails.
     */
    public static final class Builder {
        /**
         * These defaults must pass the constructor checks themselves, since build() with no setter
         * called is valid. For example, deduplicate true needs dedupeThreshold within 0.0 to 1.0.
         */
        private List<String> sources = List.of();
        private Search.Strategy strategy = Search.Strategy.HYBRID;
        private String queryParam = "";
        private boolean rerank;
        private String rerankerModel = "";
        private int contextWindow;
        private int topK = 5;
        private int topN;
        private double minScore = 0.5;
        private boolean deduplicate = true;
        private double dedupeThreshold = 0.95;
        private Search.QueryExpansion queryExpansion = Search.QueryExpansion.NONE;
        private String queryExpansionModel = "";
        private String navigatorModel = "";
        private int expandedQueries = 3;
        private boolean includeSpec;
        private String contextFormat = "";
        private boolean cache;
        /**
         * cacheTTL defaults to 300 while cache is off, so calling cache(true) alone gives results
         * that stay fresh for 300 seconds.
         */
        private int cacheTTL = 300;
        private int maxStaleness;
        private Search.FallbackAction onFailure = Search.FallbackAction.FAIL;

        private Builder() {
        }

        /**
         * A null list or a null element fails here at once rather than at build().
         */
        public Builder sources(List<String> sources) {
            this.sources = List.copyOf(sources);
            return this;
        }

        public Builder strategy(Search.Strategy strategy) {
            this.strategy = Objects.requireNonNull(strategy, "strategy");
            return this;
        }

        /**
         * String setters accept null, and build() rejects it with the member's name. Only
         * strategy, queryExpansion and onFailure fail in the setter itself.
         */
        public Builder queryParam(String queryParam) {
            this.queryParam = queryParam;
            return this;
        }

        public Builder rerank(boolean rerank) {
            this.rerank = rerank;
            return this;
        }

        public Builder rerankerModel(String rerankerModel) {
            this.rerankerModel = rerankerModel;
            return this;
        }

        public Builder contextWindow(int contextWindow) {
            this.contextWindow = contextWindow;
            return this;
        }

        /**
         * Any value is kept here, zero or negative included, because validating topK is left to
         * whoever calls build().
         */
        public Builder topK(int topK) {
            this.topK = topK;
            return this;
        }

        public Builder topN(int topN) {
            this.topN = topN;
            return this;
        }

        public Builder minScore(double minScore) {
            this.minScore = minScore;
            return this;
        }

        public Builder deduplicate(boolean deduplicate) {
            this.deduplicate = deduplicate;
            return this;
        }

        public Builder dedupeThreshold(double dedupeThreshold) {
            this.dedupeThreshold = dedupeThreshold;
            return this;
        }

        public Builder queryExpansion(Search.QueryExpansion queryExpansion) {
            this.queryExpansion = Objects.requireNonNull(queryExpansion, "queryExpansion");
            return this;
        }

        public Builder queryExpansionModel(String queryExpansionModel) {
            this.queryExpansionModel = queryExpansionModel;
            return this;
        }

        public Builder navigatorModel(String navigatorModel) {
            this.navigatorModel = navigatorModel;
            return this;
        }

        public Builder expandedQueries(int expandedQueries) {
            this.expandedQueries = expandedQueries;
            return this;
        }

        public Builder includeSpec(boolean includeSpec) {
            this.includeSpec = includeSpec;
            return this;
        }

        public Builder contextFormat(String contextFormat) {
            this.contextFormat = contextFormat;
            return this;
        }

        public Builder cache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder cacheTTL(int cacheTTL) {
            this.cacheTTL = cacheTTL;
            return this;
        }

        public Builder maxStaleness(int maxStaleness) {
            this.maxStaleness = maxStaleness;
            return this;
        }

        public Builder onFailure(Search.FallbackAction onFailure) {
            this.onFailure = Objects.requireNonNull(onFailure, "onFailure");
            return this;
        }

        /** @throws IllegalArgumentException when the settings do not combine */
        public RetrievalConfig build() {
            // Every cross-member rule runs only here, so the setters may be called in any order,
            // e.g. rerankerModel before rerank(true).
            return new RetrievalConfig(sources, strategy, queryParam, rerank, rerankerModel,
                    contextWindow, topK, topN, minScore, deduplicate, dedupeThreshold, queryExpansion,
                    queryExpansionModel, navigatorModel, expandedQueries, includeSpec, contextFormat,
                    cache, cacheTTL, maxStaleness, onFailure);
        }
    }
}
