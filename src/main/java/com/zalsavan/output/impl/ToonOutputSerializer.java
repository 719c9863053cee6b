/*
 * Converts objects to and from TOON. Maps and beans become indented "key: value" lines. A list
 * whose non-null items are all beans of one class becomes a tabular header listing the field
 * names, followed by comma-separated rows; any other non-empty list becomes a "[count]:" header
 * with one "- " line per item. serializeValue, serializeMap and serializeList call each other
 * recursively and all append to one StringBuilder, with depth setting two-space indentation.
 * deserialize tries the key:value form before the tabular rows that deserializeList reads under
 * the first header.
 */
package com.zalsavan.output.impl;

import com.zalsavan.output.AbstractOutputSerializer;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * TOON (Token-Optimized Object Notation) serializer.
 *
 * TOON is a custom format optimized for LLM token efficiency:
 * - Compact keys and values
 * - Minimal punctuation
 * - Tabular rows for uniform object lists
 *
 * Format example:
 * <pre>
 * name: Alice
 * age: 30
 * skills[2]:
 *   - Java
 *   - Python
 * active: true
 * </pre>
 */
public class ToonOutputSerializer extends AbstractOutputSerializer {

    /**
     * Nested levels add one INDENT per depth, and list items and table rows add one more.
     */
    private static final String INDENT = "  ";

    public ToonOutputSerializer() {
        super(OutputFormat.TOON);
    }

    /**
     * The root key is null, so a top-level list starts directly with "[N]..." and has no name.
     * trim removes the final newline.
     */
    @Override
    public String serialize(Object data, boolean prettyPrint) {
        try {
            StringBuilder sb = new StringBuilder();
            serializeValue(data, sb, 0, null);
            return sb.toString().trim();
        } catch (Exception e) {
            throw new OutputSerializationException("Failed to serialize to TOON", e, OutputFormat.TOON);
        }
    }

    /**
     * The header is named "items", which is the same name getListFormatInstructions prints.
     */
    @Override
    public <T> String serializeList(List<T> items, Class<T> itemClass, boolean prettyPrint) {
        try {
            StringBuilder sb = new StringBuilder();
            serializeUniformArray("items", items, itemClass, sb, 0);
            return sb.toString().trim();
        } catch (Exception e) {
            throw new OutputSerializationException("Failed to serialize list to TOON", e, OutputFormat.TOON, itemClass);
        }
    }

    /**
     * A bean is turned into a map by objectToMap and written as key lines, so at the top level it
     * looks the same as a Map.
     */
    private void serializeValue(Object value, StringBuilder sb, int depth, String key) {
        if (value == null) {
            sb.append("null");
            return;
        }

        Class<?> clazz = value.getClass();

        if (isSimpleType(clazz)) {
            serializeSimpleValue(value, sb);
        } else if (value instanceof List<?> list) {
            serializeList(key, list, sb, depth);
        } else if (value instanceof Collection<?> coll) {
            // Other collections are copied into an ArrayList, which accepts null elements.
            serializeList(key, new ArrayList<>(coll), sb, depth);
        } else if (value instanceof Map) {
            serializeMap((Map<?, ?>) value, sb, depth);
        } else {
            // Complex object - serialize as map
            serializeMap(objectToMap(value), sb, depth);
        }
    }

    /**
     * Uses the same quoting rule as the TONL writer: a string is quoted and escaped only for a
     * comma, a newline or a colon.
     */
    private void serializeSimpleValue(Object value, StringBuilder sb) {
        if (value instanceof String str) {
            // Check if quoting is needed
            if (str.contains(",") || str.contains("\n") || str.contains(":")) {
                sb.append("\"").append(escapeString(str)).append("\"");
            } else {
                sb.append(str);
            }
        } else {
            sb.append(value);
        }
    }

