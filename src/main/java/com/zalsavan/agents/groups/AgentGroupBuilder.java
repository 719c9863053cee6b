package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fluent builder for {@link AgentGroup}.
 *
 * <h2>Example</h2>
 * <pre>{@code
 * AgentGroup group = AgentGroup.builder()
 *     .name("research-team")
 *     .description("Cross-functional research team")
 *     .policy(GroupPolicy.COOPERATIVE)
 *     .member(agent1)
 *     .member(agent2)
 *     .autoStart(true)
 *     .build();
 * }</pre>
 *
 * @see AgentGroup#builder()
 */
public final class AgentGroupBuilder {

    /**
     * A random ID is the default, so two builders never share an ID unless one is set on purpose.
     */
    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private GroupPolicy policy = GroupPolicy.DEFAULT;
    private final List<Agent> initialMembers = new ArrayList<>();
    private boolean autoStart = false;

    AgentGroupBuilder() {}

    /** Set a custom group ID. */
    public AgentGroupBuilder id(String id) {
        this.id = id;
        return this;
    }

    /** Set the group name; defaults to one derived from the ID. */
    public AgentGroupBuilder name(String name) {
        this.name = name;
        return this;
    }

    /** Set the group description. */
    public AgentGroupBuilder description(String description) {
        this.description = description;
        return this;
    }

    /** Set the coordination policy. */
    public AgentGroupBuilder policy(GroupPolicy policy) {
        this.policy = policy;
        return this;
    }

    /** Add an initial member. */
    public AgentGroupBuilder member(Agent agent) {
        initialMembers.add(agent);
        return this;
    }

    /** Add multiple initial members. */
    public AgentGroupBuilder members(List<Agent> agents) {
        initialMembers.addAll(agents);
        return this;
    }

    /** Auto-start the group if it meets minimum member requirements. */
    public AgentGroupBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    /**
     * Build the group.
     *
     * @return a configured AgentGroup instance
     * @throws IllegalStateException if no runtime provider is available
     */
    public AgentGroup build() {
        if (name == null || name.isBlank()) {
            // The fallback name takes up to the first 8 characters of the ID. A short custom ID
            // such as "ab" gives "Group-ab".
            name = "Group-" + id.substring(0, Math.min(8, id.length()));
        }

        // Throws IllegalStateException if no factory is on the classpath.
        var factory = AgentGroupFactory.discover();
        AgentGroup group = factory.create(id, name, description, policy);

        // Members are added before any start, so the start can see them.
        for (Agent agent : initialMembers) {
            group.addMember(agent);
        }

        // The minimum-member check counts initialMembers, including any duplicates. It does not
        // ask the group how many members it actually accepted.
        if (autoStart && policy.hasMinimumMembers(initialMembers.size())) {
            group.start();
        }

        return group;
    }
}
