/*
 * Turns a role into JSON text. It first gathers the role's metadata into an ExportedRole, then
 * writes that record field by field into one StringBuilder by hand, with no JSON library.
 * Top-level fields go in a fixed order: name, goal, optional domain, version and className, then
 * the optional state, intentions, responsibilities, llm, actions and annotations sections. Each
 * optional section writes its own leading comma and line break only when present, so no trailing
 * comma is ever produced. Layout depends on prettyPrint and indentSpaces, which only the indent
 * and newLine helpers read.
 */
package com.zalsavan.roles.export;

import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor.LLMExportSpec;
import com.zalsavan.roles.metadata.RoleSpecExtractor.ResponsibilityInfo;
import com.zalsavan.roles.metadata.RoleSpecExtractor.StateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exports Role metadata as JSON format.
 *
 * <p>
 * Example usage:
 * 
 * <pre>{@code
 * RoleExporter exporter = new JsonRoleExporter();
 * String json = exporter.export(supportAgent);
 * }</pre>
 */
public class JsonRoleExporter implements RoleExporter {

    /**
     * When false, indent and newLine append nothing and the whole document comes out on one line,
     * though separators such as ": " and ", " are still written.
     */
    private final boolean prettyPrint;
    /**
     * Spaces per nesting level, used only when prettyPrint is true; level 2 with the default of 2
     * gives 4 spaces. A negative value makes String.repeat throw as soon as a level of 1 or more
     * is indented.
     */
    private final int indentSpaces;

    /**
     * Create a JSON exporter with default settings.
     * Default: pretty-printed with 2-space indentation.
     */
    public JsonRoleExporter() {
        this(true, 2);
    }

    /**
     * Create a JSON exporter with custom settings.
     *
     * @param prettyPrint  Whether to format with newlines and indentation
     * @param indentSpaces Number of spaces for indentation
     */
    public JsonRoleExporter(boolean prettyPrint, int indentSpaces) {
        this.prettyPrint = prettyPrint;
        this.indentSpaces = indentSpaces;
    }

    @Override
    public String export(Role role) {
        // An instance export takes actions from the live role; exportFromClass below gets an empty
        // action list, so its output has no actions section.
        return export(ExportedRole.from(role));
    }

    @Override
    public String exportFromClass(Class<? extends Role> roleClass) {
        return export(ExportedRole.fromClass(roleClass));
    }

    @Override
    public String export(ExportedRole metadata) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        newLine(sb);

        // Identity
        appendField(sb, 1, "name", metadata.getName());
        // Name and goal are always written, so every later field can open with a comma knowing a
        // field precedes it.
        sb.append(",");
        newLine(sb);

        appendField(sb, 1, "goal", metadata.getGoal());
        // Domain is written only when non-empty; getName and getGoal already fall back to "" for a
        // null identity, but getDomain is reached directly, hence the explicit null check.
        if (metadata.identity() != null && !metadata.identity().getDomain().isEmpty()) {
            sb.append(",");
            newLine(sb);
            appendField(sb, 1, "domain", metadata.identity().getDomain());
        }

        // Version always follows, so this comma is written whether or not domain was.
        sb.append(",");
        newLine(sb);
        appendField(sb, 1, "version", metadata.version());

        sb.append(",");
        newLine(sb);
        appendField(sb, 1, "className", metadata.className());

        // States
        if (metadata.hasState()) {
            // Each optional section closes the previous field with a comma first; className is
            // always written before them, so that comma always has a field to follow.
            sb.append(",");
            newLine(sb);
            appendStates(sb, metadata.states());
        }

        // Intentions
        if (metadata.hasIntentions()) {
            sb.append(",");
            newLine(sb);
            appendArray(sb, 1, "intentions", metadata.intentions());
        }

        // GC Contract Responsibilities
        if (metadata.hasAutoResponsibilities()) {
            sb.append(",");
            newLine(sb);
            appendResponsibilities(sb, metadata.autoResponsibilities());
        }

        // LLM Configuration
        if (metadata.hasLLMSpec()) {
            sb.append(",");
            newLine(sb);
            appendLLMSpec(sb, metadata.llmSpec());
        }

        // Actions (for tooling)
        if (metadata.hasActions()) {
            sb.append(",");
            newLine(sb);
            appendActions(sb, metadata.actions());
        }

        // Annotations
        if (metadata.annotations() != null && !metadata.annotations().isEmpty()) {
            sb.append(",");
            newLine(sb);
            appendAnnotations(sb, metadata.annotations());
        }

