/*
 * Snapshot of one group's counters and health at a timestamp, with derived ratios that fall back
 * to 1.0 when there is nothing to divide by.
 */
package com.zalsavan.agents.groups;

import java.time.Duration;
import java.time.Instant;

/**
 * Aggregated metrics for a group.
 */
public record GroupMetrics(
    String groupId,
    int memberCount,
    int healthyMemberCount,
    GroupLifecycle lifecycle,
    long tasksCompleted,
    long tasksFailed,
    long messagesExchanged,
    Duration averageResponseTime,
    Duration uptime,
    int leaderElections,
    Instant timestamp
) {
    /**
     * Create empty metrics.
     */
    public static GroupMetrics empty(String groupId) {
        return new GroupMetrics(
            groupId, 0, 0, GroupLifecycle.FORMING,
            0, 0, 0, Duration.ZERO, Duration.ZERO, 0,
            Instant.now()
        );
    }

    /**
     * Get task success rate.
     */
    public double getTaskSuccessRate() {
        long total = tasksCompleted + tasksFailed;
        // With no finished tasks the rate is 1.0; e.g. 3 completed and 1 failed gives 3 / 4 =
        // 0.75.
        return total > 0 ? (double) tasksCompleted / total : 1.0;
    }

    /**
     * Get healthy member percentage.
     */
    public double getHealthyPercentage() {
        // Returns a fraction, not scaled by 100: 4 healthy of 5 members gives 0.8.
        return memberCount > 0 ? (double) healthyMemberCount / memberCount : 1.0;
    }

    /**
     * Check if group is fully healthy.
     */
    public boolean isFullyHealthy() {
        // Unlike getHealthyPercentage, which returns 1.0 for zero members, an empty group is not
        // fully healthy here.
        return memberCount > 0 && memberCount == healthyMemberCount;
    }
}
