/*
 * Wraps a tool whose parameter schema arrives as a ready-made map instead of being derived from a
 * Java method, and invokes it by passing the argument map straight to a caller-supplied handler.
 * Every construction path (the shorter constructors, of, and the Builder) ends in the compact
 * constructor, which checks required fields and copies keywords and schema. Because parameters()
 * is empty, argument metadata is available only through parametersSchema. The execution rule can
 * be set only through the builder or the full eight-argument constructor; the other paths leave it
 * null.
 */
package com.zalsavan.tools.method;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.security.ExecutionRule;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Programmatically-built tool method.
 *
 * <p>For tools whose parameter shape isn't known at compile time — typically external
 * tool registries that supply their own JSON Schema.
 * The {@link #handler} receives the raw args map (never null) and is responsible for
 * translating them into whatever its underlying API needs.
 */
public record DynamicToolMethod(String name,
                                String description,
                                boolean idempotent,
                                boolean requiresConfirmation,
                                List<String> keywords,
                                Map<String, Object> parametersSchema,
                                Handler handler,
                                com.zalsavan.security.ExecutionRule execution) implements ToolMethod {

    /** Functional handler invoked with the LLM-supplied args. */
    @FunctionalInterface
    public interface Handler {
        /**
         * Whatever this throws reaches callers of invoke unwrapped, since invoke adds no catch.
         */
        Object invoke(Map<String, Object> args) throws Exception;
    }

    public DynamicToolMethod(String name,
                             String description,
                             boolean idempotent,
                             boolean requiresConfirmation,
                             List<String> keywords,
                             Map<String, Object> parametersSchema,
                             Handler handler) {
        // Delegates with a null execution rule.
        this(name, description, idempotent, requiresConfirmation, keywords,
                parametersSchema, handler, null);
    }

    /**
     * Null checks run before the blank checks, so a missing name or description fails with a
     * NullPointerException naming the field rather than failing inside isBlank.
     */
    public DynamicToolMethod {
        Objects.requireNonNull(name,             "name");
        Objects.requireNonNull(description,      "description");
        Objects.requireNonNull(parametersSchema, "parametersSchema");
        Objects.requireNonNull(handler,          "handler");

        if (name.isBlank()) {
            throw new IllegalArgumentException("DynamicToolMethod.name cannot be blank");
        }
        if (description.isBlank()) {
            throw new IllegalArgumentException(
                    "DynamicToolMethod.description cannot be blank — "
                            + "the LLM relies on this to decide when to call the tool");
        }

        // A null keywords list becomes empty; List.copyOf and Map.copyOf reject null elements,
        // keys and values, and the copies stop later edits to the caller's collections from
        // reaching this record. The copied map's iteration order is unspecified, so the schema's
        // key order is not kept.
        keywords         = keywords == null ? List.of() : List.copyOf(keywords);
        parametersSchema = Map.copyOf(parametersSchema);
    }

    /**
     * Convenience constructor for the common case where the tool is not flagged for
     * confirmation and has no keywords.
     */
    public DynamicToolMethod(String name,
                             String description,
                             boolean idempotent,
                             Map<String, Object> parametersSchema,
                             Handler handler) {
        // Defaults to no confirmation, no keywords and no execution rule.
        this(name, description, idempotent, false, List.of(), parametersSchema, handler);
    }

    public static DynamicToolMethod of(String name,
                                       String description,
                                       boolean idempotent,
                                       Map<String, Object> parametersSchema,
                                       Handler handler) {
        return new DynamicToolMethod(name, description, idempotent, false, List.of(),
                parametersSchema, handler);
    }

    /**
     * Begin a fluent builder; it also allows setting an
     * {@link Builder#execution(ExecutionRule)} rule.
     */
    public static Builder builder(String name) {
        // The name is not checked here; a null or blank name fails only when build() runs the
        // constructor's checks.
        return new Builder(name);
    }

    /** Fluent builder for {@link DynamicToolMethod}. */
    public static final class Builder {
        private final String name;
        /**
         * Starting blank means build() throws IllegalArgumentException unless description() is
         * called with non-blank text.
         */
        private String description = "";
        private boolean idempotent;
        private boolean requiresConfirmation;
        private List<String> keywords = List.of();
        /**
         * An empty schema passes validation, so a builder with no parametersSchema call still
         * builds.
         */
        private Map<String, Object> parametersSchema = Map.of();
        /**
         * Left null, build() fails with a NullPointerException naming "handler".
         */
        private Handler handler;
        private com.zalsavan.security.ExecutionRule execution = null;

        private Builder(String name) { this.name = name; }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder idempotent(boolean idempotent) {
            this.idempotent = idempotent;
            return this;
        }

        public Builder requiresConfirmation(boolean requiresConfirmation) {
            this.requiresConfirmation = requiresConfirmation;
            return this;
        }

        public Builder keywords(List<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder parametersSchema(Map<String, Object> parametersSchema) {
            this.parametersSchema = parametersSchema;
            return this;
        }

        public Builder execution(com.zalsavan.security.ExecutionRule execution) {
            this.execution = execution;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public DynamicToolMethod build() {
            // Each call validates and copies again, so one builder can yield several independent
            // instances.
            return new DynamicToolMethod(name, description, idempotent, requiresConfirmation,
                    keywords, parametersSchema, handler, execution);
        }
    }

    @Override
    public List<ToolParameter> parameters() {
        // The schema lives only in the parametersSchema component; nothing is reflected into
        // ToolParameter entries.
        return List.of();
    }

    /**
     * No coercion happens, so values reach the handler in whatever shape the caller decoded them.
     */
    @Override
    public Object invoke(Map<String, Object> args, ObjectMapper mapper) throws Exception {
        // mapper unused — handler receives raw args
        return handler.invoke(args == null ? Map.of() : args);
    }
}
