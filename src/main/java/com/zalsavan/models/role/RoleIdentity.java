package com.zalsavan.models.role;

import lombok.Data;

/**
 * Who a role is: its name, goal and domain. Opens the role's system prompt.
 */
@Data
public final class RoleIdentity {

    private final String name;
    private final String goal;
    private final String domain;

    /**
     * @param domain may be null or empty, meaning no domain
     */
    public RoleIdentity(String name, String goal, String domain) {
        this.name = name;
        this.goal = goal;
        // Exporters call isEmpty on the domain without a null check.
        this.domain = domain != null ? domain : "";
    }

    /**
     * The ROLE DEFINITION section of the role prompt, ending with a blank line.
     */
    public String generatePromptSection() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Role Definition\n\n");
        sb.append("You are acting as: ").append(name).append("\n");
        sb.append("Goal: ").append(goal).append("\n");
        if (!domain.isEmpty()) {
            sb.append("Domain: ").append(domain).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }
}
