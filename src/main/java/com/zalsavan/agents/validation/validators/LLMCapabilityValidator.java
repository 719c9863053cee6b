package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.LLMCapability;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross-checks the agent's LLM-consuming configuration against the
 * attached {@link LLMClient}'s reported capabilities without hitting the
 * network. Emits {@link ValidationIssue}s for cases the model fundamentally
 * cannot satisfy:
 *
 * <ul>
 *   <li>{@code AGENT-V003} — the agent registers external tools or any role
 *       declares an LLM-dispatched action, but the attached model does not
 *       support function calling, so tool calls would fail at first
 *       dispatch.</li>
 *   <li>{@code AGENT-V004} — a role declares {@code @RoleSpec(requires=...)}
 *       for a capability the model does not advertise.</li>
 * </ul>
 *
 * <p>Pure-structural by design: this validator must never make a network
 * call. The companion {@code LLMHealthcheckValidator} owns reachability.
 *
 * <p>Both checks emit {@code warning}-severity issues; the fix text points
 * to {@code .relaxValidation(...)} if the
 * {@link LLMCapabilities#supportsFunctionCalling} report is wrong
 * for a customized provider.
 */
public final class LLMCapabilityValidator implements Validator {

    @Override
    public String id() {
        return "llm-capability";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        if (ctx.llmClient().isEmpty()) {
            // V002 owns this case (no LLM at all). Nothing to capability-check.
            return List.of();
        }

        LLMClient llm = ctx.llmClient().get();
        LLMCapabilities caps;
        try {
            // The client's capability report is local data. No network call happens here, which
            // keeps this validator structural.
            caps = llm.getCapabilities();
        } catch (RuntimeException probeFailure) {
            // A failing capability report counts as "no signal" rather than a hard failure.
            return List.of();
        }
        // A null report is treated like a thrown one: no signal, so no issues.
        if (caps == null) return List.of();

        List<ValidationIssue> issues = new ArrayList<>();

        // The two checks are independent. Both may fire in one pass, and V003 comes first in the
        // result.
        checkFunctionCalling(ctx, caps, issues);
        checkDeclaredCapabilities(ctx, caps, issues);

        return issues;
    }

    // ------------------------------------------------------------------
    // V003 — tool use without function-calling support
    // ------------------------------------------------------------------

    private static void checkFunctionCalling(ValidationContext ctx,
                                             LLMCapabilities caps,
                                             List<ValidationIssue> sink) {
        // Only models that report no function calling can trigger V003; a capable model skips even
        // the role scan.
        if (caps.supportsFunctionCalling()) return;

        List<String> rolesWithLLMActions = rolesWithLLMDispatcherActions(ctx.roles());
        // Either signal alone is enough. External tools with no LLM-typed actions still need
        // function calling.
        boolean needsFC = ctx.hasExternalTools() || !rolesWithLLMActions.isEmpty();
        if (!needsFC) return;

        Map<String, Object> context = new LinkedHashMap<>();
        context.put("hasExternalTools", ctx.hasExternalTools());
        context.put("rolesWithLLMActions", rolesWithLLMActions);
        context.put("modelId", safeModelId(caps));

        // The reason joins whichever sources apply with " and ". With both present it reads
        // "external tools are registered on the agent and role(s) [A, B] declare LLM-dispatched
        // actions".
        StringBuilder reason = new StringBuilder();
        if (ctx.hasExternalTools()) reason.append("external tools are registered on the agent");
        if (!rolesWithLLMActions.isEmpty()) {
            if (reason.length() > 0) reason.append(" and ");
            reason.append("role(s) ").append(rolesWithLLMActions)
                  .append(" declare LLM-dispatched actions");
        }

        // One issue at most per pass, covering every offending role, so it is agent-wide rather
        // than tied to a role.
        sink.add(ValidationIssue.warning(
                "AGENT-V003",
                "LLM model '" + safeModelId(caps) + "' does not support function calling, but "
                        + reason + ". Tool calls will fail with LLMCapabilityException at first dispatch.")
                .location(Location.agentWide())
                .fix("Switch to a tool-capable model (e.g. gpt-4o, claude-sonnet-4, llama3.1), "
                        + "remove the tool registrations, or suppress with "
                        + ".relaxValidation(\"AGENT-V003\") if the capability "
                        + "report is wrong.")
                .context(context)
                .build());
    }

    // ------------------------------------------------------------------
    // V004 — declared @RoleSpec(requires = ...) not satisfied by the model
    // ------------------------------------------------------------------

    private static void checkDeclaredCapabilities(ValidationContext ctx,
                                                  LLMCapabilities caps,
                                                  List<ValidationIssue> sink) {
        // Roles are scanned in context order. One role can yield several V004 issues, one per
        // unsupported capability.
        for (Role role : ctx.roles()) {
            if (role == null) continue;
            RoleSpec spec;
            try {
                // Reflection failures skip just this role, so the remaining roles are still
                // checked.
                spec = role.getClass().getAnnotation(RoleSpec.class);
            } catch (RuntimeException reflectionFailure) {
                continue;
            }
            if (spec == null) continue;
            LLMCapability[] required = spec.requires();
            // An empty requires array means the role makes no capability claim, so there is
            // nothing to compare.
            if (required.length == 0) continue;
            for (LLMCapability cap : required) {
                if (cap == null) continue;
                boolean supported = capabilitySupported(caps, cap);
                if (!supported) {
                    // A blank or null spec name falls back to the class simple name, so the
                    // message always names something.
                    String roleName = (spec.name() == null || spec.name().isBlank())
                            ? role.getClass().getSimpleName()
                            : spec.name();
                    Map<String, Object> context = new LinkedHashMap<>();
                    context.put("role", roleName);
                    context.put("requiredCapability", cap.name());
                    context.put("modelId", safeModelId(caps));
                    sink.add(ValidationIssue.warning(
                            "AGENT-V004",
                            "Role '" + roleName + "' declares @RoleSpec(requires = {"
                                    + cap.name() + "}) but LLM model '"
                                    + safeModelId(caps) + "' reports it as unsupported. "
                                    + "The runtime call exercising " + cap.name()
                                    + " will fail when the role first uses it.")
                            .location(Location.agentWide())
                            .fix("Either switch to a model that supports " + cap.name()
                                    + ", remove the requirement from @RoleSpec.requires "
                                    + "if the role doesn't actually need it, "
                                    + "or suppress with "
                                    + ".relaxValidation(\"AGENT-V004\") if the "
                                    + "capability report is wrong.")
                            .context(context)
                            .build());
                }
            }
        }
    }

    private static boolean capabilitySupported(LLMCapabilities caps, LLMCapability cap) {
        try {
            // Each capability is mapped to its own boolean on the report. Adding a capability to
            // the enum needs a new case here; until then the catch treats it as supported.
            return switch (cap) {
                case STREAMING -> caps.supportsStreaming();
                case STRUCTURED_OUTPUT -> caps.supportsStructuredOutput();
                case VISION -> caps.supportsVision();
            };
        } catch (RuntimeException defensive) {
            // Any failure, including an enum value the switch doesn't know,
            // counts as supported rather than emitting a false warning.
            return true;
        }
    }

    /**
     * Returns the simple class names of roles that declare at least one
     * {@link ActionMetadata} with {@code type = LLM}. Each such role needs
     * the function-calling capability.
     */
    private static List<String> rolesWithLLMDispatcherActions(List<Role> roles) {
        // The result holds at most one entry per role, because the loop breaks at the first LLM
        // action. Duplicate class names stay if two roles share a class.
        List<String> hits = new ArrayList<>();
        for (Role role : roles) {
            List<ActionMetadata> actions;
            try {
                // A role whose action listing throws or returns null counts as having no LLM
                // actions.
                actions = role.getActions();
            } catch (RuntimeException reflectionFailure) {
                continue;
            }
            if (actions == null) continue;
            for (ActionMetadata a : actions) {
                if (a != null && a.getType() == ActionType.LLM) {
                    hits.add(role.getClass().getSimpleName());
                    break;
                }
            }
        }
        return hits;
    }

    /**
     * Model id lookup never throws or returns null. "unknown" is used for both failure cases.
     */
    private static String safeModelId(LLMCapabilities caps) {
        try {
            String id = caps.getModelId();
            return id != null ? id : "unknown";
        } catch (RuntimeException e) {
            return "unknown";
        }
    }
}
