package com.zalsavan.roles.registry;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.roles.Role;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime registry for role assignments to agents.
 * <p>
 * Enforces exclusive role ownership (shared = false) and maintains mappings between
 * agents and their assigned roles. Singleton pattern ensures centralized role management.
 * </p>
 */
public final class RoleRegistry {

    private static final Logger logger = LoggerFactory.getLogger(RoleRegistry.class);
    private static final RoleRegistry INSTANCE = new RoleRegistry();

    /**
     * Registry of exclusive role assignments.
     * Key: Role class, Value: Agent that owns this role
     */
    private final Map<Class<? extends Role>, Agent> exclusiveRoles;

    /**
     * Registry of all role assignments (both shared and exclusive).
     * Key: Agent ID, Value: Set of role classes assigned to that agent
     */
    private final Map<String, Set<Class<? extends Role>>> agentRoles;

    /**
     * Cache of shared status for role classes.
     */
    private final Map<Class<? extends Role>, Boolean> sharedCache;

    /**
     * Private constructor for singleton pattern.
     */
    private RoleRegistry() {
        this.exclusiveRoles = new ConcurrentHashMap<>();
        this.agentRoles = new ConcurrentHashMap<>();
        this.sharedCache = new ConcurrentHashMap<>();
        logger.info("RoleRegistry initialized");
    }

    /**
     * Gets the singleton instance of RoleRegistry.
     *
     * @return the singleton RoleRegistry instance
     */
    public static RoleRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Assigns a role to an agent with constraint validation.
     * <p>
     * For exclusive roles (shared = false), only one agent can own the role at a time.
     * For shared roles (shared = true), multiple agents can be assigned.
     * </p>
     *
     * @param agent the agent to assign the role to
     * @param role  the role instance to assign
     * @throws RoleAssignmentException if the assignment violates exclusivity constraints
     */
    public void assignRole(Agent agent, Role role) throws RoleAssignmentException {
        if (agent == null) {
            throw new IllegalArgumentException("Agent cannot be null");
        }
        if (role == null) {
            throw new IllegalArgumentException("Role cannot be null");
        }

        @SuppressWarnings("unchecked")
        Class<? extends Role> roleClass = (Class<? extends Role>) role.getClass();
        // The shared flag is read once per class and cached; shared roles skip exclusiveRoles
        // entirely and are tracked only in agentRoles.
        boolean shared = isShared(roleClass);

        // Check exclusivity constraint
        if (!shared) {
            // putIfAbsent makes claim and check one atomic step, so two agents racing for the same
            // exclusive role cannot both win; the loser sees the winner as previousOwner.
            Agent previousOwner = exclusiveRoles.putIfAbsent(roleClass, agent);
            // Ownership is compared by id, not reference, so a different Agent object with the
            // same id re-assigning its own role is accepted rather than rejected.
            if (previousOwner != null && !previousOwner.id().equals(agent.id())) {
                logger.warn("Exclusive role {} is already assigned to agent {}",
                        roleClass.getSimpleName(), previousOwner.id());
                throw new RoleAssignmentException(
                        "Role " + roleClass.getSimpleName() +
                        " is exclusive (shared=false) and is already assigned to agent " +
                        previousOwner.id());
            }
            logger.info("Assigned exclusive role {} to agent {}",
                    roleClass.getSimpleName(), agent.id());
        }

        // Register role assignment
        agentRoles.computeIfAbsent(agent.id(), k -> ConcurrentHashMap.newKeySet())
                .add(roleClass);

        logger.debug("Role {} assigned to agent {} (shared={})",
                roleClass.getSimpleName(), agent.id(), shared);
    }

