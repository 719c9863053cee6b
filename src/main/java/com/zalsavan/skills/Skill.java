package com.zalsavan.skills;

import java.util.List;
import java.util.Objects;

/**
 * A named block of instructions that can be activated into an agent's prompt.
 *
 * @param name          unique name, matched case-insensitively; also the {@code /name} command
 * @param description   one-line summary used to pick the skill for a message
 * @param body          instructions; may hold {@link SkillSubstitution} placeholders
 * @param allowedTools  tools the skill restricts calls to while active; empty means no restriction
 * @param userInvocable whether a user may activate the skill with a slash command
 */
public record Skill(String name, String description, String body, List<String> allowedTools,
                    boolean userInvocable) {

    public Skill {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(body, "body");
        // A null description becomes empty, so resolvers and prompt rendering never see null.
        description = description == null ? "" : description;
        // Null means no restriction, the same as empty. The copy rejects null tool names and keeps
        // later edits to the caller's list out.
        allowedTools = allowedTools == null ? List.of() : List.copyOf(allowedTools);
    }
}
