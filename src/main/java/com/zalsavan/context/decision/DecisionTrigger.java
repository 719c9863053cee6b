package com.zalsavan.context.decision;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * What triggered this decision.
 *
 * <p>Captures the "why now?" - the event, request, or condition that initiated
 * the AI's decision-making process. Includes:
 * <ul>
 *   <li>Type of trigger (user request, system event, scheduled task, etc.)</li>
 *   <li>Description of what happened</li>
 *   <li>Source information</li>
 *   <li>Relevant context at trigger time</li>
 * </ul>
 */
public record DecisionTrigger(
    TriggerType type,
    String description,
    String source,
    Instant timestamp,
    Map<String, Object> context
) {
    /**
     * Type and description are required; a null timestamp means construction time and the context
     * map is copied, so Map.copyOf throws on a null key or value inside it.
     */
    public DecisionTrigger {
        Objects.requireNonNull(type, "Trigger type cannot be null");
        Objects.requireNonNull(description, "Description cannot be null");
        timestamp = timestamp != null ? timestamp : Instant.now();
        context = context != null ? Map.copyOf(context) : Map.of();
    }

    /**
     * Create a user request trigger.
     */
    public static DecisionTrigger userRequest(String description, String userId) {
        return new DecisionTrigger(
            TriggerType.USER_REQUEST,
            description,
            userId,
            Instant.now(),
            Map.of()
        );
    }

    /**
     * Create a system event trigger.
     */
    public static DecisionTrigger systemEvent(String eventType, Map<String, Object> context) {
        return new DecisionTrigger(
            TriggerType.SYSTEM_EVENT,
            eventType,
            "system",
            Instant.now(),
            context
        );
    }

    /**
     * Create a scheduled task trigger.
     */
    public static DecisionTrigger scheduled(String taskName) {
        return new DecisionTrigger(
            TriggerType.SCHEDULED,
            taskName,
            "scheduler",
            Instant.now(),
            Map.of()
        );
    }

    /**
     * Create an agent-initiated trigger.
     */
    public static DecisionTrigger agentRequest(String description, String agentId) {
        return new DecisionTrigger(
            TriggerType.AGENT_REQUEST,
            description,
            agentId,
            Instant.now(),
            Map.of()
        );
    }

    /**
     * Create a goal activation trigger.
     */
    public static DecisionTrigger goalActivation(String goalDescription) {
        return new DecisionTrigger(
            TriggerType.GOAL_ACTIVATION,
            goalDescription,
            "bdi-engine",
            Instant.now(),
            Map.of()
        );
    }

    /**
     * Create a belief change trigger.
     */
    public static DecisionTrigger beliefChange(String beliefDescription, String changeType) {
        // Map.of throws on a null changeType, so that argument is effectively required.
        return new DecisionTrigger(
            TriggerType.BELIEF_CHANGE,
            beliefDescription,
            "belief-revision",
            Instant.now(),
            Map.of("changeType", changeType)
        );
    }

    /**
     * Create a manual/administrative trigger.
     */
    public static DecisionTrigger manual(String description) {
        return new DecisionTrigger(
            TriggerType.MANUAL,
            description,
            "manual",
            Instant.now(),
            Map.of()
        );
    }

    /**
     * Check if this trigger was initiated by a user.
     */
    public boolean isUserInitiated() {
        return type == TriggerType.USER_REQUEST;
    }

    /**
     * Check if this trigger was system-initiated.
     */
    public boolean isSystemInitiated() {
        // Scheduled triggers count as system-initiated; agent, goal, belief, API, error and manual
        // triggers are neither user- nor system-initiated.
        return type == TriggerType.SYSTEM_EVENT || type == TriggerType.SCHEDULED;
    }

    /**
     * Types of decision triggers.
     */
    public enum TriggerType {
        /** User made a request or asked a question */
        USER_REQUEST,

        /** System event occurred (error, alert, etc.) */
        SYSTEM_EVENT,

        /** Scheduled task or cron job */
        SCHEDULED,

        /** Agent decided to act */
        AGENT_REQUEST,

        /** BDI goal became active */
        GOAL_ACTIVATION,

        /** Belief was added, removed, or changed */
        BELIEF_CHANGE,

        /** External API or webhook */
        API_CALL,

        /** Error or exception occurred */
        ERROR_HANDLING,

        /** Manual intervention or testing */
        MANUAL
    }
}
