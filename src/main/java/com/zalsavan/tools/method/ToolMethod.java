package com.zalsavan.tools.method;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * Uniform invocation surface for tool methods — both static-discovered (from
 * annotated code via reflection) and dynamic (built programmatically, e.g. by
 * external-tool registries).
 */
public sealed interface ToolMethod permits StaticToolMethod, DynamicToolMethod {

    String name();

    String description();

    boolean idempotent();

    /**
     * Keywords used when ranking which tools to expose to the LLM for a given
     * query. Defaults to empty unless the implementation supplies them.
     */
    default List<String> keywords() {
        // StaticToolMethod supplies its own keywords through its record accessor, overriding this
        // default.
        return List.of();
    }

    /**
     * If {@code true}, the tool should only run after the user has explicitly
     * confirmed the call.
     *
     * <p>Use this for any tool whose effects are outward (sends email, places an
     * order, deletes data, etc.). Read-only or internally-scoped tools should
     * leave this {@code false} to keep the loop fast.
     */
    default boolean requiresConfirmation() {
        // Only DynamicToolMethod can set this flag; StaticToolMethod inherits false.
        return false;
    }

    /** Parameter metadata in declaration order. */
    List<ToolParameter> parameters();

    /**
     * JSON-Schema description of the parameter list.
     * Used when sending tool catalogs to LLMs supporting function-calling.
     */
    Map<String, Object> parametersSchema();

    /**
     * Invoke the tool with LLM-supplied args, keyed by parameter name.
     *
     * @param args     args from the LLM (may be null; treated as empty)
     * @param mapper   shared ObjectMapper for type coercion
     * @return         the return value of the underlying method (may be null)
     * @throws Exception surfaces whichever checked/runtime exception the
     *                   underlying method threw
     */
    Object invoke(Map<String, Object> args, ObjectMapper mapper) throws Exception;
}
