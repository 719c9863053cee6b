package com.zalsavan.spi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Interface for tool registry - allows external implementations to provide tool discovery.
 *
 * <p>This separates the tool registry implementation from tool usage, allowing
 * different registry implementations.
 */
public interface ToolRegistry {

    /**
     * Register a tool in the registry.
     *
     * @param entry the tool registry entry
     */
    void register(ToolRegistryEntry entry);

    /**
     * Unregister a tool by name.
     *
     * @param name the tool name
     * @return true if a tool was removed
     */
    boolean unregister(String name);

    /**
     * Find a tool by name.
     *
     * @param name the tool name
     * @return Optional containing the tool if found
     */
    Optional<ToolRegistryEntry> get(String name);

    /**
     * Get all registered tools.
     *
     * @return list of all tool entries
     */
    List<ToolRegistryEntry> getAll();

    /**
     * Find tools by tag.
     *
     * @param tag the tag to search for
     * @return list of matching tool entries
     */
    List<ToolRegistryEntry> findByTag(String tag);

    /**
     * Find tools by predicate.
     *
     * @param predicate the predicate to filter tools
     * @return list of matching tool entries
     */
    List<ToolRegistryEntry> find(Predicate<ToolRegistryEntry> predicate);

    /**
     * Search tools by keyword.
     *
     * @param keyword the keyword to search
     * @return list of matching tool entries
     */
    List<ToolRegistryEntry> search(String keyword);

    /**
     * Get the number of registered tools.
     *
     * @return tool count
     */
    int size();

    /**
     * Clear all registered tools.
     */
    void clear();

    /**
     * Create an in-memory tool registry.
     *
     * @return a new in-memory tool registry
     */
    static ToolRegistry inMemory() {
        return new InMemoryToolRegistry();
    }

    /**
     * Normalize tool name by trimming it and converting it to lowercase.
     */
    static String normalize(String toolName) {
        // Locale.ROOT keeps the lowercase result independent of the default locale, so one name
        // always maps to one key; a null name throws NullPointerException.
        return Objects.requireNonNull(toolName, "toolName").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Tool registry entry containing tool metadata.
     */
    record ToolRegistryEntry(
        String name,
        String description,
        List<ToolParameter> parameters,
        List<String> tags,
        Map<String, Object> metadata,
        ToolType type
    ) {

        /**
         * Create a builder for tool entry.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Builder for creating tool registry entries.
         */
        public static class Builder {
            private String name;
            private String description;
            private final List<ToolParameter> parameters = new ArrayList<>();
            private final List<String> tags = new ArrayList<>();
            private final Map<String, Object> metadata = new HashMap<>();
            /**
             * Entries that never call type() default to FUNCTION; an explicit type(null) is stored
             * as null.
             */
            private ToolType type = ToolType.FUNCTION;

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public Builder parameter(String name, String type, String description) {
                // The short form always marks the parameter required with no default value.
                parameters.add(new ToolParameter(name, type, description, true, null));
                return this;
            }

            public Builder parameter(ToolParameter parameter) {
                parameters.add(parameter);
                return this;
            }

            public Builder optionalParameter(String name, String type, String description, Object defaultValue) {
                // Optional parameters carry a default value, which may be null.
                parameters.add(new ToolParameter(name, type, description, false, defaultValue));
                return this;
            }

            public Builder tags(String... tags) {
                // A null varargs array makes Arrays.asList throw; null elements are accepted here
                // but make build() throw in List.copyOf.
                this.tags.addAll(Arrays.asList(tags));
                return this;
            }

            public Builder metadata(String key, Object value) {
                this.metadata.put(key, value);
                return this;
            }

            public Builder type(ToolType type) {
                this.type = type;
                return this;
            }

            public ToolRegistryEntry build() {
                // A name of only whitespace is rejected; the name is stored as given, without
                // normalize().
                if (name == null || name.isBlank()) {
                    throw new IllegalStateException("Tool name is required");
                }

                // The copies detach the entry from later builder calls; List.copyOf and Map.copyOf
                // throw on null elements, keys or metadata values, so such inputs fail only at
                // build time.
                return new ToolRegistryEntry(
                    name,
                    description != null ? description : "",
                    List.copyOf(parameters),
                    List.copyOf(tags),
                    Map.copyOf(metadata),
                    type
                );
            }
        }
    }

    /**
     * Tool parameter definition.
     */
    record ToolParameter(
        String name,
        String type,
        String description,
        boolean required,
        Object defaultValue
    ) {}

    /**
     * Tool type classification.
     */
    enum ToolType {
        FUNCTION,
        WEB_SERVICE,
        MCP_TOOL,
        LLM,
        COMPOSITE
    }
}
