package com.zalsavan.prompt;

import com.zalsavan.communication.CommunicationEnforcer;
import com.zalsavan.enums.ActionType;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.prompt.format.PromptFormat;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor;
import com.zalsavan.utils.Validators;

import java.util.List;
import java.util.Map;

/**
 * Builder for generating role-specific system prompts with communication constraints.
 */
public class RolePromptBuilder {

    /**
     * Sits between sections; the final trim() drops the trailing one when a later section is
     * empty.
     */
    private static final String SECTION_SEPARATOR = "\n---\n\n";
    private static final CommunicationEnforcer communicationEnforcer = new CommunicationEnforcer();

    /**
     * Builds a complete system prompt for a role from these sections:
     * 1. ROLE DEFINITION: Identity, followed by communication constraints (if any)
     * 2. CURRENT STATE: Role's current state values (if any)
     * 3. AVAILABLE ACTIONS: Actions the role can perform (if any)
     *
     * @param role The role to build the prompt for.
     * @return The generated system prompt string.
     */
    public static String buildRolePrompt(Role role) {
        // Checked up front so a null role fails with this message before getIdentity() is called.
        Validators.requireNonNull(role, "Role cannot be null");

        StringBuilder prompt = new StringBuilder();

        // Section 1: ROLE DEFINITION (Identity + Constraints + Communication)
        prompt.append(role.getIdentity().generatePromptSection());
        // The identity section is always emitted and always followed by a separator, even when
        // every later section is empty.
        prompt.append(SECTION_SEPARATOR);

        // Add communication constraints section
        String communicationSection = communicationEnforcer.buildConstraintsPrompt(role);
        // An empty constraints string adds neither text nor separator, so no two separators end up
        // back to back.
        if (!communicationSection.isEmpty()) {
            prompt.append(communicationSection);
            prompt.append(SECTION_SEPARATOR);
        }

        // Section 2: CURRENT STATE
        String stateSection = generateStateSection(role);
        if (!stateSection.isEmpty()) {
            prompt.append(stateSection);
            prompt.append(SECTION_SEPARATOR);
        }

        // Section 3: AVAILABLE ACTIONS
        String actionsSection = buildActionsSection(role.getActions());
        // The actions section is the last one, so no separator follows it.
        if (!actionsSection.isEmpty()) {
            prompt.append(actionsSection);
        }

        // The trailing separator left when the state or actions sections are skipped is dropped,
        // then trim() removes the whitespace.
        return prompt.toString().replaceFirst(SECTION_SEPARATOR + "$", "").trim();
    }

    /**
     * Generates the "Current State" section from a role's state values.
     * Each line is either the resolved template or "- **name**: `value`" with
     * optional description and constraints.
     *
     * @param role The role instance.
     * @return The state section string, or empty string if no state.
     */
    private static String generateStateSection(Role role) {
        var stateValues = RoleSpecExtractor.extractStateValues(role);
        if (stateValues.isEmpty()) {
            return "";
        }

        // Field metadata is matched to state values by position, so both lists must come out of
        // the extractor in the same order.
        var stateInfos = RoleSpecExtractor.extractStateFromFields(role.getClass());
        var templates = PromptTemplateLoader.loadTemplates(role.getClass());

        StringBuilder section = new StringBuilder();
        section.append("## Current State\n\n");

        for (int i = 0; i < stateValues.size(); i++) {
            var sv = stateValues.get(i);
            // State values beyond the metadata list get the plain name/value line without
            // description or constraints.
            if (i < stateInfos.size()) {
                var info = stateInfos.get(i);
                String resolved = PromptTemplateLoader.resolve(
                        templates, info.template(), sv.name(), sv.valueAsString(), info.description());
                // A null result means no template scheme matched, not an error; the fallback line
                // is used instead.
                if (resolved != null) {
                    // Template scheme resolved — use the resolved template
                    section.append("- ").append(resolved);
                } else {
                    // No scheme match — use fallback with constraints
                    section.append("- **").append(sv.name()).append("**: `")
                           .append(sv.valueAsString()).append("`");
                    if (!info.description().isEmpty()) {
                        section.append(" — ").append(info.description());
                    }
                    // invariants() may be null or empty; both cases leave out the constraints
                    // suffix.
                    if (info.invariants() != null && info.invariants().length > 0) {
                        section.append(" [constraints: ")
                               .append(String.join(", ", info.invariants())).append("]");
                    }
                }
            } else {
                section.append("- **").append(sv.name()).append("**: `")
                       .append(sv.valueAsString()).append("`");
            }
            section.append("\n");
        }

        return section.toString();
    }

    /**
     * Builds the available actions section of the prompt.
     * 
     * @param actions List of action metadata
     * @return The actions section string
     */
    private static String buildActionsSection(List<ActionMetadata> actions) {
        // A null or empty list yields an empty string, which buildRolePrompt skips entirely.
        if (Validators.isNullOrEmpty(actions)) {
            return "";
        }

        // Check if role has LLM actions - add anti-hallucination warning
        boolean hasLLMRoleActions = actions.stream()
            .anyMatch(candidate -> candidate.getType() == ActionType.LLM);

        StringBuilder section = new StringBuilder();
        section.append("## Available Actions\n\n");

        // Add explicit boundaries if role has LLM actions
        if (hasLLMRoleActions) {
            // The warning is added once per section when any action is LLM-typed, not once per
            // action.
            section.append("IMPORTANT: You can ONLY perform the actions listed below. ");
            section.append("If the user asks for something not covered by these actions, ");
            section.append("politely decline and explain what you CAN do instead.\n\n");
        }

        section.append("You have access to the following actions:\n\n");

        for (ActionMetadata action : actions) {
            section.append("- ").append(action.getName());

            // Add parameters with simple type names
            section.append("(");
            List<ParamSpec> params = action.getParameters();
            // Parameters are comma-joined, e.g. "find(q: String, limit: int (optional)): List".
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) {
                    section.append(", ");
                }
                ParamSpec param = params.get(i);
                section.append(param.getName()).append(": ").append(param.getSimpleTypeName());

                if (param.isOptional()) {
                    section.append(" (optional)");
                }
            }
            section.append("): ").append(action.getSimpleReturnTypeName());

            // Add description if available
            if (action.hasDescription()) {
                section.append("\n  ").append(action.getDescription());
            }

            // Add type-specific information
            switch (action.getType()) {
                case LLM -> section.append("\n  [LLM-based action]");
                case MCP_TOOL -> section.append("\n  [MCP tool]");
                case WEB_SERVICE -> section.append("\n  [Web Service: ").append(action.getEndpoint()).append("]");
                case LOCAL -> section.append("\n  [Direct code execution]");
                // Other action types get no type tag.
                default -> { }
            }

            // Rule constraints + worked examples
            PromptFormat.renderConstraints(
                    section, action.getMustAlways(), action.getMustNever(), "  ");
            PromptFormat.renderExamples(
                    section, action.getExamples(), "  ");

            // Two newlines end each action, leaving a blank line before the next bullet.
            section.append("\n\n");
        }

        return section.toString();
    }

    /**
     * Builds a minimal system prompt for a role without actions.
     * 
     * @param identity The role identity
     * @return The minimal system prompt
     */
    public static String buildMinimalRolePrompt(RoleIdentity identity) {
        StringBuilder prompt = new StringBuilder();
        // Only the identity section; no constraints, state or actions, and no null check on
        // identity.
        prompt.append(identity.generatePromptSection());
        return prompt.toString().trim();
    }
}
