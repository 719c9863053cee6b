package com.zalsavan.output.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.zalsavan.output.AbstractOutputSerializer;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializationException;

import java.util.List;
import java.util.Map;

/**
 * YAML implementation of {@link com.zalsavan.output.OutputSerializer} using Jackson YAML.
 *
 * <p>Supports all types and nested structures. YAML is always written in block style, so the
 * pretty-print flag has no effect.
 *
 * @see OutputFormat#YAML
 */
public class YamlOutputSerializer extends AbstractOutputSerializer {

    private final ObjectMapper objectMapper;

    /**
     * Creates a new YAML serializer: no "---" document marker, minimal quoting, null fields
     * omitted and unknown properties ignored when reading.
     */
    public YamlOutputSerializer() {
        super(OutputFormat.YAML);
        YAMLFactory factory = YAMLFactory.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .build();
        this.objectMapper = new ObjectMapper(factory)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public String serialize(Object data, boolean prettyPrint) {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new OutputSerializationException(
                "Failed to serialize to YAML", e, OutputFormat.YAML, data.getClass()
            );
        }
    }

    @Override
    public <T> String serializeList(List<T> items, Class<T> itemClass, boolean prettyPrint) {
        // A list is written as a YAML sequence of "- " items.
        return serialize(items, prettyPrint);
    }

    @Override
    public <T> T deserialize(String data, Class<T> targetClass) {
        try {
            return objectMapper.readValue(data, targetClass);
        } catch (JsonProcessingException e) {
            throw new OutputSerializationException(
                "Failed to deserialize from YAML", e, OutputFormat.YAML, targetClass
            );
        }
    }

    @Override
    public <T> List<T> deserializeList(String data, Class<T> itemClass) {
        try {
            return objectMapper.readValue(
                data,
                objectMapper.getTypeFactory().constructCollectionType(List.class, itemClass)
            );
        } catch (JsonProcessingException e) {
            throw new OutputSerializationException(
                "Failed to deserialize list from YAML", e, OutputFormat.YAML, itemClass
            );
        }
    }

    @Override
    public String getFormatInstructions(Class<?> targetClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond with valid YAML.\n");
        sb.append("Format:\n");
        sb.append("```yaml\n");
        for (Map.Entry<String, Class<?>> entry : extractFieldTypes(targetClass).entrySet()) {
            sb.append(entry.getKey()).append(": ").append(getYamlTypeExample(entry.getValue())).append("\n");
        }
        sb.append("```");
        return sb.toString();
    }

    @Override
    public String getListFormatInstructions(Class<?> itemClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Respond with a valid YAML list.\n");
        sb.append("Format:\n");
        sb.append("```yaml\n");
        Map<String, Class<?>> fields = extractFieldTypes(itemClass);
        if (fields.isEmpty()) {
            sb.append("- {}\n");
        }
        // The first field opens the item with "- ", the others are aligned under it.
        String prefix = "- ";
        for (Map.Entry<String, Class<?>> entry : fields.entrySet()) {
            sb.append(prefix).append(entry.getKey()).append(": ")
                .append(getYamlTypeExample(entry.getValue())).append("\n");
            prefix = "  ";
        }
        sb.append("```");
        return sb.toString();
    }

    /**
     * Returns a YAML example value for the given type.
     */
    private String getYamlTypeExample(Class<?> type) {
        if (type == String.class) return "string";
        if (type == int.class || type == Integer.class) return "0";
        if (type == long.class || type == Long.class) return "0";
        if (type == double.class || type == Double.class) return "0.0";
        if (type == float.class || type == Float.class) return "0.0";
        if (type == boolean.class || type == Boolean.class) return "true";
        if (List.class.isAssignableFrom(type)) return "[]";
        return "{}"; // Maps and nested objects
    }
}
