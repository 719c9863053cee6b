package com.zalsavan.metadata;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Specification of one declared action parameter: its name, Java type, description, whether it
 * may be omitted, and its default value.
 *
 * <p>The default is kept as text and converted to {@link #getType()} at invocation time
 * ({@code TypeConverter}). A parameter with a default is always optional, because the executor
 * only applies defaults to optional parameters.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class ParamSpec {

    private final String name;
    private final Class<?> type;
    private final String description;
    private final boolean optional;
    /** Default value text; "" means no default. */
    private final String defaultValue;

    /**
     * @param name         parameter name as it appears in the invocation map; must be non-blank
     * @param type         declared Java type; must be non-null
     * @param description  description shown to the LLM (null becomes "")
     * @param optional     whether the parameter may be omitted
     * @param defaultValue default value text (null or "" means none)
     */
    public ParamSpec(String name, Class<?> type, String description, boolean optional,
                     String defaultValue) {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("parameter name cannot be blank");
        }
        this.name = name;
        this.type = Objects.requireNonNull(type, "type");
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? "" : defaultValue;
        this.optional = optional || !this.defaultValue.isEmpty();
    }

    public boolean hasDefaultValue() {
        return !defaultValue.isEmpty();
    }

    /** Simple name of the declared type, e.g. {@code String} or {@code List}. */
    public String getSimpleTypeName() {
        return type.getSimpleName();
    }

    /** True when the declared type is exactly {@link String}. */
    public boolean isString() {
        return type == String.class;
    }
}
