/*
 * Converts objects to and from JSON text with Jackson and builds JSON samples for prompts. Two
 * mappers share one configuration and differ only in indentation: serialize picks one by the
 * prettyPrint flag, serializeList passes the list straight to serialize, and both deserialize
 * methods read with the compact mapper. The instruction builders take field names and types from
 * extractFieldTypes and render each type as a placeholder value through getJsonTypeExample.
 */
package com.zalsavan.output.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zalsavan.output.AbstractOutputSerializer;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializationException;

import java.util.List;
import java.util.Map;

/**
 * JSON implementation of {@link com.zalsavan.output.OutputSerializer} using Jackson.
 * 
 * <p>This is the default serializer for standard JSON output.
 * It supports all types and nested structures.
 * 
 * @see OutputFormat#JSON
 */
public class JsonOutputSerializer extends AbstractOutputSerializer {
    
    /**
     * Compact mapper: it leaves out null-valued properties, reads and writes fields of any
     * visibility even without getters, and ignores JSON keys that have no matching field instead
     * of failing.
     */
    private final ObjectMapper objectMapper;
    /**
     * Made as a copy of objectMapper after that mapper is configured, so it inherits all three
     * settings and adds only indentation.
     */
    private final ObjectMapper prettyMapper;
    
    /**
     * Creates a new JSON serializer with default configuration.
     */
    public JsonOutputSerializer() {
        super(OutputFormat.JSON);
        
        // Configure for non-pretty printing
        this.objectMapper = new ObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        // Pretty printing variant
        this.prettyMapper = objectMapper.copy()
            .enable(SerializationFeature.INDENT_OUTPUT);
    }
    
    @Override
    public String serialize(Object data, boolean prettyPrint) {
        try {
            // The two mappers produce the same values and differ only in layout.
            ObjectMapper mapper = prettyPrint ? prettyMapper : objectMapper;
            return mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new OutputSerializationException(
                "Failed to serialize to JSON", e, OutputFormat.JSON, data.getClass()
            );
        }
    }
    
    @Override
    public <T> String serializeList(List<T> items, Class<T> itemClass, boolean prettyPrint) {
        // JSON handles lists directly through generic Object serialization
        return serialize(items, prettyPrint);
    }
    
    @Override
    public <T> T deserialize(String data, Class<T> targetClass) {
        try {
            // Indentation has no effect on reading, so the compact mapper handles every input.
            return objectMapper.readValue(data, targetClass);
        } catch (JsonProcessingException e) {
            throw new OutputSerializationException(
                "Failed to deserialize from JSON", e, OutputFormat.JSON, targetClass
            );
        }
    }
    
    @Override
    public <T> List<T> deserializeList(String data, Class<T> itemClass) {
        try {
            // Passing a List type built with the item class, rather than List.class alone, makes
            // Jackson build each element as itemClass instead of a generic map.
            return objectMapper.readValue(
                data, 
                objectMapper.getTypeFactory().constructCollectionType(List.class, itemClass)
            );
        } catch (JsonProcessingException e) {
            throw new OutputSerializationException(
                "Failed to deserialize list from JSON", e, OutputFormat.JSON, itemClass
            );
        }
    }
    
    @Override
    public String getFormatInstructions(Class<?> targetClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond with a valid JSON object.\n");
        sb.append("Format:\n");
        sb.append("```json\n");
        
        // Extract fields for schema guidance
        Map<String, Class<?>> fields = extractFieldTypes(targetClass);
        sb.append("{\n");
        
        int i = 0;
        for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
            sb.append("  \"").append(entry.getKey()).append("\": ");
            sb.append(getJsonTypeExample(entry.getValue()));
            // The pre-increment puts a comma after every entry but the last. With three fields, i
            // becomes 1 and 2 (comma) and then 3 (no comma), which keeps the sample valid JSON.
            // With no fields the sample is an empty object.
            if (++i < fields.size()) sb.append(",");
            sb.append("\n");
        }
        
        sb.append("}\n```");
        return sb.toString();
    }
    
    @Override
    public String getListFormatInstructions(Class<?> itemClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond with a valid JSON array.\n");
        sb.append("Format:\n");
        sb.append("```json\n[\n");
        
        Map<String, Class<?>> fields = extractFieldTypes(itemClass);
        sb.append("  {\n");
        
        int i = 0;
        for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
            sb.append("    \"").append(entry.getKey()).append("\": ");
            sb.append(getJsonTypeExample(entry.getValue()));
            if (++i < fields.size()) sb.append(",");
            sb.append("\n");
        }
        
        // Closes the one sample object and then the array.
        sb.append("  }\n]\n```");
        return sb.toString();
    }
    
    /**
     * Returns a JSON-formatted example value for the given type.
     */
    private String getJsonTypeExample(Class<?> type) {
        // The checks run in order and end in a fallback of "{}", so any type not matched here,
        // such as short, char, enums or arrays, is shown as an object. long and float reuse the
        // int and double placeholders.
        if (type == String.class) return "\"string\"";
        if (type == int.class || type == Integer.class) return "0";
        if (type == long.class || type == Long.class) return "0";
        if (type == double.class || type == Double.class) return "0.0";
        if (type == float.class || type == Float.class) return "0.0";
        if (type == boolean.class || type == Boolean.class) return "true";
        if (List.class.isAssignableFrom(type)) return "[]";
        if (Map.class.isAssignableFrom(type)) return "{}";
        return "{}"; // For nested objects
    }
}