    /**
     * For list values, the key is written first and serializeList appends its header on that same
     * line, giving "skills[2]:". Nested maps and beans get "key:" and are written at depth+1.
     */
    private void serializeMap(Map<?, ?> map, StringBuilder sb, int depth) {
        String indent = INDENT.repeat(depth);

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object val = entry.getValue();

            sb.append(indent).append(key);

            if (val == null) {
                sb.append(": null\n");
            } else if (isSimpleType(val.getClass())) {
                sb.append(": ");
                serializeSimpleValue(val, sb);
                sb.append("\n");
            } else if (val instanceof List<?> list) {
                serializeList(key, list, sb, depth);
            } else if (val instanceof Collection<?> coll) {
                serializeList(key, new ArrayList<>(coll), sb, depth);
            } else if (val instanceof Map) {
                sb.append(":\n");
                serializeMap((Map<?, ?>) val, sb, depth + 1);
            } else {
                sb.append(":\n");
                serializeMap(objectToMap(val), sb, depth + 1);
            }
        }
    }

    /**
     * The caller has already written the key, or nothing at the root, so the header continues the
     * current line. An empty list writes "[0]{}:".
     */
    private void serializeList(String key, List<?> list, StringBuilder sb, int depth) {
        if (list.isEmpty()) {
            sb.append("[0]{}:\n");
            return;
        }

        // Check if we can use TOON's tabular format
        Object first = list.get(0);
        // The tabular form needs a non-null, non-simple first item and a list that
        // isUniformObjectList accepts. Two beans of one class give "[2]{name,age}:", while
        // ["Java","Python"] gives "[2]:" followed by "  - Java" and "  - Python".
        if (first != null && !isSimpleType(first.getClass()) && isUniformObjectList(list)) {
            // Use tabular format: [N]{field1,field2,...}: right after the already written key
            // CSV-style rows without curly braces - most token-efficient
            serializeUniformArray(null, list, first.getClass(), sb, depth);
        } else {
            // Use list format
            String indent = INDENT.repeat(depth);
            sb.append("[").append(list.size()).append("]:\n");

            for (Object item : list) {
                sb.append(indent).append(INDENT).append("- ");
                // A null item is passed to serializeSimpleValue, and StringBuilder writes it as
                // "null".
                if (item == null || isSimpleType(item.getClass())) {
                    serializeSimpleValue(item, sb);
                    sb.append("\n");
                } else {
                    // Complex item - serialize as indented map
                    sb.append("\n");
                    // After the dash line, the item is written at depth+2, which places its keys
                    // one level deeper than the dash.
                    serializeValue(item, sb, depth + 2, null);
                }
            }
        }
    }

    /**
     * Serializes a uniform list using TOON's tabular format:
     * items[N]{field1,field2,...}:
     *   val1,val2,...
     *   val1,val2,...
     */
    private void serializeUniformArray(String name, List<?> list, Class<?> itemClass,
                                        StringBuilder sb, int depth) {
        // Field names come from itemClass, so every row has the same columns in the same order.
        String indent = INDENT.repeat(depth);
        List<String> fieldNames = extractFieldNames(itemClass);

        // Header: name[N]{field1,field2,...}:
        if (name != null) {
            sb.append(indent).append(name);
        }
        sb.append("[").append(list.size()).append("]{");
        sb.append(String.join(",", fieldNames));
        sb.append("}:\n");

        // Data rows (CSV-style, no braces, minimal quoting)
        for (Object item : list) {
            sb.append(indent).append(INDENT);

            Map<String, Object> itemMap = objectToMap(item);
            // Cells are joined with "," and no space, unlike the ", " used by the TONL rows.
            StringJoiner joiner = new StringJoiner(",");

            for (String field : fieldNames) {
                Object val = itemMap.get(field);
                // A missing or null value leaves an empty cell, so "a,,c" means the middle field
                // had no value.
                if (val == null) {
                    joiner.add("");
                } else if (val instanceof String str) {
                    // Only quote if necessary (contains comma or newline)
                    if (str.contains(",") || str.contains("\n")) {
                        joiner.add("\"" + escapeString(str) + "\"");
                    } else {
                        joiner.add(str);
                    }
                } else {
                    joiner.add(String.valueOf(val));
                }
            }

            sb.append(joiner).append("\n");
        }
    }

    /**
     * Null items are skipped, and any simple item makes the list non-uniform. [u1, null, u2] of
     * one class returns true, [u, "x"] returns false, and an all-null list returns false.
     */
    private boolean isUniformObjectList(List<?> list) {
        if (list.isEmpty()) return false;

        Class<?> firstClass = null;
        for (Object item : list) {
            if (item == null) continue;
            if (isSimpleType(item.getClass())) return false;

            if (firstClass == null) {
                firstClass = item.getClass();
            } else if (!firstClass.equals(item.getClass())) {
                return false;
            }
        }

        return firstClass != null;
    }

    /**
     * The tabular parse runs only when parseKeyValueFormat returns an empty map; it then returns
     * the first row, or null if there are no rows.
     */
    @Override
    public <T> T deserialize(String data, Class<T> targetClass) {
        try {
            Map<String, Object> map = parseKeyValueFormat(data);
            if (!map.isEmpty()) {
                return mapToObject(map, targetClass);
            }
            List<T> items = deserializeList(data, targetClass);
            return items.isEmpty() ? null : items.get(0);
        } catch (Exception e) {
            throw new OutputSerializationException("Failed to deserialize TOON: " + e.getMessage(),
                    e, OutputFormat.TOON, targetClass);
        }
    }

    /**
     * Finds the header with the same test as the TONL reader: a line containing "[" and "{" and
     * ending with ":".
     */
    @Override
    public <T> List<T> deserializeList(String data, Class<T> itemClass) {
        try {
            List<T> result = new ArrayList<>();
            String[] lines = data.split("\n");

            // Look for TOON tabular header: name[N]{field1,field2,...}:
            String[] fieldNames = null;
            int dataStartIndex = 0;

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.contains("[") && line.contains("{") && line.endsWith(":")) {
                    int braceStart = line.indexOf('{');
                    int braceEnd = line.indexOf('}');
                    if (braceStart > 0 && braceEnd > braceStart) {
                        String fieldsStr = line.substring(braceStart + 1, braceEnd);
                        // The brace content is split on commas only, and each name is trimmed when
                        // it is used as a map key.
                        fieldNames = fieldsStr.split(",");
                        dataStartIndex = i + 1;
                        break;
                    }
                }
            }

            if (fieldNames == null) {
                return result;
            }

            // Parse data rows (CSV-style with minimal quoting)
            for (int i = dataStartIndex; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.isEmpty()) continue;

                String[] values = parseCSVLine(line);
                if (values.length > 0) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int j = 0; j < fieldNames.length && j < values.length; j++) {
                        map.put(fieldNames[j].trim(), parseTextValue(values[j].trim()));
                    }
                    result.add(mapToObject(map, itemClass));
                }
            }

            return result;

        } catch (Exception e) {
            throw new OutputSerializationException("Failed to deserialize TOON list: " + e.getMessage(),
                    e, OutputFormat.TOON, itemClass);
        }
    }

    /**
     * Prints one "key: <type>" line per field, which is the form deserialize tries first.
     */
    @Override
    public String getFormatInstructions(Class<?> targetClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond in TOON format (Token-Optimized Object Notation).\n");
        sb.append("Use YAML-style key: value for objects.\n");
        sb.append("Format:\n```\n");
        Map<String, Class<?>> fields = extractFieldTypes(targetClass);
        for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
            sb.append(entry.getKey()).append(": <").append(getSimpleTypeName(entry.getValue())).append(">\n");
        }
        sb.append("```");
        return sb.toString();
    }

    /**
     * The header lists bare field names under "items", the same shape that serializeList writes.
     */
    @Override
    public String getListFormatInstructions(Class<?> itemClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond in TOON format with tabular array.\n");
        sb.append("Format:\n```\n");
        List<String> fields = extractFieldNames(itemClass);
        sb.append("items[N]{").append(String.join(",", fields)).append("}:\n");
        sb.append("  <row1 values comma-separated>\n");
        sb.append("  <row2 values comma-separated>\n");
        sb.append("```\n");
        sb.append("Where N is the number of items.");
        return sb.toString();
    }
}
