package com.zalsavan.tools.method;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Tool whose shape was extracted from an annotated Java method via reflection.
 *
 * <p>Holds the live {@link java.lang.reflect.Method handle} so per-call invocation is
 * cheap (just {@code method.invoke}) and the {@code target} instance lets non-static
 * tool methods dispatch through their bean.
 *
 * <p>Argument coercion is done via Jackson — we accept the LLM-supplied
 * {@code Map<String,Object>}, materialize a positional {@code Object[]} in the
 * order of {@link #parameters}, and convert each value to the parameter's declared
 * Java type via {@code mapper.convertValue}. This handles primitives, enums,
 * collections, POJOs, and any record/Map shapes consistently.
 */
public record StaticToolMethod(String name,
                               String description,
                               List<String> keywords,
                               boolean idempotent,
                               Object target,
                               Method method,
                               List<ToolParameter> parameters,
                               Type returnType) implements ToolMethod {

    public StaticToolMethod {
        Objects.requireNonNull(name,        "name");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(keywords,    "keywords");
        Objects.requireNonNull(target,      "target");
        Objects.requireNonNull(method,      "method");
        Objects.requireNonNull(parameters,  "parameters");
        Objects.requireNonNull(returnType,  "returnType");
        if (name.isBlank()) {
            throw new IllegalArgumentException("StaticToolMethod.name cannot be blank");
        }
        if (description.isBlank()) {
            throw new IllegalArgumentException(
                    "StaticToolMethod.description cannot be blank — "
                            + "the LLM relies on this to decide when to call the tool");
        }
        // Positional invocation needs exactly one ToolParameter per method parameter, or
        // coerceArgs would build an array of the wrong length.
        if (parameters.size() != method.getParameterCount()) {
            throw new IllegalArgumentException(
                    "parameters.size() (" + parameters.size() + ") does not match "
                            + "method.getParameterCount() (" + method.getParameterCount() + ") for " + method);
        }
        keywords   = List.copyOf(keywords);
        parameters = List.copyOf(parameters);
    }

    @Override
    public Map<String, Object> parametersSchema() {
        return JsonSchemaGenerator.parametersSchema(this);
    }

    @Override
    public Object invoke(Map<String, Object> args, ObjectMapper mapper) throws Exception {
        // Null args are treated as empty, so required parameters without defaults still throw
        // instead of passing nulls.
        Object[] coerced = coerceArgs(args == null ? Map.of() : args, mapper);
        return invokeCoerced(coerced);
    }

    /**
     * Invokes after parameters have already been shaped by {@link #materializeArguments},
     * so the values are passed positionally without being coerced twice.
     */
    Object invokeMaterialized(Map<String, Object> args) throws Exception {
        // Values are taken as stored and not coerced again; a missing name yields null, which
        // fails at invoke for primitive parameters.
        Object[] materialized = new Object[parameters.size()];
        for (int index = 0; index < parameters.size(); index++) {
            materialized[index] = args.get(parameters.get(index).name());
        }
        return invokeCoerced(materialized);
    }
    
    private Object invokeCoerced(Object[] coerced) throws Exception {
        try {
            return method.invoke(target, coerced);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "Method " + method + " is not accessible — make it public", e);
        } catch (InvocationTargetException e) {
            // Re-throw the underlying cause so callers see a clean stack
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // Unwraps the reflection wrapper so callers catch the tool's own exception type; the
            // order puts unchecked ones first.
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err)          throw err;
            if (cause instanceof Exception ex)       throw ex;
            // Throwable that's neither — wrap so the invoke signature is honoured
            throw new RuntimeException("Tool '" + name + "' threw "
                    + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }

    /**
     * Returns coerced values by parameter name in declaration order, for later use by
     * invokeMaterialized.
     */
    Map<String, Object> materializeArguments(Map<String, Object> args, ObjectMapper mapper) {
        Object[] coerced = coerceArgs(args == null ? Map.of() : args, mapper);
        Map<String, Object> materialized = new LinkedHashMap<>();
        for (int index = 0; index < parameters.size(); index++) {
            materialized.put(parameters.get(index).name(), coerced[index]);
        }
        return materialized;
    }

    /**
     * Resolves each declared parameter from the args map and converts to its Java type.
     * Required parameters that are missing throw {@link IllegalArgumentException};
     * optional parameters fall back to {@link ToolParameter#defaultValue()} (or null).
     */
    private Object[] coerceArgs(Map<String, Object> args, ObjectMapper mapper) {
        Object[] out = new Object[parameters.size()];
        // Copies args so removing matched names never mutates the caller's map; leftover unknown
        // keys are ignored.
        Map<String, Object> remaining = new LinkedHashMap<>(args);

        for (int i = 0; i < parameters.size(); i++) {
            ToolParameter p = parameters.get(i);
            // An explicit JSON null is treated the same as a missing key.
            Object raw = remaining.remove(p.name());

            if (raw == null) {
                // The default wins even for required parameters; it is a string and is coerced
                // like any LLM value, e.g. "0" to int 0.
                if (!p.defaultValue().isEmpty()) {
                    raw = p.defaultValue();
                } else if (p.required()) {
                    throw new IllegalArgumentException(
                            "Tool '" + name + "' missing required parameter '" + p.name()
                                    + "' (declared @ToolParam type "
                                    + typeName(p.type()) + ")");
                } else if (p.type() instanceof Class<?> cls && cls.isPrimitive()) {
                    // Java primitives can't be null — report the misconfiguration
                    // clearly instead of failing in reflection with a confusing error.
                    throw new IllegalArgumentException(
                            "Tool '" + name + "' parameter '" + p.name()
                                    + "' has primitive type " + cls.getSimpleName()
                                    + " marked required=false but no defaultValue — "
                                    + "Java primitives cannot be null. Either set a "
                                    + "defaultValue (e.g. defaultValue = \"0\") or "
                                    + "remove required=false.");
                } else {
                    out[i] = null;
                    continue;
                }
            }

            try {
                out[i] = coerce(raw, p.type(), mapper);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(
                        "Tool '" + name + "' parameter '" + p.name()
                                + "' failed coercion to " + typeName(p.type())
                                + ": " + e.getMessage(), e);
            }
        }
        return out;
    }

    private static Object coerce(Object value, Type targetType, ObjectMapper mapper) {
        TypeFactory tf = mapper.getTypeFactory();
        // Builds a full JavaType so generic targets such as List<Long> convert their elements, not
        // only the raw container.
        JavaType jt = tf.constructType(targetType);
        return mapper.convertValue(value, jt);
    }

    private static String typeName(Type t) {
        if (t instanceof Class<?> c) return c.getSimpleName();
        return t.getTypeName();
    }
}
