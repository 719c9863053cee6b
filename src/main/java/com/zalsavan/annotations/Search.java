package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retrieval settings of a SEARCH {@link Knowledge} source. Every member is an array so that an
 * empty array means "not set" and layered settings can tell a set value from a default; each
 * takes at most one value. Each member maps to one {@link com.zalsavan.rag.RetrievalConfig}
 * setting (see {@link com.zalsavan.rag.SearchSettings}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Search {

    // Each member takes at most one value. Example: topK = 20 sets twenty candidates, topK = {}
    // leaves a lower layer's value in force, and topK = {20, 30} breaks the one-value rule.
    Strategy[] strategy() default {};

    /** The request parameter holding the search query. */
    String[] queryParam() default {};

    // topN counts passages kept after reranking, while topK counts candidates retrieved before it.
    boolean[] rerank() default {};

    String[] rerankerModel() default {};

    /** Tokens of retrieved context allowed in the prompt. */
    int[] contextWindow() default {};

    /** Candidates retrieved. */
    int[] topK() default {};

    /** Passages kept after reranking. */
    int[] topN() default {};

    double[] minScore() default {};

    boolean[] deduplicate() default {};

    // Like every member here, an empty array leaves this unset rather than meaning zero.
    double[] dedupeThreshold() default {};

    // MULTI_QUERY searches several rephrasings, and expandedQueries sets how many are produced.
    QueryExpansion[] queryExpansion() default {};

    String[] queryExpansionModel() default {};

    String[] navigatorModel() default {};

    /** Number of queries a query expansion produces. */
    int[] expandedQueries() default {};

    boolean[] includeSpec() default {};

    String[] contextFormat() default {};

    boolean[] cache() default {};

    /** Cache lifetime in seconds. */
    int[] cacheTTL() default {};

    /** Seconds an index may lag behind its source. */
    int[] maxStaleness() default {};

    // CONTINUE goes on without retrieved context; FAIL fails the request. Left unset, a lower
    // layer decides.
    FallbackAction[] onFailure() default {};

    /** How passages are found. */
    enum Strategy {
        /** Embedding similarity. */
        SEMANTIC,
        /** Lexical term matching. */
        KEYWORD,
        /** Semantic and keyword results combined. */
        HYBRID,
        /** Traversal of a knowledge graph. */
        GRAPH
    }

    /** How the query is rewritten before searching. */
    enum QueryExpansion {
        /**
         * The query is searched as given.
         */
        NONE,
        /** Several rephrasings, searched together. */
        MULTI_QUERY,
        /** A hypothetical answer, searched in place of the query. */
        HYDE
    }

    /** What happens when retrieval fails. */
    enum FallbackAction {
        /** Go on without retrieved context. */
        CONTINUE,
        /** Fail the request. */
        FAIL
    }
}
