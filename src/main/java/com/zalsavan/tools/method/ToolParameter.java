package com.zalsavan.tools.method;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * One parameter of a {@link ToolMethod}, in declaration order.
 *
 * @param name         name the LLM passes the argument under
 * @param description  description for the JSON schema ("" when none)
 * @param type         declared (possibly generic) Java type the argument is coerced to
 * @param required     whether the argument must be supplied
 * @param defaultValue default text, coerced like an LLM value; "" means no default
 */
public record ToolParameter(String name, String description, Type type, boolean required,
                            String defaultValue) {

    /**
     * A null description or default becomes "", so "" is the only "none" value downstream. A null
     * name or type throws NullPointerException.
     */
    public ToolParameter {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(type, "type");
        description = description == null ? "" : description;
        defaultValue = defaultValue == null ? "" : defaultValue;
    }
}
