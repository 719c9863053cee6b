package com.zalsavan.schema;

import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.metadata.ToolExampleSpec;
import com.zalsavan.roles.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates tool/function schemas in the format expected by LLM APIs.
 * Converts ActionMetadata into function calling format.
 */
public class ToolSchemaGenerator {
    
    // JSON schema keys
    private static final String KEY_TYPE = "type";
    private static final String KEY_FUNCTION = "function";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PARAMETERS = "parameters";
    private static final String KEY_PROPERTIES = "properties";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_EXAMPLES = "examples";
    
    // JSON schema type values
    private static final String TYPE_FUNCTION = "function";
    private static final String TYPE_OBJECT = "object";
    
    private boolean includeExamples = true;
    
    /**
     * Generates tool schemas for a list of roles.
     *
     * @param roles The roles to generate schemas for
     * @return Tool schemas as a list of maps
     */
    public List<Map<String, Object>> generateToolSchemas(List<Role> roles) {
        List<Map<String, Object>> tools = new ArrayList<>();
        for (Role role : roles) {
            for (ActionMetadata action : role.getActions()) {
                if (!action.isExposedToLLM()) {
                    continue;
                }
                tools.add(generateToolSchema(action));
            }
        }
        return tools;
    }
    
    /**
     * Enables or disables inclusion of examples in the generated schemas.
     *
     * @param includeExamples true to include examples, false to omit
     * @return this ToolSchemaGenerator instance for method chaining
     */
    public ToolSchemaGenerator withExamples(boolean includeExamples) {
        this.includeExamples = includeExamples;
        return this;
    }
    
    /**
     * Generates a tool schema for a single action in function calling format.
     *
     * @param action The action metadata to generate schema from
     * @return Tool schema as a map
     */
    public Map<String, Object> generateToolSchema(ActionMetadata action) {
        // LinkedHashMap keeps "type" before "function" and name, description, parameters, examples
        // in insertion order when serialized.
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put(KEY_TYPE, TYPE_FUNCTION);
        
        Map<String, Object> function = new LinkedHashMap<>();
        function.put(KEY_NAME, action.getName());
        function.put(KEY_DESCRIPTION, action.getDescription());
        // Parameters are always emitted, even for an action with no parameters, as an object with
        // empty properties and an empty required list.
        function.put(KEY_PARAMETERS, generateParametersSchema(action));
        
        // Add examples if enabled and available
        if (includeExamples && action.hasExamples()) {
            function.put(KEY_EXAMPLES, generateExamplesSchema(action));
        }
        
        tool.put(KEY_FUNCTION, function);
        
        return tool;
    }
    
    /**
     * Generates the examples section of the tool schema.
     *
     * @param action The action metadata containing examples
     * @return List of example maps
     */
    private List<Map<String, Object>> generateExamplesSchema(ActionMetadata action) {
        List<Map<String, Object>> examples = new ArrayList<>();
        
        for (ToolExampleSpec example : action.getExamples()) {
            Map<String, Object> exampleMap = new LinkedHashMap<>();
            
            // Add description if available
            if (example.hasDescription()) {
                exampleMap.put(KEY_DESCRIPTION, example.getDescription());
            }
            
            // Add input
            exampleMap.put("input", example.getInput());
            
            // Add output if available
            if (example.hasOutput()) {
                exampleMap.put("output", example.getOutput());
            }
            
            // Add negative example if applicable
            if (!example.isPositive()) {
                exampleMap.put("negative", true);
                // why_bad is added only for negative examples, and only when the text is not
                // empty.
                if (!example.getWhyBad().isEmpty()) {
                    exampleMap.put("why_bad", example.getWhyBad());
                }
            }
            
            examples.add(exampleMap);
        }
        
        return examples;
    }
    
    /**
     * Generates the parameters schema for an action.
     *
     * @param action The action metadata
     * @return Parameters schema as a map
     */
    private Map<String, Object> generateParametersSchema(ActionMetadata action) {
        // Plain HashMap here, so key order inside parameters and properties is not preserved,
        // unlike the outer tool map.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(KEY_TYPE, TYPE_OBJECT);
        
        Map<String, Object> properties = new HashMap<>();
        List<String> required = new ArrayList<>();
        
        for (ParamSpec param : action.getParameters()) {
            properties.put(param.getName(), generateParameterSchema(param));
            
            // Every parameter not marked optional is listed in required, in parameter order.
            if (!param.isOptional()) {
                required.add(param.getName());
            }
        }
        
        parameters.put(KEY_PROPERTIES, properties);
        parameters.put(KEY_REQUIRED, required);
        
        return parameters;
    }
    
