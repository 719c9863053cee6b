package com.zalsavan.output;

import java.util.List;

/**
 * Interface for serializing and deserializing data to/from various formats.
 * 
 * <p>Implementations handle the conversion between Java objects and string
 * representations in different formats (JSON, YAML, TOON, TONL, etc.).
 * 
 * @see OutputFormat
 * @see com.zalsavan.output.impl.JsonOutputSerializer
 * @see com.zalsavan.output.impl.ToonOutputSerializer
 */
public interface OutputSerializer {
    
    /**
     * Returns the output format this serializer handles.
     * 
     * @return the supported format
     */
    OutputFormat getFormat();
    
    /**
     * Serializes a Java object to a string in this format.
     * 
     * @param data the data to serialize
     * @param prettyPrint whether to use pretty printing (if supported)
     * @return the serialized string
     * @throws OutputSerializationException if serialization fails
     */
    String serialize(Object data, boolean prettyPrint);
    
    /**
     * Serializes a Java object with default formatting (pretty printed).
     * 
     * @param data the data to serialize
     * @return the serialized string
     * @throws OutputSerializationException if serialization fails
     */
    default String serialize(Object data) {
        // Pretty printing is the default for this overload.
        return serialize(data, true);
    }
    
    /**
     * Serializes a list of objects to a string in this format.
     * 
     * @param items the list of items to serialize
     * @param itemClass the class of items in the list
     * @param prettyPrint whether to use pretty printing
     * @return the serialized string
     * @throws OutputSerializationException if serialization fails
     */
    <T> String serializeList(List<T> items, Class<T> itemClass, boolean prettyPrint);
    
    /**
     * Serializes a list of objects with default formatting.
     * 
     * @param items the list of items to serialize
     * @param itemClass the class of items in the list
     * @return the serialized string
     * @throws OutputSerializationException if serialization fails
     */
    default <T> String serializeList(List<T> items, Class<T> itemClass) {
        // Pretty printing is the default here too, matching serialize(Object).
        return serializeList(items, itemClass, true);
    }
    
    /**
     * Deserializes a string to a Java object of the specified type.
     * 
     * @param data the string data to deserialize
     * @param targetClass the target class to deserialize into
     * @return the deserialized object
     * @throws OutputSerializationException if deserialization fails
     */
    <T> T deserialize(String data, Class<T> targetClass);
    
    /**
     * Deserializes a string to a list of Java objects.
     * 
     * @param data the string data to deserialize
     * @param itemClass the class of items in the list
     * @return the deserialized list
     * @throws OutputSerializationException if deserialization fails
     */
    <T> List<T> deserializeList(String data, Class<T> itemClass);
    
    /**
     * Returns format-specific instructions for LLMs on how to format responses.
     * 
     * <p>These instructions are included in prompts to guide the LLM to produce
     * output in the correct format. The instructions should be clear and concise.
     * 
     * <p>Example for JSON:
     * <pre>
     * Respond with a valid JSON object.
     * Format:
     * ```json
     * {
     *   "field1": "string",
     *   "field2": 0
     * }
     * ```
     * </pre>
     * 
     * @param targetClass the expected output class
     * @return format-specific instructions string
     */
    String getFormatInstructions(Class<?> targetClass);
    
    /**
     * Returns format-specific instructions for list responses.
     * 
     * @param itemClass the expected item class
     * @return format-specific instructions for list output
     */
    String getListFormatInstructions(Class<?> itemClass);
    
    /**
     * Returns whether this serializer supports the given data type.
     * 
     * @param dataClass the class to check
     * @return true if serialization is supported
     */
    boolean supportsType(Class<?> dataClass);
}
