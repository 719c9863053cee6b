package com.zalsavan.memory.strategy;

/**
 * Memory tier hierarchy.
 *
 * <p>Four tiers representing different levels of cognitive proximity:
 * <ul>
 *   <li>WORKING — current context, immediate relevance</li>
 *   <li>EPISODIC — recent conversation history</li>
 *   <li>SEMANTIC — learned facts, knowledge</li>
 *   <li>PROCEDURAL — skills, patterns, routines</li>
 * </ul>
 */
public enum MemoryTier {
    /** Working memory: current context, highest decay rate. */
    WORKING(1.0, 0.1),
    /** Episodic memory: recent interactions, moderate decay. */
    EPISODIC(0.5, 0.3),
    /** Semantic memory: extracted facts, low decay, retained longer. */
    SEMANTIC(0.2, 0.6),
    /** Procedural memory: patterns, skills — lowest decay, most persistent. */
    PROCEDURAL(0.05, 0.9);

    private final double decayRate;
    private final double retentionBase;

    MemoryTier(double decayRate, double retentionBase) {
        this.decayRate = decayRate;
        this.retentionBase = retentionBase;
    }

    /** How fast memories fade in this tier (higher = faster fade). */
    public double decayRate() { return decayRate; }

    /** Base retention probability (higher = more likely to be retained). */
    public double retentionBase() { return retentionBase; }
}
