/*
 * Turns a role into YAML text by gathering its metadata into an ExportedRole and appending lines
 * to one StringBuilder. Output starts with two comment lines naming the exported class, then the
 * top-level identity scalars, then the optional responsibilities, llm, actions and annotations
 * sections. Each section is preceded by a blank line and is written only when it has content.
 * Every line ends with its own newline, so there is no separator bookkeeping. Strings pass through
 * escapeYaml, which double-quotes values a YAML parser could read as something other than plain
 * text.
 */
package com.zalsavan.roles.export;

import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor.LLMExportSpec;
import com.zalsavan.roles.metadata.RoleSpecExtractor.ResponsibilityInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exports Role metadata as YAML format.
 *
 * <p>
 * Example usage:
 * 
 * <pre>{@code
 * RoleExporter exporter = new YamlRoleExporter();
 * String yaml = exporter.export(supportAgent);
 * }</pre>
 */
public class YamlRoleExporter implements RoleExporter {

    /**
     * Spaces per nesting level, always applied; level 2 with the default of 2 gives 4 spaces. A
     * negative value makes String.repeat throw when indenting at level 1 or deeper.
     */
    private final int indentSpaces;

    /**
     * Create a YAML exporter with default settings.
     * Default: 2-space indentation.
     */
    public YamlRoleExporter() {
        this(2);
    }

    /**
     * Create a YAML exporter with custom indentation.
     *
     * @param indentSpaces Number of spaces for indentation
     */
    public YamlRoleExporter(int indentSpaces) {
        this.indentSpaces = indentSpaces;
    }

    @Override
    public String export(Role role) {
        // An instance export takes actions from the live role; a class export has none, so its
        // actions section is skipped.
        return export(ExportedRole.from(role));
    }

    @Override
    public String exportFromClass(Class<? extends Role> roleClass) {
        return export(ExportedRole.fromClass(roleClass));
    }

    @Override
    public String export(ExportedRole metadata) {
        StringBuilder sb = new StringBuilder();

        // Header comment
        sb.append("# ZalsaVan Role Definition\n");
        // Lines starting with '#' are YAML comments, so parsers skip this header. The class name
        // is appended as is.
        sb.append("# Exported from: ").append(metadata.className()).append("\n\n");

        // Identity fields
        appendField(sb, 0, "name", metadata.getName());
        appendField(sb, 0, "goal", metadata.getGoal());

        // Domain appears only when non-empty; the null check guards the direct getDomain call.
        if (metadata.identity() != null && !metadata.identity().getDomain().isEmpty()) {
            appendField(sb, 0, "domain", metadata.identity().getDomain());
        }

        appendField(sb, 0, "version", metadata.version());
        appendField(sb, 0, "className", metadata.className());

        // GC Contract Responsibilities
        if (metadata.hasAutoResponsibilities()) {
            // A blank line separates each section from the one before it.
            sb.append("\n");
            appendResponsibilities(sb, metadata.autoResponsibilities());
        }

        // LLM Configuration
        if (metadata.hasLLMSpec()) {
            sb.append("\n");
            appendLLMSpec(sb, metadata.llmSpec());
        }

        // Actions (for tooling)
        if (metadata.hasActions()) {
            sb.append("\n");
            appendActions(sb, metadata.actions());
        }

        // Annotations
        if (metadata.annotations() != null && !metadata.annotations().isEmpty()) {
            sb.append("\n");
            appendAnnotations(sb, metadata.annotations());
        }

        return sb.toString();
    }

    /**
     * Append GC Contract responsibilities section.
     */
    private void appendResponsibilities(StringBuilder sb, List<ResponsibilityInfo> autoResponsibilities) {
        // Flattens constraints as "action: constraint" strings. If all of them are empty, the key
        // has no children, which YAML reads as null.
        sb.append("responsibilities:\n");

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

        // A list with no items is skipped, so no empty key is written.
        if (!mustNever.isEmpty()) {
            appendArray(sb, 1, "mustNever", mustNever);
        }

        if (!mustAlways.isEmpty()) {
            appendArray(sb, 1, "mustAlways", mustAlways);
        }
    }

    /**
     * Append LLM configuration section.
     */
    private void appendLLMSpec(StringBuilder sb, LLMExportSpec config) {
        sb.append("llm:\n");
        appendField(sb, 1, "provider", config.provider());
        appendField(sb, 1, "model", config.model());
        appendNumericField(sb, 1, "temperature", config.temperature());

        if (config.maxTokens() > 0) {
            appendNumericField(sb, 1, "maxTokens", config.maxTokens());
        }

        if (config.topP() != 1.0f) {
            appendNumericField(sb, 1, "topP", config.topP());
        }

        // Written only when true. The value passes through appendField, and escapeYaml quotes it
        // because it equals "true", so the line reads streaming: "true".
        if (config.streaming()) {
            appendField(sb, 1, "streaming", "true");
        }
    }

