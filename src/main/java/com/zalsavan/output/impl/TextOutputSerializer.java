/*
 * Handles plain text. Values are written with String.valueOf and lists one item per line. Reading
 * turns the raw string into a String, Integer, Double or Boolean, and fails for other types and
 * for all lists. The prompt instructions are fixed strings that ignore the class passed in.
 */
package com.zalsavan.output.impl;

import com.zalsavan.output.AbstractOutputSerializer;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializationException;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text implementation of {@link com.zalsavan.output.OutputSerializer}.
 * 
 * <p>This serializer handles plain text output without structured data processing.
 * 
 * @see OutputFormat#TEXT
 */
public class TextOutputSerializer extends AbstractOutputSerializer {

    private static final Logger logger = LoggerFactory.getLogger(TextOutputSerializer.class);

    /**
     * Creates a new text serializer.
     */
    public TextOutputSerializer() {
        super(OutputFormat.TEXT);
    }
    
    @Override
    public String serialize(Object data, boolean prettyPrint) {
        // A null value gives an empty string instead of "null", and prettyPrint has no effect in
        // this format.
        if (data == null) {
            return "";
        }
        return String.valueOf(data);
    }
    
    @Override
    public <T> String serializeList(List<T> items, Class<T> itemClass, boolean prettyPrint) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        
        // Null elements still become "null" here; ["a", "b"] gives "a\nb".
        return items.stream()
            .map(String::valueOf)
            .collect(Collectors.joining("\n"));
    }
    
    @Override
    public <T> T deserialize(String data, Class<T> targetClass) {
        // For String type, return data directly
        if (targetClass.isAssignableFrom(String.class)) {
            // This is true for String and for any supertype such as Object or CharSequence, so
            // those targets get the raw string unchanged, null included.
            return (T) data;
        }
        
        // For other types, try basic conversion
        try {
            // Attempt to parse basic primitives
            if (targetClass == Integer.class || targetClass == int.class) {
                // Surrounding whitespace is trimmed, so " 42 " gives 42. "4.2" throws
                // NumberFormatException, which the catch logs before the shared exception below is
                // thrown.
                return (T) Integer.valueOf(data.trim());
            }
            if (targetClass == Double.class || targetClass == double.class) {
                return (T) Double.valueOf(data.trim());
            }
            if (targetClass == Boolean.class || targetClass == boolean.class) {
                // Boolean.valueOf never throws: anything other than "true" in any case, such as
                // "yes", becomes false.
                return (T) Boolean.valueOf(data.trim());
            }
        } catch (Exception e) {
            logger.debug("Primitive deserialization failed for type {}: {}", targetClass.getSimpleName(), e.getMessage());
        }
        
        // Reached both after a failed parse and for unsupported targets such as Long.
        throw new OutputSerializationException(
            "Text deserialization only supports String and basic primitives. Target: " + targetClass.getName(),
            OutputFormat.TEXT
        );
    }
    
    @Override
    public <T> List<T> deserializeList(String data, Class<T> itemClass) {
        // List deserialization is not supported for plain text
        throw new OutputSerializationException(
            "List deserialization not supported for plain text format",
            OutputFormat.TEXT
        );
    }
    
    @Override
    public String getFormatInstructions(Class<?> targetClass) {
        return "Respond with plain text.";
    }
    
    @Override
    public String getListFormatInstructions(Class<?> itemClass) {
        return "Respond with plain text, one item per line.";
    }
}
