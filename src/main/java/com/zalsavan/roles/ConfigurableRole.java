package com.zalsavan.roles;

import com.zalsavan.guardrails.InputGuardrailConfig;
import com.zalsavan.guardrails.OutputGuardrailConfig;
import com.zalsavan.metadata.ActionConfig;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.resilience.ResilienceConfig;

import java.util.List;

/**
 * Concrete framework-built {@link Role} produced by
 * {@link RoleBuilder#build()}. Composes a fixed
 * {@link RoleIdentity}, an immutable list of programmatic actions, and the
 * resilience / guardrail configuration captured by the builder.
 *
 * <p>Programmatic actions are merged with reflection-discovered actions by
 * {@link Role#getSpec()}, and the role's LLM (if any) flows through
 * {@link Role#hasLLM()} / {@link Role#getLLM()} as on any
 * other role. Goal, domain, and name are all read through the inherited
 * {@link Role#identity()} surface.</p>
 */
public final class ConfigurableRole extends Role {
    private final RoleIdentity roleIdentity;
    private final List<ActionMetadata> programmaticActions;
    private final ResilienceConfig resilienceConfig;
    private final InputGuardrailConfig inputGuardrailConfig;
    private final OutputGuardrailConfig outputGuardrailConfig;

    /**
     * Fields are assigned before initialize(), because initialize() calls getIdentity(), which
     * must already return the identity.
     */
    ConfigurableRole(RoleBuilder builder) {
        this.roleIdentity = new RoleIdentity(
                builder.getName(),
                builder.getGoal(),
                builder.getDomain());
        // Action configs are turned into metadata once, here; later changes to the builder's list
        // do not affect this role.
        this.programmaticActions = builder.getActionConfigs().stream()
                .map(ActionConfig::toActionMetadata)
                .toList();
        this.resilienceConfig = builder.getResilience();
        this.inputGuardrailConfig = builder.getInputGuardrail();
        this.outputGuardrailConfig = builder.getOutputGuardrail();
        // Setting the LLM before initialize() means annotation-based LLM setup is skipped for this
        // role.
        if (builder.getLlm() != null) {
            setLLM(builder.getLlm());
        }
        initialize();
    }

    @Override
    public RoleIdentity getIdentity() {
        return roleIdentity;
    }

    @Override
    protected List<ActionMetadata> getProgrammaticActions() {
        return programmaticActions;
    }

    @Override
    public ResilienceConfig getResilienceConfig() {
        return resilienceConfig;
    }

    @Override
    public InputGuardrailConfig getInputGuardrailConfig() {
        return inputGuardrailConfig;
    }

    @Override
    public OutputGuardrailConfig getOutputGuardrailConfig() {
        return outputGuardrailConfig;
    }
}
