/*
 * Turns role metadata into AgentSpeak source for Jason. Both public entry points convert their
 * input to an ExportedRole and feed export(ExportedRole), which appends sections in a fixed order
 * to one StringBuilder. Identity beliefs come first, then optional state, intention, LLM,
 * responsibility and plan sections, each written only when the metadata reports it present, then
 * the fixed start and achieve_goal plans. Names pass through toAtom to become lowercase atoms, and
 * parameter names pass through capitalize to become variables.
 */
package com.zalsavan.roles.export.frameworks;

import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.export.ExportedRole;
import com.zalsavan.roles.export.RoleExporter;
import com.zalsavan.roles.metadata.RoleSpecExtractor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Exports ZalsaVan roles to AgentSpeak (Jason) format.
 *
 * <p>Generates .asl files with BDI (Belief-Desire-Intention) structure
 * based on ZalsaVan role metadata.
 *
 * <h3>Mapping:</h3>
 * <ul>
 *   <li>@State → initial beliefs in .asl</li>
 *   <li>Action methods → plans (+!action: context <- body)</li>
 *   <li>Goal → achievement goal</li>
 * </ul>
 */
public class JasonExporter implements RoleExporter {

    /**
     * Export a Role instance to AgentSpeak format.
     *
     * @param role the role instance
     * @return AgentSpeak source code (.asl)
     */
    @Override
    public String export(Role role) {
        // Converting the instance to ExportedRole lets instance and class exports share one
        // rendering path.
        return export(ExportedRole.from(role));
    }

    /**
     * Export from a Role class.
     *
     * @param roleClass the role class
     * @return AgentSpeak source code
     */
    @Override
    public String exportFromClass(Class<? extends Role> roleClass) {
        return export(ExportedRole.fromClass(roleClass));
    }

    /**
     * Export from exported role metadata.
     *
     * @param metadata the exported role
     * @return AgentSpeak source code
     */
    @Override
    public String export(ExportedRole metadata) {
        StringBuilder sb = new StringBuilder();

        // Header
        sb.append("// ============================================\n");
        sb.append("// ZalsaVan Role exported to AgentSpeak/Jason\n");
        sb.append("// Agent: ").append(metadata.getName()).append("\n");
        sb.append("// Goal: ").append(metadata.getGoal()).append("\n");
        // Checks identity() for null before reading the domain, and skips an empty domain so that
        // no blank Domain line or domain() belief is written.
        if (metadata.identity() != null && !metadata.identity().getDomain().isEmpty()) {
            sb.append("// Domain: ").append(metadata.identity().getDomain()).append("\n");
        }
        sb.append("// ============================================\n\n");

        // Initial beliefs
        sb.append("// Initial beliefs\n");
        // Beliefs take atoms, so a name like "Order Processing" is written as
        // role(order_processing).
        sb.append("role(").append(toAtom(metadata.getName())).append(").\n");
        sb.append("goal(").append(toAtom(metadata.getGoal())).append(").\n");
        if (metadata.identity() != null && !metadata.identity().getDomain().isEmpty()) {
            sb.append("domain(").append(toAtom(metadata.identity().getDomain())).append(").\n");
        }

        // @State fields as beliefs
        if (metadata.hasState()) {
            sb.append("\n// BDI State (from @State annotations)\n");
            for (RoleSpecExtractor.StateInfo state : metadata.states()) {
                // Each state becomes a belief of its name and simple type name, e.g. a List field
                // named pending gives state(pending, list).
                sb.append("state(").append(toAtom(state.name()))
                  .append(", ").append(toAtom(state.type().getSimpleName())).append(").\n");
                if (!state.description().isEmpty()) {
                    sb.append("// ").append(state.description()).append("\n");
                }
            }
        }

        // Intentions (action method names)
        if (metadata.hasIntentions()) {
            sb.append("\n// BDI Intentions (from @Action methods)\n");
            for (String intention : metadata.intentions()) {
                sb.append("intention(").append(toAtom(intention)).append(").\n");
            }
        }

        // LLM configuration
        if (metadata.hasLLMSpec()) {
            sb.append("\n// LLM configuration\n");
            sb.append("llm_provider(").append(toAtom(metadata.llmSpec().provider())).append(").\n");
            // The model is quoted rather than passed through toAtom, so dots or dashes in the
            // model name are kept as written.
            sb.append("llm_model(\"").append(metadata.llmSpec().model()).append("\").\n");
            sb.append("llm_temperature(").append(metadata.llmSpec().temperature()).append(").\n");
        }

        // Responsibilities as mustNever/mustAlways beliefs
        if (metadata.hasAutoResponsibilities()) {
            sb.append("\n// Responsibilities\n");
            appendResponsibilities(sb, metadata.autoResponsibilities());
        }

        // Plans for actions
        if (metadata.hasActions()) {
            sb.append("\n// Plans for actions\n");
            appendPlans(sb, metadata);
        }

        // Default achievement goal
        sb.append("\n// Default achievement goal\n");
        // The start plan applies only while the role belief holds; after printing, it posts the
        // achieve_goal subgoal defined next.
        sb.append("+!start : role(").append(toAtom(metadata.getName())).append(")\n");
        sb.append("   <- .print(\"").append(metadata.getName()).append(" agent started\");\n");
        sb.append("      !achieve_goal.\n");

        sb.append("\n");
        sb.append("+!achieve_goal : goal(G)\n");
        sb.append("   <- .print(\"Working towards goal: \", G).\n");

        return sb.toString();
    }

