package com.zalsavan.agents.variant;

import com.zalsavan.enums.AgentVariant;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages variant selection and configuration for an agent.
 * Supports both manual and automatic variant selection based on task complexity.
 *
 * <h3>Usage:</h3>
 * <pre>{@code
 * VariantManager manager = new VariantManager();
 *
 * // Get current variant spec
 * VariantSpec spec = manager.getCurrentSpec();
 *
 * // Change variant manually
 * manager.setVariant(AgentVariant.HIGH);
 *
 * // Suggest (and, in auto mode, apply) a variant based on task
 * manager.suggestVariant("Analyze security vulnerabilities in codebase");
 *
 * // Listen for changes
 * manager.onVariantChange(event -> {
 *     System.out.println("Changed from " + event.previous() + " to " + event.current());
 * });
 * }</pre>
 */
public class VariantManager {

    private static final Logger logger = LoggerFactory.getLogger(VariantManager.class);

    /**
     * The variant and the spec live in separate atomic references and are updated one after the
     * other, so a reader can briefly see one without the other.
     */
    private final AtomicReference<AgentVariant> currentVariant;
    private final AtomicReference<VariantSpec> currentSpec;
    private final Map<AgentVariant, VariantSpec> variantSpecs;
    private final Map<AgentVariant, VariantStats> stats;
    private final List<Consumer<VariantChangeEvent>> listeners;
    private volatile boolean autoMode;

    public VariantManager() {
        this(AgentVariant.MEDIUM);
    }

    public VariantManager(AgentVariant initialVariant) {
        this.currentVariant = new AtomicReference<>(initialVariant);
        this.currentSpec = new AtomicReference<>(VariantSpec.forVariant(initialVariant));
        this.variantSpecs = new ConcurrentHashMap<>();
        this.stats = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
        // AUTO given as the initial variant switches auto mode on; any other initial variant
        // leaves it off.
        this.autoMode = initialVariant == AgentVariant.AUTO;

        // Initialize specs for all variants
        for (AgentVariant v : AgentVariant.values()) {
            variantSpecs.put(v, VariantSpec.forVariant(v));
            stats.put(v, new VariantStats(v));
        }
    }

    /**
     * Get the current variant.
     */
    public AgentVariant getCurrentVariant() {
        return currentVariant.get();
    }

    /**
     * Get the current spec.
     */
    public VariantSpec getCurrentSpec() {
        return currentSpec.get();
    }

    /**
     * Set the variant manually.
     */
    public void setVariant(AgentVariant variant) {
        AgentVariant previous = currentVariant.getAndSet(variant);
        // The spec swap and the listeners run only on a real change; setting the same variant
        // again does nothing.
        if (previous != variant) {
            // Takes the spec registered for the variant, including any custom one set through
            // setVariantSpec.
            currentSpec.set(variantSpecs.get(variant));
            notifyChange(previous, variant, "manual");
            logger.info("Variant changed: {} -> {}", previous, variant);
        }
    }

    /**
     * Set a custom spec for a variant.
     */
    public void setVariantSpec(AgentVariant variant, VariantSpec spec) {
        variantSpecs.put(variant, spec);
        // A custom spec for the active variant takes effect at once; for other variants it applies
        // the next time they are selected.
        if (currentVariant.get() == variant) {
            currentSpec.set(spec);
        }
    }

    /**
     * Enable or disable automatic variant selection.
     */
    public void setAutoMode(boolean enabled) {
        // Disabling auto mode leaves the current variant as AUTO until setVariant is called.
        this.autoMode = enabled;
        if (enabled) {
            // Setting the variant to AUTO is what lets suggestVariant apply its suggestions below.
            currentVariant.set(AgentVariant.AUTO);
        }
    }

    /**
     * Check if auto mode is enabled.
     */
    public boolean isAutoMode() {
        return autoMode;
    }

    /**
     * Suggest a variant based on task complexity.
     */
    public AgentVariant suggestVariant(String taskDescription) {
        AgentVariant suggested = analyzeTask(taskDescription);

        // Only the spec changes; the current variant stays AUTO, so the event's previous value is
        // always AUTO.
        if (autoMode && currentVariant.get() == AgentVariant.AUTO) {
            // Listeners are notified on every auto suggestion, even when the suggested spec is
            // unchanged.
            AgentVariant previous = currentVariant.get();
            currentSpec.set(variantSpecs.get(suggested));
            notifyChange(previous, suggested, "auto:" + summarizeTask(taskDescription));
            logger.debug("Auto-selected variant {} for task: {}", suggested, summarizeTask(taskDescription));
        }

        return suggested;
    }

    /**
     * Analyze task description and determine complexity.
     */
    private AgentVariant analyzeTask(String task) {
        // This scoring is separate from TaskComplexityAnalyzer and uses its own 0-10 scale.
        if (task == null || task.isBlank()) {
            return AgentVariant.MEDIUM;
        }

        int complexityScore = calculateComplexity(task);

        // For example, "Refactor security layer" scores 5 + 2 + 2 - 1 for being short = 8, which
        // gives HIGH.
        if (complexityScore >= 7) {
            return AgentVariant.HIGH;
        } else if (complexityScore <= 3) {
            return AgentVariant.MINI;
        } else {
            return AgentVariant.MEDIUM;
        }
    }