    /**
     * Releases a role from an agent.
     * <p>
     * For exclusive roles, this releases the exclusivity constraint,
     * allowing another agent to claim the role.
     * </p>
     *
     * @param agent the agent to release the role from
     * @param role  the role instance to release
     */
    public void releaseRole(Agent agent, Role role) {
        if (agent == null || role == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        Class<? extends Role> roleClass = (Class<? extends Role>) role.getClass();

        // Remove exclusive ownership
        exclusiveRoles.remove(roleClass, agent);

        // Remove from agent's role set
        Set<Class<? extends Role>> roles = agentRoles.get(agent.id());
        if (roles != null) {
            roles.remove(roleClass);
            // Empty sets are dropped so agentRoles holds only agents with at least one role; a
            // concurrent assign between the check and remove can lose its entry.
            if (roles.isEmpty()) {
                agentRoles.remove(agent.id());
            }
        }

        logger.debug("Role {} released from agent {}", roleClass.getSimpleName(), agent.id());
    }

    /**
     * Releases all roles assigned to an agent.
     *
     * @param agent the agent whose roles should be released
     */
    public void releaseAllRoles(Agent agent) {
        if (agent == null) {
            return;
        }

        // Removing the whole set first means later lookups see no roles even while exclusive
        // ownerships are still being released below.
        Set<Class<? extends Role>> roles = agentRoles.remove(agent.id());
        if (roles != null) {
            for (Class<? extends Role> roleClass : roles) {
                // Conditional remove frees only entries this agent owns; shared classes in the set
                // are simply absent from exclusiveRoles.
                exclusiveRoles.remove(roleClass, agent);
            }
            logger.info("Released {} roles from agent {}", roles.size(), agent.id());
        }
    }

    /**
     * Gets the agent that owns an exclusive role.
     *
     * @param roleClass the role class to look up
     * @return Optional containing the owner agent, or empty if role is shared or unassigned
     */
    public Optional<Agent> getOwner(Class<? extends Role> roleClass) {
        // Always empty for shared role classes, since they are never put into exclusiveRoles.
        return Optional.ofNullable(exclusiveRoles.get(roleClass));
    }

    /**
     * Checks if a role class is shared (can be assigned to multiple agents).
     *
     * @param roleClass the role class to check
     * @return true if the role is shared, false if exclusive
     */
    public boolean isShared(Class<? extends Role> roleClass) {
        // computeIfAbsent reads the annotation once per class; clear() drops the cache so
        // annotation changes are only seen after it.
        return sharedCache.computeIfAbsent(roleClass, this::extractSharedFromAnnotation);
    }

    /**
     * Extracts the 'shared' flag from @RoleSpec annotation.
     *
     * @param roleClass the role class to examine
     * @return true if shared=true (default), false if shared=false
     */
    private boolean extractSharedFromAnnotation(Class<? extends Role> roleClass) {
        RoleSpec metadata = roleClass.getAnnotation(RoleSpec.class);
        if (metadata == null) {
            // No annotation means shared = true (default)
            return true;
        }
        return metadata.shared();
    }

    /**
     * Checks if an agent has been assigned a specific role.
     *
     * @param agent     the agent to check
     * @param roleClass the role class to check for
     * @return true if the agent has the role assigned
     */
    public boolean hasRole(Agent agent, Class<? extends Role> roleClass) {
        if (agent == null || roleClass == null) {
            return false;
        }

        Set<Class<? extends Role>> roles = agentRoles.get(agent.id());
        return roles != null && roles.contains(roleClass);
    }

    /**
     * Gets all roles assigned to an agent.
     *
     * @param agent the agent to query
     * @return Immutable set of role classes assigned to the agent
     */
    public Set<Class<? extends Role>> getRoles(Agent agent) {
        if (agent == null) {
            return Collections.emptySet();
        }

        Set<Class<? extends Role>> roles = agentRoles.get(agent.id());
        // Returns a snapshot copy, so callers cannot modify the registry and later assignments do
        // not show up in it.
        return roles != null ? Set.copyOf(roles) : Collections.emptySet();
    }

    /**
     * Clears all role assignments.
     */
    public void clear() {
        // Clears all three maps at once, including live exclusive ownerships; intended for
        // resetting shared singleton state, for example between tests.
        logger.warn("Clearing all role registrations");
        exclusiveRoles.clear();
        agentRoles.clear();
        sharedCache.clear();
    }
}