        // With no optional sections present, className is the last field before the closing brace.
        newLine(sb);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Append states array.
     */
    private void appendStates(StringBuilder sb, List<StateInfo> states) {
        // Writes the key at level 1, each state object's braces at level 2 and its fields at level
        // 3.
        indent(sb, 1);
        sb.append("\"state\": [");
        newLine(sb);
        for (int i = 0; i < states.size(); i++) {
            StateInfo state = states.get(i);
            indent(sb, 2);
            sb.append("{");
            newLine(sb);
            appendField(sb, 3, "name", state.name());
            sb.append(",");
            newLine(sb);
            // Uses the simple class name, so a field typed java.util.List is written as "List".
            appendField(sb, 3, "type", state.type().getSimpleName());
            if (!state.description().isEmpty()) {
                sb.append(",");
                newLine(sb);
                appendField(sb, 3, "description", state.description());
            }
            // The invariants array is converted to a list so appendArray can write it on one line.
            if (state.invariants() != null && state.invariants().length > 0) {
                sb.append(",");
                newLine(sb);
                appendArray(sb, 3, "invariants", List.of(state.invariants()));
            }
            newLine(sb);
            indent(sb, 2);
            sb.append("}");
            // Every element except the last gets a comma; with three states, indices 0 and 1 get
            // one.
            if (i < states.size() - 1) {
                sb.append(",");
            }
            newLine(sb);
        }
        indent(sb, 1);
        sb.append("]");
    }

    /**
     * Append responsibilities object with mustNever and mustAlways arrays.
     */
    private void appendResponsibilities(StringBuilder sb, List<ResponsibilityInfo> autoResponsibilities) {
        // Merges the constraints of every action into two flat lists, each entry prefixed with its
        // action name: an action "refund" with mustNever "exceed limit" yields "refund: exceed
        // limit".
        indent(sb, 1);
        sb.append("\"responsibilities\": {");
        newLine(sb);

        // Collect all mustNever and mustAlways
        List<String> mustNever = new ArrayList<>();
        List<String> mustAlways = new ArrayList<>();

        for (ResponsibilityInfo info : autoResponsibilities) {
            if (info.mustNever() != null) {
                for (String c : info.mustNever()) {
                    mustNever.add(info.actionName() + ": " + c);
                }
            }
            if (info.mustAlways() != null) {
                for (String c : info.mustAlways()) {
                    mustAlways.add(info.actionName() + ": " + c);
                }
            }
        }

        // Records whether mustNever was written, so the comma before mustAlways appears only when
        // a member precedes it. If every action has null or empty constraint arrays, the object is
        // written with no members.
        boolean first = true;
        if (!mustNever.isEmpty()) {
            appendArray(sb, 2, "mustNever", mustNever);
            first = false;
        }

        if (!mustAlways.isEmpty()) {
            if (!first) {
                sb.append(",");
                newLine(sb);
            }
            appendArray(sb, 2, "mustAlways", mustAlways);
        }

        newLine(sb);
        indent(sb, 1);
        sb.append("}");
    }

    /**
     * Append LLM configuration.
     */
    private void appendLLMSpec(StringBuilder sb, LLMExportSpec config) {
        indent(sb, 1);
        sb.append("\"llm\": {");
        newLine(sb);

        appendField(sb, 2, "provider", config.provider());
        sb.append(",");
        newLine(sb);
        appendField(sb, 2, "model", config.model());
        sb.append(",");
        newLine(sb);
        // Temperature is always present and written as a bare number, e.g. 0.7.
        appendNumericField(sb, 2, "temperature", config.temperature());

        // A maxTokens of zero or less is left out.
        if (config.maxTokens() > 0) {
            sb.append(",");
            newLine(sb);
            appendNumericField(sb, 2, "maxTokens", config.maxTokens());
        }

        // A topP of exactly 1.0f is left out; any other value is written.
        if (config.topP() != 1.0f) {
            sb.append(",");
            newLine(sb);
            appendNumericField(sb, 2, "topP", config.topP());
        }

        newLine(sb);
        indent(sb, 1);
        sb.append("}");
    }

