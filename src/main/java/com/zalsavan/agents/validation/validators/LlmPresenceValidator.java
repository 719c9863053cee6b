package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AGENT-V002 (warning): the agent has no LLM client configured at agent
 * level. If every action is LOCAL or WEB_SERVICE, no LLM provider is
 * needed and the warning can be relaxed.
 */
public final class LlmPresenceValidator implements Validator {

    @Override
    public String id() {
        return "llm-presence";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        // The warning fires only on an absent agent-level client. Roles are never inspected, so
        // even an agent with only LOCAL or WEB_SERVICE actions gets it unless relaxed.
        if (ctx.llmClient().isEmpty()) {
            List<ValidationIssue> issues = new ArrayList<>();
            issues.add(ValidationIssue.warning(
                            "AGENT-V002",
                            "No LLM configured at agent level.")
                    .location(Location.agentWide())
                    .fix("Call AgentBuilder.llm(LLMClient) — or confirm the agent only uses "
                            + "LOCAL / WEB_SERVICE actions and silence with "
                            + ".relaxValidation(\"AGENT-V002\").")
                    .context(Map.of("roleCount", ctx.roles().size()))
                    .build());
            return issues;
        }
        return List.of();
    }
}
