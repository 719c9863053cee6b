package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.TaskMessageType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * An agent group — a named collection of agents sharing a common context and coordination policy.
 *
 * <p><b>Analogy:</b> If an {@link com.zalsavan.agents.Agent} is a person, a group is a team.
 * Teams have leads, meeting notifications, chat channels, and shared standards.</p>
 *
 * <h2>Example</h2>
 * <pre>{@code
 * AgentGroup group = registry.getOrCreate("research-team");
 * group.setPolicy(GroupPolicy.COOPERATIVE);
 * group.addMember(researchAgent);
 * group.start();  // From DRAFT to ACTIVE
 *
 * // Broadcast and scatter-gather
 * group.broadcast("Begin analysis of topic X");
 * Map<String, String> results = group.scatter("Summarize your findings");
 *
 * // Event bus
 * group.getEventBus().subscribe(event -> logger.info("Event: {}", event.type()));
 * group.getEventBus().publish(GroupEvent.message(groupId, agentId, "Hello team"));
 *
 * // Leader election
 * group.electLeader().ifPresent(leader ->
 *     group.assignTask(new GroupTask("t1", "Analyze", "Details", leader.getId())));
 * }</pre>
 *
 * @see AgentGroupFactory
 */
public interface AgentGroup {

    // --- Identity ---

    /** Group identifier. */
    String getId();

    /** Human-readable group name. */
    String getName();

    /** Optional description. */
    Optional<String> getDescription();

    /** The coordination policy governing this group. */
    GroupPolicy getPolicy();

    /** Update the coordination policy. */
    void setPolicy(GroupPolicy policy);

    // --- Membership ---

    /** Views of all current members. */
    List<Agent> getMembers();

    /** Number of current members. */
    default int getMemberCount() {
        // Builds the full member list just to count it. Implementations may override this with a
        // cheaper count.
        return getMembers().size();
    }

    /** Add an agent to the group. Returns true if newly added (idempotent). */
    boolean addMember(Agent agent);

    /** Remove an agent by ID. Returns true if removed. */
    boolean removeMember(String agentId);

    /** Check if an agent is a member. */
    boolean hasMember(String agentId);

    /** Get a member by agent ID. */
    Optional<Agent> getMember(String agentId);

    /** Find members matching a predicate. */
    List<Agent> findMembers(Predicate<Agent> predicate);

    // --- Lifecycle ---

    /** Current lifecycle state. */
    GroupLifecycle getLifecycle();

    /** Start the group (DRAFT → ACTIVE). No-op if already active. */
    void start();

    /** Stop the group (DRAFT|ACTIVE → STOPPING → STOPPED). */
    void stop();

    /** Stop immediately without draining (→ STOPPED). */
    void stopNow();

    /** Dissolve the group (STOPPED → DISSOLVED). */
    void dissolve();

    /** True if the group is actively processing messages. */
    default boolean isActive() {
        return getLifecycle() == GroupLifecycle.ACTIVE;
    }

    /** True if the group has been dissolved and cannot be restarted. */
    default boolean isDissolved() {
        return getLifecycle() == GroupLifecycle.DISSOLVED;
    }

    // --- Event Bus ---

    /** Get the group's event bus for subscribing and publishing events. */
    GroupEventBus getEventBus();

    // --- Communication ---

    /** Broadcast a message to all members. */
    void broadcast(AgentMessage message);

    /** Broadcast raw text to all members. */
    default void broadcast(String content) {
        // The "*" recipient and a "text" map are the form that raw text takes. A null content
        // throws, because Map.of does not accept nulls.
        broadcast(AgentMessage.create(getId(), "*", TaskMessageType.REQUEST,
                Map.of("text", content)));
    }

    /** Scatter a prompt to all members and gather results (blocking, default timeout). */
    Map<String, String> scatter(String prompt);

    /** Scatter with custom timeout. */
    Map<String, String> scatter(String prompt, Duration timeout);

    /** Scatter a prompt asynchronously. Completes when all members respond or timeout. */
    CompletableFuture<Map<String, String>> scatterAsync(String prompt);

    // --- Coordination ---

    /** Access the membership manager for join/leave operations. */
    MembershipManager getMembershipManager();

    /** Elect the group leader using the configured strategy. */
    Optional<Agent> electLeader();

    /** Elect a leader using a specific strategy. */
    Optional<Agent> electLeader(LeaderElectionStrategy strategy);

    /** Get the current leader (may be empty). */
    Optional<Agent> getLeader();

    /** Assign a task to an appropriate member based on the current policy. */
    Optional<Agent> assignTask(GroupTask task);

    // --- Observability ---

    /** Get real-time metrics for this group. */
    GroupMetrics getMetrics();

    // --- Listeners ---

    /** Register a lifecycle state change listener. */
    void addLifecycleListener(GroupLifecycleListener listener);

    /** Remove a lifecycle listener. */
    void removeLifecycleListener(GroupLifecycleListener listener);

    /** Register a membership change listener. */
    void addMembershipListener(MembershipListener listener);

    /** Remove a membership listener. */
    void removeMembershipListener(MembershipListener listener);

    // --- Builder ---

    /**
     * Fluent builder for creating groups.
     *
     * <h2>Example</h2>
     * <pre>{@code
     * AgentGroup group = AgentGroup.builder()
     *     .name("research-team")
     *     .policy(GroupPolicy.HIERARCHICAL)
     *     .member(agent1)
     *     .member(agent2)
     *     .build();
     * }</pre>
     */
    static AgentGroupBuilder builder() {
        // Makes a new builder every time. The group is only created when build() is called.
        return new AgentGroupBuilder();
    }
}
