/*
 * Converts objects to and from TONL, a line-based text format. In TONL a list of objects becomes a
 * header giving the list name, its row count and its fields (with or without type names), followed
 * by one comma-separated row per item. serializeValue sends scalars, lists, other collections,
 * maps and plain objects to their own writers. Every writer appends to one shared StringBuilder,
 * and a depth argument sets the two-space indentation. Reading goes through deserializeList, which
 * finds the first header line and maps each later non-empty row onto that header's field names.
 * deserialize takes the first item, and the two instruction methods print a header template built
 * from the same field-type lookup.
 */
package com.zalsavan.output.impl;

import com.zalsavan.output.AbstractOutputSerializer;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TONL (Token-Optimized Notation Language) serializer.
 *
 * TONL is a custom format optimized for LLM token efficiency:
 * - Type annotations with arrays: fieldName[count]{field:type,field2:type2}:
 * - CSV-style data rows (minimal quoting)
 * - Comma-separated values
 *
 * Format example:
 * <pre>
 * users[2]{name:str,age:i32}:
 *   Alice, 30
 *   Bob, 25
 * active: true
 * </pre>
 *
 * JSON equivalent:
 * <pre>
 * {"users":[{"name":"Alice","age":30},
 *           {"name":"Bob","age":25}],
 *  "active":true}
 * </pre>
 */
public class TonlOutputSerializer extends AbstractOutputSerializer {

    /**
     * Used only for the debug message written when deserialize falls back to the key:value parse.
     */
    private static final Logger logger = LoggerFactory.getLogger(TonlOutputSerializer.class);
    /**
     * A header is written at INDENT repeated depth times, and its rows get one more INDENT.
     */
    private static final String INDENT = "  ";

    /**
     * Controls only the headers written by serializeSingleObject and serializeTypedArray; the
     * instruction methods always print type names.
     */
    private final boolean includeTypes;

    /**
     * By default, headers carry name:type pairs.
     */
    public TonlOutputSerializer() {
        this(true);
    }

    public TonlOutputSerializer(boolean includeTypes) {
        super(OutputFormat.TONL);
        this.includeTypes = includeTypes;
    }

    /**
     * The root key "root" is used as the header name when the top-level value is an object or a
     * list of objects, for example "root[2]{...}:". trim drops the newline that every row writer
     * appends, and any exception is rethrown as an OutputSerializationException.
     */
    @Override
    public String serialize(Object data, boolean prettyPrint) {
        try {
            StringBuilder sb = new StringBuilder();
            serializeValue(data, sb, 0, "root");
            return sb.toString().trim();
        } catch (Exception e) {
            throw new OutputSerializationException("Failed to serialize to TONL", e, OutputFormat.TONL);
        }
    }

    /**
     * The header is named "data", matching the template printed by the instruction methods. The
     * fields come from itemClass rather than from each item, and an empty list produces just
     * "data[0]{}:".
     */
    @Override
    public <T> String serializeList(List<T> items, Class<T> itemClass, boolean prettyPrint) {
        try {
            StringBuilder sb = new StringBuilder();
            serializeTypedArray("data", items, itemClass, sb, 0);
            return sb.toString().trim();
        } catch (Exception e) {
            throw new OutputSerializationException("Failed to serialize list to TONL", e, OutputFormat.TONL, itemClass);
        }
    }