    /**
     * Append actions section.
     */
    private void appendActions(StringBuilder sb, List<ActionMetadata> actions) {
        sb.append("actions:\n");
        for (ActionMetadata action : actions) {
            indent(sb, 1);
            // Each action starts a sequence item at level 1. With the default of 2 spaces, 2
            // spaces plus "- " lines up with the level-2 keys that follow.
            sb.append("- name: ").append(escapeYaml(action.getName())).append("\n");
            indent(sb, 2);
            // The enum constant name is written without escapeYaml.
            sb.append("type: ").append(action.getType().name()).append("\n");
            if (action.getDescription() != null && !action.getDescription().isEmpty()) {
                indent(sb, 2);
                sb.append("description: ").append(escapeYaml(action.getDescription())).append("\n");
            }
        }
    }

    /**
     * Append annotations section.
     */
    private void appendAnnotations(StringBuilder sb, Map<String, Object> annotations) {
        // Only map-valued annotations get child lines; any other value leaves just its key. Inner
        // lists become block sequences at level 3. Other inner values are stringified and escaped,
        // so a boolean true is written as "true" in quotes.
        sb.append("annotations:\n");
        for (var entry : annotations.entrySet()) {
            indent(sb, 1);
            sb.append(entry.getKey()).append(":\n");

            Object value = entry.getValue();
            if (value instanceof Map<?, ?> map) {
                for (var innerEntry : map.entrySet()) {
                    indent(sb, 2);
                    Object innerValue = innerEntry.getValue();
                    if (innerValue instanceof List<?> list) {
                        sb.append(innerEntry.getKey()).append(":\n");
                        for (Object item : list) {
                            indent(sb, 3);
                            sb.append("- ").append(escapeYaml(String.valueOf(item))).append("\n");
                        }
                    } else {
                        sb.append(innerEntry.getKey()).append(": ")
                                .append(escapeYaml(String.valueOf(innerValue))).append("\n");
                    }
                }
            }
        }
    }

    // ========================================================================
    // Helper methods
    // ========================================================================

    private void appendField(StringBuilder sb, int level, String name, String value) {
        indent(sb, level);
        sb.append(name).append(": ").append(escapeYaml(value)).append("\n");
    }

    private void appendNumericField(StringBuilder sb, int level, String name, Number value) {
        indent(sb, level);
        sb.append(name).append(": ").append(value).append("\n");
    }

    private void appendArray(StringBuilder sb, int level, String name, List<String> values) {
        indent(sb, level);
        // The name is written unescaped, and each item follows on its own line one level deeper.
        sb.append(name).append(":\n");
        for (String value : values) {
            indent(sb, level + 1);
            sb.append("- ").append(escapeYaml(value)).append("\n");
        }
    }

    private void indent(StringBuilder sb, int level) {
        sb.append(" ".repeat(level * indentSpaces));
    }

    /**
     * Returns "" in quotes for null or empty input. Otherwise it quotes when a character could
     * change the meaning, such as a colon or '#' anywhere, a leading indicator character, or edge
     * spaces. It also quotes the words true, false and null and anything Double.parseDouble
     * accepts. For example, "a: b", "-x" and "42" are quoted, while "hello" is returned unchanged.
     */
    private String escapeYaml(String value) {
        if (value == null) {
            return "\"\"";
        }
        if (value.isEmpty()) {
            return "\"\"";
        }

        // Check if quoting is needed
        boolean needsQuoting = value.contains(":") ||
                value.contains("#") ||
                value.contains("\"") ||
                value.contains("'") ||
                value.contains("\n") ||
                value.startsWith(" ") ||
                value.endsWith(" ") ||
                "-?:,[]{}#&*!|>'\"%@`".indexOf(value.charAt(0)) >= 0 ||
                value.equals("true") ||
                value.equals("false") ||
                value.equals("null") ||
                isNumeric(value);

        // Backslashes are doubled first so those added for quotes and newlines are not doubled
        // again; a line break becomes the two characters \n.
        if (needsQuoting) {
            // Use double quotes and escape internal quotes/backslashes
            return "\"" +
                    value.replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                    +
                    "\"";
        }
        return value;
    }

    /**
     * Double.parseDouble also accepts forms like 1e3, NaN, Infinity and 1f, so those strings count
     * as numeric and are quoted.
     */
    private boolean isNumeric(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getFileExtension() {
        return "yaml";
    }

    @Override
    public String getMimeType() {
        return "application/yaml";
    }

    @Override
    public String getFormatName() {
        return "YAML";
    }
}
