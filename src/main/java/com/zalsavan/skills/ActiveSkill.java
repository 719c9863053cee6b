package com.zalsavan.skills;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of one activation of a skill, made by {@link SkillSession#activate}.
 *
 * @param skill        the activated skill
 * @param renderedBody the body after argument and variable substitution
 * @param arguments    arguments given at activation
 * @param environment  variables given at activation
 * @param activatedAt  when the skill was activated
 */
public record ActiveSkill(Skill skill, String renderedBody, List<String> arguments,
                          Map<String, String> environment, Instant activatedAt) {

    public ActiveSkill {
        // The copies keep the snapshot fixed against later edits by the caller. List.copyOf and
        // Map.copyOf also reject null collections, elements, keys and values.
        arguments = List.copyOf(arguments);
        environment = Map.copyOf(environment);
    }

    public String name() {
        return skill.name();
    }
}
