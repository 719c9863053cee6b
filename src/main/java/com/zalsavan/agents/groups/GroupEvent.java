package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable envelope for group events — the unit of communication on the {@link GroupEventBus}.
 *
 * <p>Carries an event type, source agent, target (or null for broadcast), payload,
 * and metadata. Supports targeted messages to specific agents and broadcast to all members.</p>
 *
 * @param id          unique event identifier
 * @param type        event category
 * @param groupId     the group this event belongs to
 * @param sourceAgentId the agent that published the event (null for system events)
 * @param targetAgentId target agent for directed messages (null for broadcast)
 * @param payload     the event data
 * @param metadata    additional key-value attributes
 * @param timestamp   when the event was created
 */
public record GroupEvent(
    String id,
    Type type,
    String groupId,
    String sourceAgentId,
    String targetAgentId,
    Object payload,
    Map<String, Object> metadata,
    Instant timestamp
) {

    /**
     * Category of group event.
     */
    public enum Type {
        /** A new agent joined the group. */
        MEMBER_JOINED,
        /** An agent left the group. */
        MEMBER_LEFT,
        /** An agent was marked failed. */
        MEMBER_FAILED,
        /** A new leader was elected. */
        LEADER_ELECTED,
        /** The current leader resigned. */
        LEADER_RESIGNED,
        /** A task was assigned. */
        TASK_ASSIGNED,
        /** A task completed successfully. */
        TASK_COMPLETED,
        /** A task failed. */
        TASK_FAILED,
        /** A general message (broadcast or targeted). */
        MESSAGE,
        /** A query/request expecting a response. */
        QUERY,
        /** A response to a query. */
        RESPONSE,
        /** Group lifecycle state changed. */
        LIFECYCLE_CHANGED,
        /** Group policy changed. */
        POLICY_CHANGED,
        /** Custom event type. */
        CUSTOM
    }

    /** Compact constructor with validation. */
    public GroupEvent {
        Objects.requireNonNull(id, "id required");
        Objects.requireNonNull(type, "type required");
        Objects.requireNonNull(groupId, "groupId required");
        // Missing timestamps and metadata get defaults. Only id, type and groupId are required.
        if (timestamp == null) timestamp = Instant.now();
        if (metadata == null) metadata = Map.of();
    }

    /** True if this is a targeted message to a specific agent. */
    public boolean isTargeted() {
        // Targeted and broadcast are exact opposites: a null target always means broadcast.
        return targetAgentId != null;
    }

    /** True if this is a broadcast to all members. */
    public boolean isBroadcast() {
        return targetAgentId == null;
    }

    // --- Payload accessors ---

    /** Get the payload as the specified type, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getPayloadAs(Class<T> clazz) {
        // Returns null both when the payload is missing and when it has the wrong type.
        if (payload != null && clazz.isInstance(payload)) {
            return (T) payload;
        }
        return null;
    }

    // --- Factory methods ---

    public static GroupEvent memberJoined(String groupId, Agent agent) {
        return new GroupEvent(
            UUID.randomUUID().toString(), Type.MEMBER_JOINED, groupId,
            agent.getId(), null, agent,
            Map.of("agentName", agent.name()),
            Instant.now()
        );
    }

    public static GroupEvent memberLeft(String groupId, String agentId, String reason) {
        // The leaving agent goes in the source slot and the reason is the payload. A null reason
        // becomes a null payload.
        return new GroupEvent(
            UUID.randomUUID().toString(), Type.MEMBER_LEFT, groupId,
            agentId, null, reason,
            Map.of(),
            Instant.now()
        );
    }

    public static GroupEvent leaderElected(String groupId, Agent leader) {
        return new GroupEvent(
            UUID.randomUUID().toString(), Type.LEADER_ELECTED, groupId,
            leader.getId(), null, leader,
            Map.of("leaderName", leader.name()),
            Instant.now()
        );
    }

    public static GroupEvent lifecycleChanged(String groupId,
                                               GroupLifecycle oldState,
                                               GroupLifecycle newState) {
        // Has no source agent, so it counts as a system event. It is sent to all members.
        return new GroupEvent(
            UUID.randomUUID().toString(), Type.LIFECYCLE_CHANGED, groupId,
            null, null, newState,
            Map.of("oldState", oldState.name(), "newState", newState.name()),
            Instant.now()
        );
    }

    public static GroupEvent message(String groupId, String sourceAgentId, String content) {
        return new GroupEvent(
            UUID.randomUUID().toString(), Type.MESSAGE, groupId,
            sourceAgentId, null, content,
            Map.of(),
            Instant.now()
        );
    }

    public static GroupEvent taskAssigned(String groupId, GroupTask task, String assigneeId) {
        // Sent only to the assignee, with no source agent. The task ID is copied into the
        // metadata, so task must not be null.
        return new GroupEvent(
            UUID.randomUUID().toString(), Type.TASK_ASSIGNED, groupId,
            null, assigneeId, task,
            Map.of("taskId", task.id()),
            Instant.now()
        );
    }

    /** Fluent builder for custom events. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id = UUID.randomUUID().toString();
        private Type type = Type.MESSAGE;
        private String groupId;
        private String sourceAgentId;
        private String targetAgentId;
        private Object payload;
        private Map<String, Object> metadata = Map.of();
        /**
         * The timestamp is set when the builder is made, not when build() is called.
         */
        private Instant timestamp = Instant.now();

        private Builder() {}

        public Builder id(String id)                 { this.id = id; return this; }
        public Builder type(Type type)               { this.type = type; return this; }
        public Builder groupId(String groupId)       { this.groupId = groupId; return this; }
        public Builder sourceAgentId(String id)      { this.sourceAgentId = id; return this; }
        public Builder targetAgentId(String id)      { this.targetAgentId = id; return this; }
        public Builder payload(Object payload)       { this.payload = payload; return this; }
        public Builder metadata(Map<String, Object> m) { this.metadata = m; return this; }
        public Builder timestamp(Instant timestamp)  { this.timestamp = timestamp; return this; }

        public GroupEvent build() {
            // The compact constructor fills in defaults for a null timestamp or metadata and
            // throws if groupId was never set.
            return new GroupEvent(id, type, groupId, sourceAgentId,
                targetAgentId, payload, metadata, timestamp);
        }
    }
}
