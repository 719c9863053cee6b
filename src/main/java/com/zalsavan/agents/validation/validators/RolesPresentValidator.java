/*
 * Rejects an agent configuration with no roles. validate returns one agent-wide error, AGENT-V001,
 * when the context's role list is empty, and an empty list otherwise.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;

import java.util.List;

public final class RolesPresentValidator implements Validator {

    @Override
    public String id() {
        return "roles-present";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        if (ctx.roles().isEmpty()) {
            // The issue is an error rather than a warning, so it is the build-blocking kind. Its
            // fix hint names the builder methods that add roles.
            return List.of(ValidationIssue.error("AGENT-V001", "At least one role is required.")
                    .location(Location.agentWide())
                    .fix("Use AgentBuilder.role(Role) or .roles(List<Role>) to add at least one role.")
                    .build());
        }
        return List.of();
    }
}
