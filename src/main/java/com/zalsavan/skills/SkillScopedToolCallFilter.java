/*
 * Limits tool calls to the union of allowed tools declared by the skills currently active in a
 * SkillManager. evaluate rebuilds that union on each call and lets every tool through when no
 * active skill declares any. It accepts names case-insensitively, and otherwise returns a guide
 * action naming the restricting skills; isAllowed just reports whether that action proceeds. The
 * filter keeps only the manager reference, so its results follow activations and deactivations at
 * once.
 */
package com.zalsavan.skills;

import com.zalsavan.agents.execution.ToolCallAction;
import com.zalsavan.agents.execution.ToolCallFilter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SkillScopedToolCallFilter implements ToolCallFilter {

    private final SkillManager manager;

    public SkillScopedToolCallFilter(SkillManager manager) {
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    @Override
    public boolean isAllowed(String toolName, Map<String, Object> arguments) {
        return evaluate(toolName, arguments).shouldProceed();
    }

    @Override
    public ToolCallAction evaluate(String toolName, Map<String, Object> arguments) {
        Set<String> whitelist = unionAllowedTools();
        // An empty union means no active skill restricts tools, which includes the case where no
        // skill is active at all.
        if (whitelist.isEmpty()) {
            return ToolCallAction.allow();
        }
        if (whitelist.contains(toolName.toLowerCase(java.util.Locale.ROOT))) {
            return ToolCallAction.allow();
        }
        StringBuilder names = new StringBuilder();
        int restrictingSkills = 0;
        // Only skills with a non-empty allowed-tools list are named; for example two such skills
        // give the plural phrase 'skills (a, b)'.
        for (ActiveSkill activeSkill : manager.activeSkills()) {
            if (!activeSkill.skill().allowedTools().isEmpty()) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(activeSkill.name());
                restrictingSkills++;
            }
        }
        return ToolCallAction.guide(
                "Tool '" + toolName
                        + "' is not in the allowed-tools list of the currently active skill"
                        + (restrictingSkills > 1 ? "s" : "")
                        + " (" + names + "). "
                        + "Pick a tool from the active skill's allowed-tools, or invoke a "
                        + "different skill that grants access to '" + toolName + "'.");
    }

    public Set<String> unionAllowedTools() {
        Set<String> union = new HashSet<>();
        for (ActiveSkill activeSkill : manager.activeSkills()) {
            for (String tool : activeSkill.skill().allowedTools()) {
                union.add(tool.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return union;
    }
}
