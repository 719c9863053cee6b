package com.zalsavan.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * Represents a JSON Schema for tool/function calling.
 */
@Getter
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ToolSchema {
    
    /**
     * Builder.Default keeps "object" when the builder does not set a type; without it the field
     * would be null and omitted from the JSON.
     */
    @JsonProperty("type")
    @Builder.Default
    private String type = "object";
    
    @JsonProperty("properties")
    private Map<String, Property> properties;
    
    @JsonProperty("required")
    private java.util.List<String> required;
    
    /**
     * Represents a property in the JSON Schema.
     */
    @Getter
    @Builder
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Property {
        @JsonProperty("type")
        private String type;
        
        @JsonProperty("description")
        private String description;
        
        @JsonProperty("enum")
        private java.util.List<String> enumValues;
    }
    
    /**
     * Custom builder to support chaining property additions.
     */
    public static class ToolSchemaBuilder {
        /**
         * Redeclaring the field starts every builder with an empty mutable map, so the property
         * methods below can add entries without a null check.
         */
        private Map<String, Property> properties = new HashMap<>();
        
        /**
         * Adds a property to the schema.
         *
         * @param name        The property name
         * @param type        The JSON schema type (string, number, boolean, array, object)
         * @param description The property description
         * @return This builder instance for chaining
         */
        public ToolSchemaBuilder property(String name, String type, String description) {
            // Putting an existing name again replaces the earlier property.
            this.properties.put(name, Property.builder()
                    .type(type)
                    .description(description)
                    .build());
            return this;
        }
        
        /**
         * Adds a property with enum values.
         *
         * @param name        The property name
         * @param type        The JSON schema type
         * @param description The property description
         * @param enumValues  The allowed enum values
         * @return This builder instance for chaining
         */
        public ToolSchemaBuilder property(String name, String type, String description, java.util.List<String> enumValues) {
            // A null enumValues list is left out of the JSON because of NON_NULL.
            this.properties.put(name, Property.builder()
                    .type(type)
                    .description(description)
                    .enumValues(enumValues)
                    .build());
            return this;
        }
    }
}
