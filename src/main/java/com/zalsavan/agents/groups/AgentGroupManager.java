package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a specific agent's group memberships.
 *
 * <p>This class handles the agent's view of groups - joining, leaving,
 * and querying group memberships. For group-wide operations, see
 * {@link AgentGroup}.</p>
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *   <li>Join and leave groups</li>
 *   <li>Query current group memberships</li>
 * </ul>
 *
 * <h2>Example</h2>
 * <pre>{@code
 * AgentGroupManager groups = new AgentGroupManager(context);
 *
 * // Join a group
 * groups.joinGroup("research-team");
 *
 * // Leave it again
 * groups.leaveGroup("research-team");
 * }</pre>
 *
 * @see GroupRegistry
 * @see AgentGroup
 */
public final class AgentGroupManager {

    private static final Logger logger = LoggerFactory.getLogger(AgentGroupManager.class);

    private final GroupContext context;

    /**
     * Create a new group manager.
     *
     * @param context the context providing access to the owning agent
     */
    public AgentGroupManager(GroupContext context) {
        this.context = context;
    }

    /**
     * Join a group by ID.
     * Creates the group if it doesn't exist.
     *
     * @param groupId the group ID
     */
    public void joinGroup(String groupId) {
        GroupRegistry registry = GroupRegistry.getInstance();
        AgentGroup group = registry.get(groupId).orElse(null);
        // The registry is read first and getOrCreate is only called on a miss. Either way, joining
        // a missing ID creates the group.
        if (group == null) {
            group = registry.getOrCreate(groupId);
        }
        joinGroup(group);
    }

    /**
     * Join an existing group.
     *
     * @param group the group to join
     */
    public void joinGroup(AgentGroup group) {
        if (group == null) {
            throw new IllegalArgumentException("Group cannot be null");
        }

        Agent agent = context.getAgentRef();

        // The registry is only updated when the membership actually changes, so joining twice does
        // not record it twice.
        if (group.addMember(agent)) {
            GroupRegistry.getInstance().recordMembership(agent, group);
            logger.info("Agent {} joined group {}", context.getAgentId(), group.getName());
        } else {
            logger.debug("Agent {} already a member of group {}", context.getAgentId(), group.getName());
        }
    }

    /**
     * Leave a group by ID.
     *
     * @param groupId the group ID
     */
    public void leaveGroup(String groupId) {
        GroupRegistry.getInstance().get(groupId)
            .ifPresent(this::leaveGroup);
    }

    /**
     * Leave a group.
     *
     * @param group the group to leave
     */
    public void leaveGroup(AgentGroup group) {
        // A null group is a no-op here, unlike joinGroup, which throws.
        if (group == null) {
            return;
        }

        // The registry entry is removed only if the group really dropped the agent.
        if (group.removeMember(context.getAgentId())) {
            GroupRegistry.getInstance().removeMembership(context.getAgentRef(), group);
            logger.info("Agent {} left group {}", context.getAgentId(), group.getName());
        }
    }

    /**
     * Leave all groups.
     */
    public void leaveAllGroups() {
        // Takes the set first and then leaves each group one by one. Whether that set is a copy
        // depends on the registry.
        Set<AgentGroup> myGroups = getGroups();
        for (AgentGroup group : myGroups) {
            leaveGroup(group);
        }
    }

    /**
     * Get all groups this agent is a member of.
     *
     * @return set of groups
     */
    public Set<AgentGroup> getGroups() {
        return GroupRegistry.getInstance().getGroupsFor(context.getAgentRef());
    }

    /**
     * Context interface for group manager.
     * Provides the manager with access to its owning agent.
     */
    public interface GroupContext {
        /**
         * Get the agent ID.
         *
         * @return the agent ID string
         */
        String getAgentId();

        /**
         * Get a reference to the agent.
         *
         * @return the agent instance
         */
        Agent getAgentRef();
    }
}
