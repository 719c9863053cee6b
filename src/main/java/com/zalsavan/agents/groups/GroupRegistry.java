package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for managing agent groups and their memberships.
 * Provides centralized tracking of groups and membership relationships.
 */
public final class GroupRegistry {

    private static final Logger logger = LoggerFactory.getLogger(GroupRegistry.class);
    /**
     * Eagerly created single instance; all callers share one set of groups and memberships.
     */
    private static final GroupRegistry INSTANCE = new GroupRegistry();

    // Map of group ID -> AgentGroup
    private final Map<String, AgentGroup> groups = new ConcurrentHashMap<>();
    // Map of agent ID -> Set of group IDs the agent belongs to
    private final Map<String, Set<String>> agentToGroups = new ConcurrentHashMap<>();

    private GroupRegistry() {
        logger.info("GroupRegistry initialized");
    }

    /**
     * Get the singleton instance of the registry.
     */
    public static GroupRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Get or create a group by ID.
     * Used for auto-creating groups that don't exist.
     *
     * @param groupId the group ID/name
     * @return the existing or newly created group
     */
    public AgentGroup getOrCreate(String groupId) {
        // computeIfAbsent creates at most one group per ID even under concurrent calls; the new
        // group uses the ID as its name too.
        return groups.computeIfAbsent(groupId, id -> {
            logger.info("Auto-creating group: {}", id);
            return AgentGroup.builder()
                    .id(id)
                    .name(id)
                    .build();
        });
    }

    /**
     * Get a group by ID.
     *
     * @param groupId the group ID
     * @return Optional containing the group, or empty if not found
     */
    public Optional<AgentGroup> get(String groupId) {
        // A null ID throws from ConcurrentHashMap rather than returning empty.
        return Optional.ofNullable(groups.get(groupId));
    }

    /**
     * Check if a group exists.
     *
     * @param groupId the group ID
     * @return true if group exists
     */
    public boolean exists(String groupId) {
        return groups.containsKey(groupId);
    }

    /**
     * Register an existing group in the registry.
     *
     * @param group the group to register
     */
    public void register(AgentGroup group) {
        if (group == null) {
            throw new IllegalArgumentException("Group cannot be null");
        }
        // The first registration for an ID wins; a later group with the same ID is ignored, not
        // substituted.
        AgentGroup existing = groups.putIfAbsent(group.getId(), group);
        if (existing == null) {
            logger.info("Registered group: {} ({})", group.getName(), group.getId());
        } else {
            logger.debug("Group already registered: {}", group.getId());
        }
    }

    /**
     * Unregister a group from the registry.
     *
     * @param groupId the group ID to remove
     * @return true if group was removed
     */
    public boolean remove(String groupId) {
        // Removal only drops the registry entry; the group object itself is left as it is.
        AgentGroup removed = groups.remove(groupId);
        if (removed != null) {
            logger.info("Removed group from registry: {}", groupId);
            // Clean up membership mappings
            agentToGroups.values().forEach(groupSet -> groupSet.remove(groupId));
            return true;
        }
        return false;
    }

    /**
     * Get all groups an agent belongs to.
     *
     * @param agent the agent
     * @return unmodifiable set of groups
     */
    public Set<AgentGroup> getGroupsFor(Agent agent) {
        if (agent == null) {
            return Collections.emptySet();
        }
        Set<String> groupIds = agentToGroups.get(agent.id());
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptySet();
        }
        // IDs whose group was removed or never registered are filtered out instead of returned as
        // null.
        return groupIds.stream()
                .map(groups::get)
                .filter(g -> g != null)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Record that an agent joined a group.
     *
     * @param agent   the agent
     * @param group   the group
     */
    public void recordMembership(Agent agent, AgentGroup group) {
        // Null arguments are silently ignored rather than rejected.
        if (agent == null || group == null) {
            return;
        }
        // Per-agent sets are concurrent so membership can be added and removed from several
        // threads.
        agentToGroups.compute(agent.id(), (k, ids) -> {
            Set<String> set = ids != null ? ids : ConcurrentHashMap.newKeySet();
            set.add(group.getId());
            return set;
        });
        logger.debug("Recorded membership: agent {} -> group {}", agent.id(), group.getId());
    }

    /**
     * Record that an agent left a group.
     *
     * @param agent the agent
     * @param group the group
     */
    public void removeMembership(Agent agent, AgentGroup group) {
        if (agent == null || group == null) {
            return;
        }
        agentToGroups.computeIfPresent(agent.id(), (k, groupIds) -> {
            groupIds.remove(group.getId());
            // Drops the agent's entry once its last group is gone, keeping the map from holding
            // empty sets.
            return groupIds.isEmpty() ? null : groupIds;
        });
        logger.debug("Removed membership: agent {} from group {}", agent.id(), group.getId());
    }

    /**
     * Get all registered groups.
     *
     * @return unmodifiable collection of all groups
     */
    public Set<AgentGroup> getAllGroups() {
        // Snapshot of the current groups; later registrations do not appear in the returned set.
        return Collections.unmodifiableSet(Set.copyOf(groups.values()));
    }

    /**
     * Get count of registered groups.
     *
     * @return number of groups
     */
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Clear all groups.
     */
    public void clear() {
        logger.warn("Clearing all group registrations");
        // Groups and memberships are cleared separately, so a concurrent reader may briefly see
        // one cleared but not the other.
        groups.clear();
        agentToGroups.clear();
    }
}
