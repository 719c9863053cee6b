package com.zalsavan.roles;

import com.zalsavan.guardrails.InputGuardrailConfig;
import com.zalsavan.guardrails.OutputGuardrailConfig;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionConfig;
import com.zalsavan.resilience.ResilienceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fluent builder for assembling a {@link Role} at runtime, without an
 * annotated role class. Covers the identity fields ({@code name},
 * {@code goal}, {@code domain}), the LLM client, the resilience policy,
 * guardrail configuration and programmatic actions.
 *
 * <p>Obtain a builder via {@link #create()}.</p>
 */
public final class RoleBuilder {

    private String name;
    private String goal;
    /**
     * Domain defaults to "general", and passing null through domain() restores that default.
     */
    private String domain = "general";
    private LLMClient llm;
    private ResilienceConfig resilience = ResilienceConfig.NONE;
    private InputGuardrailConfig inputGuardrail = null;
    private OutputGuardrailConfig outputGuardrail = null;
    private final List<ActionConfig> actions = new ArrayList<>();

    private RoleBuilder() {
    }

    public static RoleBuilder create() {
        return new RoleBuilder();
    }

    public RoleBuilder name(String name) {
        // A null name throws here; a blank name is only rejected in build().
        this.name = Objects.requireNonNull(name, "Name cannot be null");
        return this;
    }

    public RoleBuilder goal(String goal) {
        this.goal = Objects.requireNonNull(goal, "Goal cannot be null");
        return this;
    }

    public RoleBuilder domain(String domain) {
        this.domain = domain != null ? domain : "general";
        return this;
    }

    public RoleBuilder llm(LLMClient llm) {
        this.llm = llm;
        return this;
    }

    /**
     * Sets the role-level default resilience policy applied to every action
     * on this role. Mirrors
     * {@link Role#getResilienceConfig()}. A {@code null} value is replaced with
     * {@link ResilienceConfig#NONE} so callers can chain without null-
     * checking.
     */
    public RoleBuilder resilience(ResilienceConfig resilience) {
        this.resilience = resilience == null ? ResilienceConfig.NONE : resilience;
        return this;
    }

    /**
     * Sets the role-level default input guardrail config. Mirrors
     * {@link Role#getInputGuardrailConfig()} for roles built via
     * {@link #create()}. A {@code null} value (the default) means the
     * role declares no role-level input guardrails.
     */
    public RoleBuilder inputGuardrail(InputGuardrailConfig inputGuardrail) {
        this.inputGuardrail = inputGuardrail;
        return this;
    }

    /**
     * Sets the role-level default output guardrail config. Mirrors
     * {@link Role#getOutputGuardrailConfig()} for roles built via
     * {@link #create()}. A {@code null} value (the default) means
     * the role declares no role-level output guardrails.
     */
    public RoleBuilder outputGuardrail(OutputGuardrailConfig outputGuardrail) {
        this.outputGuardrail = outputGuardrail;
        return this;
    }

    public RoleBuilder addAction(ActionConfig action) {
        // Null actions are rejected when added, so the list passed to ConfigurableRole holds no
        // nulls.
        this.actions.add(Objects.requireNonNull(action, "action"));
        return this;
    }

    public RoleBuilder actions(List<ActionConfig> actions) {
        // Each element goes through addAction, so a null element throws after the earlier ones
        // have been added.
        Objects.requireNonNull(actions, "actions").forEach(this::addAction);
        return this;
    }

    /**
     * Every call builds a new role from the current builder state; the builder can be reused.
     */
    public Role build() {
        validate();
        return new ConfigurableRole(this);
    }

    private void validate() {
        // Name and goal must be non-blank; domain always has a value, so it is not checked.
        if (name == null || name.isBlank()) {
            throw new IllegalStateException("Role name is required. Use name() to set it.");
        }
        if (goal == null || goal.isBlank()) {
            throw new IllegalStateException("Role goal is required. Use goal() to set it.");
        }
    }

    String getName() {
        return name;
    }

    String getGoal() {
        return goal;
    }

    String getDomain() {
        return domain;
    }

    LLMClient getLlm() {
        return llm;
    }

    ResilienceConfig getResilience() {
        return resilience;
    }

    InputGuardrailConfig getInputGuardrail() {
        return inputGuardrail;
    }

    OutputGuardrailConfig getOutputGuardrail() {
        return outputGuardrail;
    }

    List<ActionConfig> getActionConfigs() {
        // Returns the live list, not a copy; ConfigurableRole converts it right away.
        return actions;
    }
}
