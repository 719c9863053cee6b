package com.zalsavan.enums;

import java.util.Locale;

/**
 * Agent variants that trade quality, speed and cost against each other.
 *
 * - High: Max quality, all capabilities
 * - Medium: Balanced quality and speed
 * - Mini: Fast and cost-effective
 * - Auto: Selection based on task
 */
public enum AgentVariant {

    /**
     * High variant - Maximum quality and capabilities.
     * Trade-off: Slower response, higher cost.
     */
    HIGH(Quality.MAX, Speed.SLOW, Cost.HIGH,
            "Maximum quality, all capabilities"),

    /**
     * Medium variant - Balanced quality and speed.
     */
    MEDIUM(Quality.BALANCED, Speed.NORMAL, Cost.MEDIUM,
            "Balanced quality and speed"),

    /**
     * Mini variant - Fast and cost-effective.
     * Trade-off: Speed and cost vs lower quality.
     */
    MINI(Quality.BASIC, Speed.FAST, Cost.LOW,
            "Fast and cost-effective"),

    /**
     * Auto variant - Automatic selection based on task.
     */
    AUTO(Quality.ADAPTIVE, Speed.ADAPTIVE, Cost.OPTIMAL,
            "Automatic selection based on task");

    private final Quality quality;
    private final Speed speed;
    private final Cost cost;
    private final String description;

    AgentVariant(Quality quality, Speed speed, Cost cost, String description) {
        this.quality = quality;
        this.speed = speed;
        this.cost = cost;
        this.description = description;
    }

    public Quality getQuality() {
        return quality;
    }

    public Speed getSpeed() {
        return speed;
    }

    public Cost getCost() {
        return cost;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Check if this variant prioritizes quality over speed.
     */
    public boolean isQualityFocused() {
        // MEDIUM counts as quality-focused too, so both HIGH and MEDIUM return true here; AUTO
        // (ADAPTIVE) does not.
        return quality == Quality.MAX || quality == Quality.BALANCED;
    }

    /**
     * Check if this variant prioritizes speed over quality.
     */
    public boolean isSpeedFocused() {
        return speed == Speed.FAST;
    }

    /**
     * Check if this variant is cost-optimized.
     */
    public boolean isCostOptimized() {
        // OPTIMAL counts as cost-optimized, so both MINI and AUTO return true, even though
        // OPTIMAL's multiplier is 0.0 rather than a real cost.
        return cost == Cost.LOW || cost == Cost.OPTIMAL;
    }

    /**
     * Quality levels.
     */
    public enum Quality {
        MAX(1.0),        // Best possible quality
        BALANCED(0.7),   // Good quality
        BASIC(0.4),      // Acceptable quality
        /**
         * ADAPTIVE scores 0.0, below BASIC, so any code ranking by score puts AUTO last; the score
         * is a placeholder, not a measured quality.
         */
        ADAPTIVE(0.0);   // Varies based on task

        private final double score;

        Quality(double score) {
            this.score = score;
        }

        public double getScore() {
            return score;
        }
    }

    /**
     * Speed levels.
     */
    public enum Speed {
        SLOW(0.3),       // Higher latency acceptable
        NORMAL(0.6),     // Standard response times
        FAST(1.0),       // Very low latency
        /**
         * ADAPTIVE has factor 0.0, so sorting by factor ranks AUTO slowest.
         */
        ADAPTIVE(0.0);   // Varies based on task

        private final double factor;

        Speed(double factor) {
            this.factor = factor;
        }

        public double getFactor() {
            return factor;
        }
    }

    /**
     * Cost levels.
     */
    public enum Cost {
        HIGH(1.0),       // Premium cost
        MEDIUM(0.5),     // Standard cost
        LOW(0.2),        // Budget-friendly
        /**
         * OPTIMAL's 0.0 multiplier would zero out any cost computed from it.
         */
        OPTIMAL(0.0);    // Cost varies, optimized

        private final double multiplier;

        Cost(double multiplier) {
            this.multiplier = multiplier;
        }

        public double getMultiplier() {
            return multiplier;
        }
    }

    /**
     * Get recommended variant based on task complexity.
     *
     * @param taskDescription Description of the task
     * @return Recommended variant
     */
    public static AgentVariant forTask(String taskDescription) {
        // Null or blank input falls back to MEDIUM instead of throwing.
        if (taskDescription == null || taskDescription.isBlank()) {
            return MEDIUM;
        }

        // Locale.ROOT keeps lowercasing stable across default locales, so keyword matches do not
        // depend on the JVM locale.
        String lower = taskDescription.toLowerCase(Locale.ROOT);

        // High complexity indicators
        if (lower.contains("refactor") || lower.contains("architect") ||
                lower.contains("complex") || lower.contains("critical") ||
                lower.contains("security") || lower.contains("review")) {
            return HIGH;
        }

        // Simple task indicators
        if (lower.contains("typo") || lower.contains("fix") ||
                lower.contains("simple") || lower.contains("quick") ||
                lower.contains("minor") || lower.contains("small")) {
            return MINI;
        }

        // Default to medium for general tasks
        return MEDIUM;
    }
}