    /**
     * Collects every mustNever entry across all actions before any mustAlways entry, so output is
     * grouped by kind, not by action; null arrays are skipped.
     */
    private void appendResponsibilities(StringBuilder sb, List<RoleSpecExtractor.ResponsibilityInfo> autoResponsibilities) {
        List<String> mustNever = new java.util.ArrayList<>();
        List<String> mustAlways = new java.util.ArrayList<>();

        for (RoleSpecExtractor.ResponsibilityInfo info : autoResponsibilities) {
            if (info.mustNever() != null) {
                for (String c : info.mustNever()) {
                    // The action-name prefix keeps equal constraints on different actions
                    // distinct: action sendEmail with constraint "no spam" becomes
                    // must_never(sendemail_no_spam).
                    mustNever.add(info.actionName() + "_" + c);
                }
            }
            if (info.mustAlways() != null) {
                for (String c : info.mustAlways()) {
                    mustAlways.add(info.actionName() + "_" + c);
                }
            }
        }

        if (!mustNever.isEmpty()) {
            sb.append("// Safety: Must never (per action)\n");
            for (String constraint : mustNever) {
                sb.append("must_never(").append(toAtom(constraint)).append(").\n");
            }
        }

        if (!mustAlways.isEmpty()) {
            sb.append("\n// Safety: Must always (per action)\n");
            for (String constraint : mustAlways) {
                sb.append("must_always(").append(toAtom(constraint)).append(").\n");
            }
        }
    }

    private void appendPlans(StringBuilder sb, ExportedRole metadata) {
        for (ActionMetadata action : metadata.actions()) {
            // The atom form names the plan, while the comment line below keeps the raw action
            // name.
            String actionName = toAtom(action.getName());

            sb.append("\n// Action: ").append(action.getName()).append("\n");
            if (action.getDescription() != null && !action.getDescription().isEmpty()) {
                sb.append("// ").append(action.getDescription()).append("\n");
            }

            sb.append("+!").append(actionName);

            // Parameters as variables
            if (action.getParameters() != null && !action.getParameters().isEmpty()) {
                sb.append("(");
                // Parameter names become capitalised variables, so action processOrder with
                // parameters orderId and amount gives +!processorder(OrderId, Amount).
                sb.append(action.getParameters().stream()
                    .map(p -> capitalize(p.getName()))
                    .collect(Collectors.joining(", ")));
                sb.append(")");
            }

            // Every plan's context requires the role belief, so a plan fires only while that
            // belief holds.
            sb.append(" : role(").append(toAtom(metadata.getName())).append(")\n");
            sb.append("   <- .print(\"Executing ").append(action.getName()).append("\");\n");
            sb.append("      // Action logic goes here\n");
            // The true step ends the plan body with a period after the placeholder comment.
            sb.append("      true.\n");
        }
    }

    /**
     * Convert a string to a Jason atom (lowercase, underscores).
     */
    private String toAtom(String value) {
        // Null or empty input maps to unknown. Otherwise the chain lowercases the text, turns each
        // character outside a-z, 0-9 and underscore into an underscore, collapses runs and trims
        // edge underscores, e.g. "-Order  Queue!" gives "_order__queue_", then "_order_queue_",
        // then "order_queue".
        if (value == null || value.isEmpty()) {
            return "unknown";
        }
        // Convert to lowercase, replace non-alphanumeric with underscores
        String atom = value.toLowerCase(java.util.Locale.ROOT)
            .replaceAll("[^a-z0-9_]", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_|_$", "");

        // Ensure it starts with a letter
        if (!atom.isEmpty() && Character.isDigit(atom.charAt(0))) {
            // Atoms must begin with a letter, so "3D Printer" becomes 3d_printer and then
            // a_3d_printer.
            atom = "a_" + atom;
        }

        // Input made only of symbols, such as "!!!", collapses to one underscore that the trim
        // removes, so it also falls back to unknown.
        return atom.isEmpty() ? "unknown" : atom;
    }

    /**
     * Capitalize first letter (for Prolog variables).
     */
    private String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return "X";
        }
        // Only the first character is upper-cased, which makes the name a variable; the rest is
        // kept, so order_id becomes Order_id.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    @Override
    public String getFileExtension() {
        return "asl";
    }

    @Override
    public String getMimeType() {
        return "text/x-agentspeak";
    }

    @Override
    public String getFormatName() {
        return "AgentSpeak/Jason";
    }
}