    /**
     * The simple-type check runs before the collection checks. key is used only as the header name
     * when an object list or a single object is written.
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
            // Only the first element's class is checked. A list of beans becomes a typed array,
            // while ["a","b"] or an empty list becomes the inline form "[a, b]".
            if (!list.isEmpty() && !isSimpleType(list.get(0).getClass())) {
                // Complex object list - use typed array
                serializeTypedArray(key, list, list.get(0).getClass(), sb, depth);
            } else {
                // Simple list - inline array
                serializeSimpleList(list, sb);
            }
        } else if (value instanceof Collection<?> coll) {
            // Any other collection is copied into a List and dispatched again, so a Set of beans
            // also becomes a typed array. List.copyOf throws a NullPointerException on null
            // elements, and serialize wraps that exception.
            serializeValue(List.copyOf(coll), sb, depth, key);
        } else if (value instanceof Map) {
            // No key line is written for the map itself; its entries start at the current depth.
            serializeMap((Map<?, ?>) value, sb, depth);
        } else {
            // Single object - serialize as single-row typed array
            serializeSingleObject(key, value, sb, depth);
        }
    }

    /**
     * A string is quoted and escaped only if it contains a comma, a newline or a colon, so "a:b"
     * is written quoted while "Alice" is written bare. Any other value is written through its
     * toString, for example true or 3.5.
     */
    private void serializeSimpleValue(Object value, StringBuilder sb) {
        if (value instanceof String str) {
            // Check if quoting is needed (contains comma, newline, or colon)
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
     * Items are joined with ", " inside brackets and written without quoting. A null item appears
     * as the text "null" through String.valueOf.
     */
    private void serializeSimpleList(List<?> list, StringBuilder sb) {
        sb.append("[");
        StringJoiner joiner = new StringJoiner(", ");
        for (Object item : list) {
            if (item instanceof String str) {
                joiner.add(str);  // No quotes for TONL
            } else {
                joiner.add(String.valueOf(item));
            }
        }
        sb.append(joiner).append("]");
    }

    /**
     * Each entry starts on its own line at the current indent. Scalars are written as "key: value"
     * and lists of scalars inline. A list whose first item is an object gets a newline and then a
     * typed-array header named after the key at the same depth. Any other value gets "key:" and is
     * written again at depth+1.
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
                if (!list.isEmpty() && !isSimpleType(list.get(0).getClass())) {
                    sb.append("\n");
                    serializeTypedArray(key, list, list.get(0).getClass(), sb, depth);
                } else {
                    sb.append(": ");
                    serializeSimpleList(list, sb);
                    sb.append("\n");
                }
            } else {
                sb.append(":\n");
                serializeValue(val, sb, depth + 1, key);
            }
        }
    }

    /**
     * Writes a bean as a one-row typed array. Field order and types come from extractFieldTypes,
     * and values are looked up by field name in the map that objectToMap returns.
     */
    private void serializeSingleObject(String name, Object obj, StringBuilder sb, int depth) {
        String indent = INDENT.repeat(depth);
        Map<String, Class<?>> fieldTypes = extractFieldTypes(obj.getClass());
        Map<String, Object> values = objectToMap(obj);

        // Header: name[1]{field1:type1,field2:type2}:
        sb.append(indent).append(name).append("[1]{");

        StringJoiner headerJoiner = new StringJoiner(",");
        for (Map.Entry<String, Class<?>> entry : fieldTypes.entrySet()) {
            if (includeTypes) {
                headerJoiner.add(entry.getKey() + ":" + getSimpleTypeName(entry.getValue()));
            } else {
                headerJoiner.add(entry.getKey());
            }
        }
        sb.append(headerJoiner).append("}:\n");

        // Data row
        sb.append(indent).append(INDENT);
        StringJoiner valueJoiner = new StringJoiner(", ");
        for (String field : fieldTypes.keySet()) {
            Object val = values.get(field);
            // A missing or null value leaves an empty cell, so fields a,b with b null produce the
            // row "x, ". Strings in a row are quoted only for a comma or a newline; unlike the
            // scalar writer, a colon does not trigger quoting.
            if (val == null) {
                valueJoiner.add("");
            } else if (val instanceof String str) {
                if (str.contains(",") || str.contains("\n")) {
                    valueJoiner.add("\"" + escapeString(str) + "\"");
                } else {
                    valueJoiner.add(str);
                }
            } else {
                valueJoiner.add(String.valueOf(val));
            }
        }
        sb.append(valueJoiner).append("\n");
    }

    /**
     * Every row follows the field list of itemClass, so a field that an item's map lacks becomes
     * an empty cell. For two users the output is "users[2]{name:str,age:i32}:" followed by "
     * Alice, 30" and "  Bob, 25".
     */
    private void serializeTypedArray(String name, List<?> list, Class<?> itemClass,
                                      StringBuilder sb, int depth) {
        // An empty list writes only "name[0]{}:" with no indent and no fields.
        if (list.isEmpty()) {
            sb.append(name).append("[0]{}:\n");
            return;
        }

        String indent = INDENT.repeat(depth);
        Map<String, Class<?>> fieldTypes = extractFieldTypes(itemClass);

        // Header: name[count]{field1:type1,field2:type2}:
        sb.append(indent).append(name).append("[").append(list.size()).append("]{");

        StringJoiner headerJoiner = new StringJoiner(",");
        for (Map.Entry<String, Class<?>> entry : fieldTypes.entrySet()) {
            if (includeTypes) {
                headerJoiner.add(entry.getKey() + ":" + getSimpleTypeName(entry.getValue()));
            } else {
                headerJoiner.add(entry.getKey());
            }
        }
        sb.append(headerJoiner).append("}:\n");

        // Data rows (CSV-style)
        for (Object item : list) {
            // Rows sit one INDENT deeper than their header.
            sb.append(indent).append(INDENT);

            Map<String, Object> itemMap = objectToMap(item);
            StringJoiner valueJoiner = new StringJoiner(", ");

            for (String field : fieldTypes.keySet()) {
                Object val = itemMap.get(field);
                if (val == null) {
                    valueJoiner.add("");
                } else if (val instanceof String str) {
                    if (str.contains(",") || str.contains("\n")) {
                        valueJoiner.add("\"" + escapeString(str) + "\"");
                    } else {
                        valueJoiner.add(str);
                    }
                } else {
                    valueJoiner.add(String.valueOf(val));
                }
            }
            sb.append(valueJoiner).append("\n");
        }
    }

    /**
     * The list parse runs first, and the first row it yields is returned.
     */
    @Override
    public <T> T deserialize(String data, Class<T> targetClass) {
        try {
            List<T> items = deserializeList(data, targetClass);
            // Text with no header, or with a header but no rows, yields an empty list, so null is
            // returned without trying the key:value form.
            return items.isEmpty() ? null : items.get(0);
        } catch (Exception e) {
            // Try parsing as simple key:value format (for single objects)
            logger.debug("TONL list deserialization failed, trying key:value format: {}", e.getMessage());
            try {
                // The key:value parse is reached only when deserializeList throws. A parse that
                // yields none of the target's fields fails too; the error reported is the first
                // failure, e.
                Map<String, Object> map = parseKeyValueFormat(data);
                if (Collections.disjoint(map.keySet(), extractFieldNames(targetClass))) throw e;
                return mapToObject(map, targetClass);
            } catch (Exception e2) {
                throw new OutputSerializationException("Failed to deserialize TONL: " + e.getMessage(),
                        e, OutputFormat.TONL, targetClass);
            }
        }
    }

    /**
     * Makes two passes over the lines: the first finds the header, and the second reads the rows
     * after it.
     */
    @Override
    public <T> List<T> deserializeList(String data, Class<T> itemClass) {
        try {
            List<T> result = new ArrayList<>();
            String[] lines = data.split("\n");

            String[] fieldNames = null;
            int dataStartIndex = 0;

            // Find typed array header: name[count]{field:type,...}:
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                // A header is a trimmed line that contains "[" and "{" and ends with ":". The
                // check braceStart > 0 also requires some text before the brace.
                if (line.contains("[") && line.contains("{") && line.endsWith(":")) {
                    int braceStart = line.indexOf('{');
                    int braceEnd = line.indexOf('}');
                    if (braceStart > 0 && braceEnd > braceStart) {
                        String fieldsStr = line.substring(braceStart + 1, braceEnd);
                        String[] fieldDefs = fieldsStr.split(",");
                        fieldNames = new String[fieldDefs.length];
                        for (int j = 0; j < fieldDefs.length; j++) {
                            String fieldDef = fieldDefs[j].trim();
                            int colonIdx = fieldDef.indexOf(':');
                            // The type after the first colon is dropped, so "{name:str,age:i32}"
                            // gives the field names name and age. The bracketed count is never
                            // read.
                            fieldNames[j] = colonIdx > 0 ? fieldDef.substring(0, colonIdx) : fieldDef;
                        }
                        // Only the first header counts; rows run from the next line onward.
                        dataStartIndex = i + 1;
                        break;
                    }
                }
            }

            // When no header is found, the result is an empty list rather than an exception.
            if (fieldNames == null) {
                return result;
            }

            // Parse data rows (CSV-style)
            for (int i = dataStartIndex; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.isEmpty()) continue;

                String[] values = parseCSVLine(line);
                if (values.length > 0) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int j = 0; j < fieldNames.length && j < values.length; j++) {
                        // Each cell is trimmed and converted by parseTextValue before it is stored
                        // under its field name.
                        map.put(fieldNames[j].trim(), parseTextValue(values[j].trim()));
                    }
                    result.add(mapToObject(map, itemClass));
                }
            }

