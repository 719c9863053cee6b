package com.zalsavan.context.entity;

/**
 * Strategies for resolving attribute conflicts when merging entities from
 * multiple sources.
 */
public enum ConflictResolution {

    /**
     * Use the attribute with the most recent observedAt timestamp.
     */
    MOST_RECENT,

    /**
     * Use the attribute with the highest confidence score.
     */
    HIGHEST_CONFIDENCE,

    /**
     * Use the attribute from the highest priority source.
     * Requires source priority information.
     */
    SOURCE_PRIORITY,

    /**
     * Keep all conflicting values for later resolution.
     */
    KEEP_ALL,

    /**
     * Leave resolution to a human; the first value is used in the meantime.
     */
    MANUAL
}
