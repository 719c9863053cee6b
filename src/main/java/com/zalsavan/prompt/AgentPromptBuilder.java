/*
 * Builds an agent's system prompt as one string from its name, identity traits, communication
 * settings, tool names, plans and error-recovery scenarios. Each section comes from a private
 * static helper that returns its text, and optional sections return an empty string so the builder
 * skips both the section and its separator. The full builder takes a model family that changes
 * only the tool-usage wording, while the minimal and contextual builders use fixed subsets of
 * sections. All methods are static and share no state apart from the separator constant.
 */
package com.zalsavan.prompt;

import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.Communication;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.utils.Validators;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class for building agent system prompts from various components
 */
public class AgentPromptBuilder {
    
    /**
     * Goes between sections. It is also used as a regex in the final strip, where it matches
     * literally because it has no metacharacters.
     */
    private static final String SECTION_SEPARATOR = "\n---\n\n";
    
    /** Build a complete system prompt for the given agent configuration. */
    public static String buildSystemPrompt(String name,
                                         List<AgentIdentity> identities,
                                         Communication communication,
                                         List<Plan> plans,
                                         List<ErrorRecoveryScenario> errorRecoveryScenarios,
                                         List<String> toolActionNames) {
        // Passing OTHER selects the generic tool-usage wording.
        return buildSystemPrompt(name, identities, communication, plans,
                errorRecoveryScenarios, toolActionNames, ModelFamily.OTHER);
    }

    /** Build a system prompt shaped for a specific model family (per-family templates). */
    public static String buildSystemPrompt(String name,
                                         List<AgentIdentity> identities,
                                         Communication communication,
                                         List<Plan> plans,
                                         List<ErrorRecoveryScenario> errorRecoveryScenarios,
                                         List<String> toolActionNames,
                                         ModelFamily family) {
        // A null family is mapped to OTHER here because the switch in the tool-usage helper would
        // throw on null.
        ModelFamily effective = (family != null) ? family : ModelFamily.OTHER;
        StringBuilder prompt = new StringBuilder();

        prompt.append(generateIdentitySection(name, identities));
        prompt.append(SECTION_SEPARATOR);

        // Communication is dereferenced directly, so callers must pass a non-null instance.
        prompt.append(communication.generatePromptSection());
        prompt.append(SECTION_SEPARATOR);

        String toolUsageSection = generateToolUsageSection(toolActionNames, effective);
        // An empty result means fewer than two tool names were given, so no section and no
        // separator are added.
        if (!toolUsageSection.isEmpty()) {
            prompt.append(toolUsageSection);
            prompt.append(SECTION_SEPARATOR);
        }

        String plansSection = generatePlansSection(plans);
        if (!plansSection.isEmpty()) {
            prompt.append(plansSection);
            prompt.append(SECTION_SEPARATOR);
        }

        // No separator follows this section because it is always the last one.
        String errorRecoverySection = generateErrorRecoverySection(errorRecoveryScenarios);
        if (!errorRecoverySection.isEmpty()) {
            prompt.append(errorRecoverySection);
        }

        // When the error-recovery section is empty, the prompt ends with the separator left by the
        // previous section. For example, with plans but no scenarios the text ends "...\n---\n\n",
        // and the anchored replace removes that before the trim.
        return prompt.toString().replaceFirst(SECTION_SEPARATOR + "$", "").trim();
    }
    
    /** Build a minimal prompt (just identity). */
    public static String buildMinimalPrompt(String name, List<AgentIdentity> identities) {
        // The trim drops the identity section's trailing blank line.
        return generateIdentitySection(name, identities).trim();
    }
    
    /** Build a prompt for contextual use (identity + communication). */
    public static String buildContextualPrompt(String name, 
                                             List<AgentIdentity> identities, 
                                             Communication communication) {
        StringBuilder prompt = new StringBuilder();
        
        prompt.append(generateIdentitySection(name, identities));
        prompt.append(SECTION_SEPARATOR);
        prompt.append(communication.generatePromptSection());
        
        // No separator stripping is needed because the communication section comes last.
        return prompt.toString().trim();
    }
    