    /**
     * Calculate task complexity score (0-10).
     */
    private int calculateComplexity(String task) {
        String lower = task.toLowerCase(Locale.ROOT);
        // A base of 5 with no indicators and a length of 50 to 200 lands in the MEDIUM band of 4
        // to 6.
        int score = 5; // Base score

        // High complexity indicators
        if (lower.contains("refactor")) score += 2;
        if (lower.contains("architect")) score += 2;
        if (lower.contains("design")) score += 1;
        if (lower.contains("security")) score += 2;
        if (lower.contains("review")) score += 1;
        if (lower.contains("complex")) score += 2;
        if (lower.contains("critical")) score += 2;
        if (lower.contains("optimize")) score += 1;
        if (lower.contains("debug")) score += 1;
        if (lower.contains("analyze")) score += 1;

        // Low complexity indicators
        if (lower.contains("typo")) score -= 3;
        // "fix" and "typo" stack, so "fix typo" scores 5 - 3 - 1 - 1 = 0, which is MINI.
        if (lower.contains("fix")) score -= 1;
        if (lower.contains("simple")) score -= 2;
        if (lower.contains("quick")) score -= 2;
        if (lower.contains("minor")) score -= 2;
        if (lower.contains("small")) score -= 2;
        if (lower.contains("update")) score -= 1;
        if (lower.contains("rename")) score -= 2;

        // Length as complexity indicator
        if (task.length() > 200) score += 1;
        if (task.length() < 50) score -= 1;

        return Math.max(0, Math.min(10, score));
    }

    private String summarizeTask(String task) {
        if (task == null) return "null";
        // Keeps the event reason and log line short; the cut happens at 50 chars plus an ellipsis.
        return task.length() > 50 ? task.substring(0, 50) + "..." : task;
    }

    /**
     * Record task execution stats.
     */
    public void recordTask(AgentVariant variant, long durationMs, boolean success) {
        VariantStats s = stats.get(variant);
        // Null-safe when given an unknown variant: the record is dropped without any error.
        if (s != null) {
            s.record(durationMs, success);
        }
    }

    /**
     * Get stats for a variant.
     */
    public VariantStats getStats(AgentVariant variant) {
        return stats.get(variant);
    }

    /**
     * Get all stats.
     */
    public Map<AgentVariant, VariantStats> getAllStats() {
        // A shallow copy of the map; the VariantStats objects inside stay live and shared.
        return Map.copyOf(stats);
    }

    /**
     * Add a listener for variant changes.
     */
    public Registration onVariantChange(Consumer<VariantChangeEvent> listener) {
        listeners.add(listener);
        // The handle removes the first equal listener; calling it again once that listener is gone
        // has no effect.
        return () -> listeners.remove(listener);
    }

    /**
     * Unregister a previously registered listener.
     *
     * @return {@code true} if the listener was registered and removed
     */
    public boolean removeVariantChangeListener(Consumer<VariantChangeEvent> listener) {
        return listeners.remove(listener);
    }

    private void notifyChange(AgentVariant previous, AgentVariant current, String reason) {
        VariantChangeEvent event = new VariantChangeEvent(previous, current, reason);
        // Iterating the copy-on-write list tolerates listeners that unregister while being
        // notified.
        for (Consumer<VariantChangeEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                logger.warn("Variant change listener error: {}", e.getMessage());
            }
        }
    }

    /**
     * Event for variant changes.
     */
    public record VariantChangeEvent(
            AgentVariant previous,
            AgentVariant current,
            String reason
    ) {}

    /**
     * Opaque handle returned by {@link #onVariantChange} so callers can
     * unregister the listener. {@link #unregister()} is idempotent.
     */
    @FunctionalInterface
    public interface Registration {
        /** Remove the listener this handle was issued for. Idempotent. */
        void unregister();
    }

    /**
     * Statistics for a variant.
     */
    public static class VariantStats {
        private final AgentVariant variant;
        /**
         * Only writes take the lock; the getters read without it, so a snapshot of several fields
         * may be mixed.
         */
        private final ReentrantLock lock = new ReentrantLock();
        private long taskCount;
        private long successCount;
        private long totalDurationMs;
        /**
         * MAX_VALUE stands for "no samples"; getMinDurationMs reports 0 until the first record.
         */
        private long minDurationMs = Long.MAX_VALUE;
        private long maxDurationMs = 0;

        public VariantStats(AgentVariant variant) {
            this.variant = variant;
        }

        public void record(long durationMs, boolean success) {
            lock.lock();
            try {
                taskCount++;
                if (success) successCount++;
                totalDurationMs += durationMs;
                minDurationMs = Math.min(minDurationMs, durationMs);
                maxDurationMs = Math.max(maxDurationMs, durationMs);
            } finally {
                lock.unlock();
            }
        }

        public AgentVariant getVariant() {
            return variant;
        }

        public long getTaskCount() {
            return taskCount;
        }

        public long getSuccessCount() {
            return successCount;
        }

        public double getSuccessRate() {
            return taskCount == 0 ? 0.0 : (double) successCount / taskCount;
        }

        public long getAverageDurationMs() {
            // Uses integer division, so the average is truncated; for example, 3 tasks totalling
            // 10 ms give an average of 3 ms.
            return taskCount == 0 ? 0 : totalDurationMs / taskCount;
        }

        public long getMinDurationMs() {
            return minDurationMs == Long.MAX_VALUE ? 0 : minDurationMs;
        }

        public long getMaxDurationMs() {
            return maxDurationMs;
        }

        @Override
        public String toString() {
            return String.format(
                "VariantStats{%s: tasks=%d, success=%.1f%%, avgTime=%dms}",
                variant, taskCount, getSuccessRate() * 100, getAverageDurationMs()
            );
        }
    }
}
