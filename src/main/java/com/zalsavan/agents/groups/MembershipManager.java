package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for managing group membership operations.
 */
public interface MembershipManager {

    // === Join/Leave Operations ===

    /**
     * Register a new member with the group.
     *
     * @param agent The agent joining the group
     * @return Optional containing member info if successful
     */
    Optional<MemberInfo> register(Agent agent);

    /**
     * Unregister a member from the group.
     *
     * @param agentId The agent ID to remove
     * @param reason The reason for leaving
     * @return true if removed successfully
     */
    boolean unregister(String agentId, String reason);

    /**
     * Validate membership for an agent.
     *
     * @param agent The agent to validate
     * @return Validation result
     */
    MembershipValidation validate(Agent agent);

    // === Health Monitoring ===

    /**
     * Record a heartbeat from a member.
     *
     * @param agentId The agent ID
     * @return true if heartbeat was recorded
     */
    boolean heartbeat(String agentId);

    /**
     * Get health status of a member.
     *
     * @param agentId The agent ID
     * @return Health status or empty if not found
     */
    Optional<MemberHealth> getHealth(String agentId);

    /**
     * Get all unhealthy members.
     *
     * @return List of unhealthy members
     */
    List<MemberInfo> getUnhealthyMembers();

    /**
     * Check and remove unhealthy members based on policy.
     *
     * @return Number of members removed
     */
    int checkAndRemoveUnhealthy();

    /**
     * Start health monitoring.
     *
     * @param checkInterval Interval between health checks
     */
    void startHealthCheck(Duration checkInterval);

    /**
     * Stop health monitoring.
     */
    void stopHealthCheck();

    // === Member Queries ===

    /**
     * Get all members.
     *
     * @return List of all members
     */
    List<MemberInfo> getMembers();

    /**
     * Get a specific member.
     *
     * @param agentId The agent ID
     * @return Member info or empty
     */
    Optional<MemberInfo> getMember(String agentId);

    /**
     * Find members by capability.
     *
     * @param capability The required capability
     * @return Members with the capability
     */
    List<MemberInfo> findByCapability(String capability);

    /**
     * Get member count.
     *
     * @return Number of members
     */
    int getMemberCount();

    // === Member Statistics ===

    /**
     * Record a task start for a member.
     *
     * @param agentId The agent ID
     * @return true if recorded
     */
    boolean recordTaskStart(String agentId);

    /**
     * Record a task completion for a member.
     *
     * @param agentId The agent ID
     * @return true if recorded
     */
    boolean recordTaskComplete(String agentId);

    /**
     * Get members available for tasks.
     *
     * @return List of available members
     */
    List<MemberInfo> getAvailableMembers();

    /**
     * Get members available for tasks with capability.
     *
     * @param capability The required capability
     * @return List of available members with capability
     */
    List<MemberInfo> getAvailableMembersWithCapability(String capability);

    // === Statistics ===

    /**
     * Get membership statistics.
     *
     * @return Membership stats
     */
    MembershipStats getStats();

    /**
     * Get membership history.
     *
     * @param limit Number of entries to return
     * @return History entries
     */
    List<MembershipHistoryEntry> getHistory(int limit);

    // === Data Classes ===

    /**
     * Health status of a member.
     */
    enum MemberHealth {
        HEALTHY,     // Responding normally
        DEGRADED,    // Some issues but operational
        UNHEALTHY,   // Not responding
        UNKNOWN      // Status not determined
    }

    /**
     * Information about a group member.
     */
    record MemberInfo(
        String agentId,
        String agentName,
        List<String> capabilities,
        Instant joinedAt,
        Instant lastHeartbeat,
        MemberHealth health,
        Map<String, Object> metadata,
        int priority,
        int maxConcurrentTasks,
        int activeTasks,
        String role
    ) {
        /**
         * Shorthand with defaults: priority 5, one concurrent task, no active tasks, role
         * "member".
         */
        public MemberInfo(String agentId, String agentName, List<String> capabilities,
                          Instant joinedAt, Instant lastHeartbeat, MemberHealth health,
                          Map<String, Object> metadata) {
            this(agentId, agentName, capabilities, joinedAt, lastHeartbeat, health,
                metadata, 5, 1, 0, "member");
        }

        public boolean isHealthy() {
            return health == MemberHealth.HEALTHY;
        }

        public Duration getMembershipDuration() {
            // Measured to the current instant, so the value grows on each call; a null joinedAt
            // throws.
            return Duration.between(joinedAt, Instant.now());
        }

        /**
         * Check if member can accept more tasks.
         */
        public boolean canAcceptTask() {
            // Example: maxConcurrentTasks 1 and activeTasks 1 means no further task is accepted.
            return activeTasks < maxConcurrentTasks;
        }

        /**
         * Create a copy with incremented active tasks.
         */
        public MemberInfo withTaskStarted() {
            return new MemberInfo(agentId, agentName, capabilities, joinedAt, lastHeartbeat,
                health, metadata, priority, maxConcurrentTasks, activeTasks + 1, role);
        }

        /**
         * Create a copy with decremented active tasks.
         */
        public MemberInfo withTaskCompleted() {
            return new MemberInfo(agentId, agentName, capabilities, joinedAt, lastHeartbeat,
                health, metadata, priority, maxConcurrentTasks, Math.max(0, activeTasks - 1), role);
        }

        /**
         * Create a copy with updated heartbeat.
         */
        public MemberInfo withHeartbeat(Instant newHeartbeat) {
            // A heartbeat always marks the member HEALTHY, clearing any DEGRADED or UNHEALTHY
            // state.
            return new MemberInfo(agentId, agentName, capabilities, joinedAt, newHeartbeat,
                MemberHealth.HEALTHY, metadata, priority, maxConcurrentTasks, activeTasks, role);
        }

        /**
         * Create a copy with updated health.
         */
        public MemberInfo withHealth(MemberHealth newHealth) {
            return new MemberInfo(agentId, agentName, capabilities, joinedAt, lastHeartbeat,
                newHealth, metadata, priority, maxConcurrentTasks, activeTasks, role);
        }
    }

    /**
     * Membership validation result.
     */
    record MembershipValidation(
        boolean valid,
        String reason,
        List<String> missingCapabilities
    ) {
        public static MembershipValidation success() {
            return new MembershipValidation(true, null, List.of());
        }

        public static MembershipValidation failure(String reason) {
            return new MembershipValidation(false, reason, List.of());
        }

        public static MembershipValidation missingCapabilities(List<String> missing) {
            // Used for failures that list missing capabilities, with a fixed reason text.
            return new MembershipValidation(false, "Missing capabilities", missing);
        }
    }

    /**
     * Membership statistics.
     */
    record MembershipStats(
        int currentCount,
        int totalJoined,
        int totalLeft,
        int healthyCount,
        int unhealthyCount,
        Duration averageMembershipDuration,
        Instant oldestMemberJoinedAt
    ) {}

    /**
     * Entry in membership history.
     */
    record MembershipHistoryEntry(
        String agentId,
        String agentName,
        MembershipAction action,
        String reason,
        Instant timestamp
    ) {}

    /**
     * Types of membership actions.
     */
    enum MembershipAction {
        JOINED,
        LEFT,
        REMOVED_UNHEALTHY,
        REMOVED_POLICY
    }
}
