package com.zalsavan.events;

import java.time.Instant;
import java.util.List;

/**
 * Emitted when a skill is activated for an agent.
 *
 * @param agentId id of the agent the skill was activated for
 * @param skillName name of the activated skill
 * @param source what triggered the activation
 * @param arguments arguments the skill was invoked with
 */
public record SkillActivationEvent(
        String eventId,
        Instant timestamp,
        String agentId,
        String skillName,
        Source source,
        List<String> arguments
) implements ZalsaVanEvent {

    /** What triggered a skill activation. */
    public enum Source {
        /** Host code called the agent's invokeSkill. */
        PROGRAMMATIC,
        /** The user typed a {@code /skill} command. */
        USER_SLASH_COMMAND
    }

    /**
     * The arguments list is stored as passed, with no copy. Later changes by the caller show
     * through the event.
     */
    public static SkillActivationEvent of(String agentId, String skillName, Source source,
                                          List<String> arguments) {
        return new SkillActivationEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                agentId,
                skillName,
                source,
                arguments
        );
    }
}