            return result;

        } catch (Exception e) {
            throw new OutputSerializationException("Failed to deserialize TONL list: " + e.getMessage(),
                    e, OutputFormat.TONL, itemClass);
        }
    }

    /**
     * Always prints type names, whatever includeTypes is set to. The header uses count 1 because
     * deserialize reads only the first row.
     */
    @Override
    public String getFormatInstructions(Class<?> targetClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond in TONL format (Token-Optimized Notation Language).\n");
        sb.append("Format:\n```\n");
        Map<String, Class<?>> fields = extractFieldTypes(targetClass);
        sb.append("data[1]{");
        StringJoiner joiner = new StringJoiner(",");
        for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
            joiner.add(entry.getKey() + ":" + getSimpleTypeName(entry.getValue()));
        }
        sb.append(joiner).append("}:\n");
        sb.append("  <values comma-separated>\n");
        sb.append("```");
        return sb.toString();
    }

    /**
     * The template says "data[N]", but the parser never checks N against the actual number of
     * rows.
     */
    @Override
    public String getListFormatInstructions(Class<?> itemClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond in TONL format with typed array header.\n");
        sb.append("Format:\n```\n");
        Map<String, Class<?>> fields = extractFieldTypes(itemClass);
        sb.append("data[N]{");
        StringJoiner joiner = new StringJoiner(",");
        for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
            joiner.add(entry.getKey() + ":" + getSimpleTypeName(entry.getValue()));
        }
        sb.append(joiner).append("}:\n");
        sb.append("  <row1 values comma-separated>\n");
        sb.append("  <row2 values comma-separated>\n");
        sb.append("```\n");
        sb.append("Where N is the number of items. Types: str, i32, i64, f32, f64, bool");
        return sb.toString();
    }
}
