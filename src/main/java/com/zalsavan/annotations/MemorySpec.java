package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The memory store an agent gets, built by {@link com.zalsavan.memory.MemoryStoreFactory}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MemorySpec {

    MemoryType type() default MemoryType.SHORT_TERM;

    /**
     * FILE takes its folder from connectionUrl, and REDIS and DATABASE their location, so those
     * need connectionUrl set.
     */
    Persistence persistence() default Persistence.IN_MEMORY;

    /** Maximum number of messages; 0 means unbounded. */
    int capacity() default 0;

    /** How messages are dropped once the capacity is exceeded. */
    PruneStrategy pruneStrategy() default PruneStrategy.NONE;

    /** Token budget of the history; 0 means none. */
    int maxContextTokens() default 0;

    /** Whether old messages are condensed into a summary instead of dropped. */
    boolean summarizeOnPrune() default false;

    /** Location of a REDIS or DATABASE back-end, or the folder of FILE persistence. */
    String connectionUrl() default "";

    /** How long the memory is meant to last. */
    enum MemoryType {
        /** The current conversation. */
        SHORT_TERM,
        /** Facts kept across conversations. */
        LONG_TERM
    }

    /** Storage back-end. */
    enum Persistence {
        /**
         * Only IN_MEMORY is documented as needing no connectionUrl.
         */
        IN_MEMORY, FILE, REDIS, DATABASE
    }

    /** How messages beyond the capacity are dropped. */
    enum PruneStrategy {
        /** Never drop. */
        NONE,
        /** Drop the oldest. */
        SLIDING_WINDOW,
        /** Trim to a token budget. */
        TOKEN_LIMIT,
        /** Condense old messages into a summary. */
        SUMMARIZE,
        /** Drop the least relevant. */
        RELEVANCE
    }
}