    /**
     * Generates the schema for a single parameter.
     *
     * @param param The parameter metadata
     * @return Parameter schema as a map
     */
    private Map<String, Object> generateParameterSchema(ParamSpec param) {
        Map<String, Object> paramDef = new HashMap<>();
        
        // Map Java type to JSON Schema type
        paramDef.put(KEY_TYPE, mapJavaTypeToJsonSchemaType(param.getType()));
        paramDef.put(KEY_DESCRIPTION, param.getDescription());
        
        // Add enum values if type is an enum
        if (param.getType().isEnum()) {
            paramDef.put("enum", getEnumValues(param.getType()));
        }
        
        // Add default value if present
        if (param.hasDefaultValue()) {
            paramDef.put("default", param.getDefaultValue());
        }
        
        return paramDef;
    }
    
    /**
     * Maps Java types to JSON Schema types.
     *
     * @param javaType The Java type
     * @return The corresponding JSON Schema type
     */
    private String mapJavaTypeToJsonSchemaType(Class<?> javaType) {
        if (javaType == String.class || javaType == char.class || javaType == Character.class) {
            return "string";
        } else if (javaType == int.class || javaType == Integer.class ||
                   javaType == long.class || javaType == Long.class ||
                   javaType == short.class || javaType == Short.class ||
                   javaType == byte.class || javaType == Byte.class) {
            return "integer";
        } else if (javaType == double.class || javaType == Double.class ||
                   javaType == float.class || javaType == Float.class) {
            return "number";
        } else if (javaType == boolean.class || javaType == Boolean.class) {
            return "boolean";
        } else if (javaType.isArray() || List.class.isAssignableFrom(javaType)) {
            return "array";
        } else if (javaType.isEnum()) {
            return "string"; // Enums are serialized as strings
        } else {
            return TYPE_OBJECT;
        }
    }
    
    /**
     * Gets the enum values for an enum type.
     *
     * @param enumType The enum class
     * @return List of the enum constants' toString() values
     */
    private java.util.List<String> getEnumValues(Class<?> enumType) {
        List<String> values = new ArrayList<>();
        for (Object constant : enumType.getEnumConstants()) {
            // Values come from toString(), so an enum that overrides it advertises those strings
            // rather than constant names.
            values.add(constant.toString());
        }
        return values;
    }
    
    /**
     * Generates a simple text description of all tools for inclusion in prompts.
     *
     * @param roles The roles to generate descriptions for
     * @return Formatted tool descriptions with examples if available
     */
    public String generateToolsDescription(List<Role> roles) {
        StringBuilder sb = new StringBuilder();
        sb.append("Available tools:\n\n");
        
        for (Role role : roles) {
            for (ActionMetadata action : role.getActions()) {
                if (!action.isExposedToLLM()) {
                    continue;
                }
                
                // Basic tool information
                sb.append("- ").append(action.getName()).append(": ");
                sb.append(action.getDescription()).append("\n");
                
                // Parameters section
                if (!action.getParameters().isEmpty()) {
                    sb.append("  Parameters:\n");
                    
                    for (ParamSpec param : action.getParameters()) {
                        sb.append("  - ").append(param.getName());
                        sb.append(" (").append(param.getSimpleTypeName());
                        sb.append(param.isOptional() ? ", optional" : ", required");
                        sb.append("): ");
                        sb.append(param.getDescription()).append("\n");
                    }
                }
                
                // Examples section if enabled and available
                if (includeExamples && action.hasExamples()) {
                    sb.append("  Examples:\n");
                    
                    for (ToolExampleSpec example : action.getExamples()) {
                        // Indents each line after a newline in the example text so multi-line
                        // examples stay nested under the tool entry.
                        sb.append("  ").append(example.toFormattedString().replace("\n", "\n  "));
                    }
                }
                
                // Blank line after each tool separates entries in the prompt text.
                sb.append("\n");
            }
        }
        
        return sb.toString();
    }
}
