package com.zalsavan.tools.method;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Emits a JSON Schema description of a {@link ToolMethod}'s parameter list, in the
 * shape that LLM function-calling APIs expect:
 *
 * <pre>{@code
 * {
 *   "type": "object",
 *   "properties": {
 *     "ticker": { "type": "string", "description": "ticker symbol" },
 *     "shares": { "type": "integer" }
 *   },
 *   "required": ["ticker", "shares"]
 * }
 * }</pre>
 *
 * <p>Type-mapping is intentionally lenient — anything we can't introspect collapses to
 * {@code { "type": "object" }} so the LLM can still call the tool with a free-form
 * JSON body.
 */
public final class JsonSchemaGenerator {

    private JsonSchemaGenerator() {}

    public static Map<String, Object> parametersSchema(ToolMethod tool) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        // Property order follows parameter declaration order because both maps are LinkedHashMaps.
        for (ToolParameter p : tool.parameters()) {
            properties.put(p.name(), parameterSchema(p));
            if (p.required()) required.add(p.name());
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // The required key is omitted rather than sent as an empty list when no parameter is
        // required.
        if (!required.isEmpty()) schema.put("required", required);
        return schema;
    }

    public static Map<String, Object> parameterSchema(ToolParameter param) {
        Map<String, Object> schema = typeSchema(param.type());
        // Calls isBlank on the description directly, so a parameter with a null description throws
        // here.
        if (!param.description().isBlank()) {
            schema.put("description", param.description());
        }
        return schema;
    }

    /**
     * Maps a Java type to a JSON Schema fragment. Unknown types degrade to
     * {@code {"type":"object"}} so the LLM is still free to pass any JSON value.
     */
    public static Map<String, Object> typeSchema(Type type) {
        Map<String, Object> out = new LinkedHashMap<>();

        if (type instanceof Class<?> clazz) {
            return primitiveOrSimple(clazz, out);
        }
        if (type instanceof ParameterizedType pt) {
            // Raw types of parameterized types are Classes in normal reflection, which this cast
            // assumes.
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            // Only List and Set count as arrays; other collections such as Queue fall through to
            // the object fallback.
            if (List.class.isAssignableFrom(raw) || Set.class.isAssignableFrom(raw)) {
                out.put("type", "array");
                // Recurses on the element type, e.g. List<Integer> gives
                // {"type":"array","items":{"type":"integer"}}.
                if (args.length == 1) out.put("items", typeSchema(args[0]));
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                out.put("type", "object");
                // Only value types are described; Map keys are always JSON strings, so args[0] is
                // ignored.
                if (args.length == 2) out.put("additionalProperties", typeSchema(args[1]));
                return out;
            }
        }
        // Fallback — let the LLM serialize whatever it wants
        out.put("type", "object");
        return out;
    }

    private static Map<String, Object> primitiveOrSimple(Class<?> clazz, Map<String, Object> out) {
        if (clazz == String.class || clazz == char.class || clazz == Character.class) {
            out.put("type", "string");
            return out;
        }
        if (clazz == int.class || clazz == Integer.class
                || clazz == long.class || clazz == Long.class
                || clazz == short.class || clazz == Short.class
                || clazz == byte.class || clazz == Byte.class) {
            out.put("type", "integer");
            return out;
        }
        if (clazz == float.class || clazz == Float.class
                || clazz == double.class || clazz == Double.class) {
            out.put("type", "number");
            return out;
        }
        if (clazz == boolean.class || clazz == Boolean.class) {
            out.put("type", "boolean");
            return out;
        }
        // Enums are sent as their constant names, e.g. an enum with BUY and SELL gives "enum":
        // ["BUY","SELL"].
        if (clazz.isEnum()) {
            out.put("type", "string");
            List<String> values = new ArrayList<>();
            for (Object constant : clazz.getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
            out.put("enum", values);
            return out;
        }
        // Array component types recurse, so int[] gives an array with integer items.
        if (clazz.isArray()) {
            out.put("type", "array");
            out.put("items", typeSchema(clazz.getComponentType()));
            return out;
        }
        out.put("type", "object");
        return out;
    }
}
