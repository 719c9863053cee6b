/*
 * Emits one agent-wide warning, AGENT-V006, only when the context reports a confirmation-required
 * tool and no tool call filter; every other combination yields an empty list. Both flags come
 * precomputed from ValidationContext, so no tool is inspected here and the issue names no
 * particular tool.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validator: {@code tool-approval}.
 *
 * <p>Warns when an agent has at least one tool annotated with
 * {@code @Tool(requiresConfirmation = true)} but no
 * {@code toolCallFilter} has been wired into the agent.
 *
 * <p>All flagged tools are collapsed into a single issue.
 */
public final class ToolApprovalValidator implements Validator {

    @Override
    public String id() {
        return "tool-approval";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        // This check comes first because, without such a tool, the filter setting does not matter;
        // an agent with no filter and no flagged tool passes.
        if (!ctx.hasConfirmationRequiredTool()) {
            return List.of();
        }
        if (ctx.toolCallFilterSet()) {
            return List.of();
        }
        // The context map stores the two flags as constants because reaching this line already
        // proves their values: true and false.
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("hasConfirmationRequiredTool", true);
        context.put("toolCallFilterSet", false);
        ValidationIssue issue =
                ValidationIssue.warning("AGENT-V006",
                                "At least one registered tool declares "
                                        + "@Tool(requiresConfirmation = true) but no ToolCallFilter "
                                        + "is configured. The runtime will execute the call "
                                        + "unattended, defeating the tool's documented safety "
                                        + "contract.")
                        .location(Location.agentWide())
                        .fix("Wire an approval filter via AgentBuilder.toolCallFilter(filter), "
                                + "set requiresConfirmation = false on the @Tool annotation if the "
                                + "gate is not actually needed, or suppress with "
                                + ".relaxValidation(\"AGENT-V006\") in trusted environments.")
                        .context(context)
                        .build();
        // The single issue goes into a one-element immutable list to fit the Validator contract of
        // returning every issue found.
        return List.of(issue);
    }
}