    private static String generateIdentitySection(String name, List<AgentIdentity> identities) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Agent Identity\n\n");
        sb.append("Name: ").append(name).append("\n\n");
        
        // The identities list must be non-null. An empty list yields only the heading and the name
        // line.
        if (!identities.isEmpty()) {
            sb.append("Personality Traits:\n");
            for (AgentIdentity identity : identities) {
                sb.append("- ").append(identity.getName()).append(": ")
                  .append(identity.getDescription()).append("\n");
            }
        }
        
        return sb.toString();
    }
    
    private static String generateToolUsageSection(List<String> toolActionNames, ModelFamily family) {
        // A single tool gets no instructions, since the section only describes combining several
        // tools.
        if (toolActionNames == null || toolActionNames.size() < 2) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# Tool Usage Instructions\n\n");
        sb.append("When multiple tools are available:\n");

        // Both arms together cover all five families. CLAUDE gets softer wording, and every other
        // family gets the emphatic wording.
        switch (family) {
            case CLAUDE -> {
                sb.append("- Consider whether multiple tools would help; if so, call them together in a single response\n");
                sb.append("- Prefer combining tool results when the user's question spans multiple sources\n");
                sb.append("- For comprehensive answers, gather from different sources where it adds genuine value\n");
                sb.append("- Independent tool calls can run in parallel\n\n");
            }
            case GPT, GEMINI, LLAMA, OTHER -> {
                sb.append("- If the user's request could benefit from multiple tools, call ALL relevant tools in a single response\n");
                sb.append("- Do NOT limit yourself to one tool when multiple would provide better results\n");
                sb.append("- For comprehensive answers: combine results from different sources\n");
                sb.append("- Call tools in PARALLEL when they are independent of each other\n\n");
            }
        }

        sb.append("Available tools: ");
        sb.append(toolActionNames.stream().collect(Collectors.joining(", ")));
        sb.append("\n\n");

        if (toolActionNames.size() >= 2) {
            sb.append("Example:\n");
            // Names the first two tools. For ["search","fetch","sum"] this line reads "search AND
            // fetch (and others as needed)".
            sb.append("- For comprehensive queries \u2192 call multiple tools: ")
              .append(toolActionNames.get(0)).append(" AND ")
              .append(toolActionNames.get(1));
            if (toolActionNames.size() > 2) {
                sb.append(" (and others as needed)");
            }
            sb.append("\n");
        }

        return sb.toString();
    }
    
    private static String generatePlansSection(List<Plan> plans) {
        if (Validators.isNullOrEmpty(plans)) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("# Strategic Plans\n\n");
        sb.append("Available strategic approaches:\n\n");
        
        for (Plan plan : plans) {
            sb.append("- ").append(plan.getName());
            // Descriptions and approaches must be non-null because isBlank is called on them.
            // Blank values are left out of the line.
            if (!plan.getDescription().isBlank()) {
                sb.append(": ").append(plan.getDescription());
            }
            sb.append("\n");
            
            if (!plan.getApproach().isBlank()) {
                sb.append("  Approach: ").append(plan.getApproach()).append("\n");
            }
        }
        
        // Ends the section with a blank line before the builder appends the separator.
        sb.append("\n");
        return sb.toString();
    }
    
    private static String generateErrorRecoverySection(List<ErrorRecoveryScenario> scenarios) {
        // A null or empty scenario list produces no section.
        if (Validators.isNullOrEmpty(scenarios)) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("# Error Recovery\n\n");
        sb.append("When encountering errors, follow these strategies:\n\n");
        
        for (ErrorRecoveryScenario scenario : scenarios) {
            sb.append("- ").append(scenario.getErrorType())
              .append(": ").append(scenario.getStrategy()).append("\n");
        }
        
        sb.append("\n");
        return sb.toString();
    }
}