    /**
     * Append actions array.
     */
    private void appendActions(StringBuilder sb, List<ActionMetadata> actions) {
        indent(sb, 1);
        sb.append("\"actions\": [");
        newLine(sb);
        for (int i = 0; i < actions.size(); i++) {
            ActionMetadata action = actions.get(i);
            indent(sb, 2);
            sb.append("{");
            newLine(sb);
            appendField(sb, 3, "name", action.getName());
            sb.append(",");
            newLine(sb);
            // The action type is written as its enum constant name.
            appendField(sb, 3, "type", action.getType().name());
            if (action.getDescription() != null && !action.getDescription().isEmpty()) {
                sb.append(",");
                newLine(sb);
                appendField(sb, 3, "description", action.getDescription());
            }
            newLine(sb);
            indent(sb, 2);
            sb.append("}");
            if (i < actions.size() - 1) {
                sb.append(",");
            }
            newLine(sb);
        }
        indent(sb, 1);
        sb.append("]");
    }

    /**
     * Append annotations object.
     */
    private void appendAnnotations(StringBuilder sb, Map<String, Object> annotations) {
        indent(sb, 1);
        sb.append("\"annotations\": ");
        // The annotations object opens on the same line as its key and closes at level 1.
        appendObject(sb, annotations, 1);
    }

    /**
     * Append a generic object from a Map.
     */
    @SuppressWarnings("unchecked")
    private void appendObject(StringBuilder sb, Map<String, Object> obj, int level) {
        // Writes a map as an object by dispatching on value type. Strings are escaped and quoted,
        // numbers and booleans are written bare, lists go to appendValueArray, and nested maps
        // recurse one level deeper. Anything else is quoted through String.valueOf, so a null
        // value becomes "null" in quotes.
        sb.append("{");
        newLine(sb);

        // Map entries have no index, so a counter decides which entry is last and gets no comma.
        int i = 0;
        for (var entry : obj.entrySet()) {
            indent(sb, level + 1);
            sb.append("\"").append(escapeJson(entry.getKey())).append("\": ");

            Object value = entry.getValue();
            if (value instanceof String s) {
                sb.append("\"").append(escapeJson(s)).append("\"");
            } else if (value instanceof Number n) {
                sb.append(n);
            } else if (value instanceof Boolean b) {
                sb.append(b);
            } else if (value instanceof List<?> list) {
                appendValueArray(sb, (List<Object>) list, level + 1);
            } else if (value instanceof Map<?, ?> map) {
                appendObject(sb, (Map<String, Object>) map, level + 1);
            } else {
                sb.append("\"").append(escapeJson(String.valueOf(value))).append("\"");
            }

            if (i < obj.size() - 1) {
                sb.append(",");
            }
            newLine(sb);
            i++;
        }

        indent(sb, level);
        sb.append("}");
    }

    /**
     * Append an array from a List of values.
     */
    private void appendValueArray(StringBuilder sb, List<Object> list, int level) {
        // Writes the whole list on one line with items separated by ", ". Non-string items use
        // their toString, so numbers and booleans come out bare.
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof String s) {
                sb.append("\"").append(escapeJson(s)).append("\"");
            } else {
                sb.append(item);
            }
            if (i < list.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
    }

    // ========================================================================
    // Helper methods
    // ========================================================================

    private void appendField(StringBuilder sb, int level, String name, String value) {
        // Only the value is escaped; the field name is written as given. A null value becomes an
        // empty quoted string through escapeJson.
        indent(sb, level);
        sb.append("\"").append(name).append("\": \"").append(escapeJson(value)).append("\"");
    }

    /**
     * Uses the number's toString, so a float 0.7f appends 0.7 with no quotes.
     */
    private void appendNumericField(StringBuilder sb, int level, String name, Number value) {
        indent(sb, level);
        sb.append("\"").append(name).append("\": ").append(value);
    }

    /**
     * An empty list yields "[]"; otherwise items are separated by ", " on one line.
     */
    private void appendArray(StringBuilder sb, int level, String name, List<String> values) {
        indent(sb, level);
        sb.append("\"").append(name).append("\": [");
        if (!values.isEmpty()) {
            for (int i = 0; i < values.size(); i++) {
                sb.append("\"").append(escapeJson(values.get(i))).append("\"");
                if (i < values.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");
    }

    private void indent(StringBuilder sb, int level) {
        if (prettyPrint) {
            sb.append(" ".repeat(level * indentSpaces));
        }
    }

    private void newLine(StringBuilder sb) {
        if (prettyPrint) {
            sb.append("\n");
        }
    }

    /**
     * Backslashes are replaced first so the backslashes added by the later replacements are not
     * doubled again: a"b becomes a\"b. Only these five characters are escaped; all others pass
     * through unchanged.
     */
    private String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    @Override
    public String getFileExtension() {
        return "json";
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public String getFormatName() {
        return "JSON";
    }
}
