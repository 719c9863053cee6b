package com.zalsavan.output;

import com.zalsavan.output.impl.JsonOutputSerializer;
import com.zalsavan.output.impl.TextOutputSerializer;
import com.zalsavan.output.impl.TonlOutputSerializer;
import com.zalsavan.output.impl.ToonOutputSerializer;
import com.zalsavan.output.impl.YamlOutputSerializer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registry for output format serializers.
 * 
 * <p>Provides access to serializers by format type and allows registration
 * of custom serializers.
 * 
 * @see OutputSerializer
 * @see OutputFormat
 */
public final class OutputSerializerRegistry {
    
    /**
     * Built eagerly at class load, so the defaults are in place before any caller can see the
     * instance.
     */
    private static final OutputSerializerRegistry INSTANCE = new OutputSerializerRegistry();
    
    /**
     * EnumMap is not thread-safe on its own; every access after construction goes through the
     * lock.
     */
    private final Map<OutputFormat, OutputSerializer> serializers;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    
    /**
     * The constructor fills the map without the lock. That is sound only because the instance is
     * not yet visible to other threads.
     */
    private OutputSerializerRegistry() {
        this.serializers = new EnumMap<>(OutputFormat.class);
        registerDefaults();
    }
    
    /**
     * Returns the singleton instance of the registry.
     * 
     * @return the registry instance
     */
    public static OutputSerializerRegistry getInstance() {
        return INSTANCE;
    }
    
    /**
     * Registers default serializers.
     */
    private void registerDefaults() {
        // Register built-in serializers
        serializers.put(OutputFormat.JSON, new JsonOutputSerializer());
        serializers.put(OutputFormat.YAML, new YamlOutputSerializer());
        serializers.put(OutputFormat.TOON, new ToonOutputSerializer());
        serializers.put(OutputFormat.TONL, new TonlOutputSerializer());
        serializers.put(OutputFormat.TEXT, new TextOutputSerializer());
    }
    
    /**
     * Gets the serializer for the specified format.
     * 
     * @param format the output format
     * @return the serializer instance
     * @throws IllegalArgumentException if no serializer is registered for the format
     */
    public OutputSerializer getSerializer(OutputFormat format) {
        // Only the lookup is guarded. The returned serializer is used after the lock is released,
        // so a serializer replaced concurrently may still finish a call in progress.
        lock.readLock().lock();
        try {
            OutputSerializer serializer = serializers.get(format);
            // A null format also ends here, because EnumMap.get(null) returns null.
            if (serializer == null) {
                throw new IllegalArgumentException("No serializer registered for format: " + format);
            }
            return serializer;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Registers a custom serializer for a format.
     * 
     * <p>If a serializer is already registered for the format, it will be replaced.
     * 
     * @param format the format to register for
     * @param serializer the serializer instance
     */
    public void register(OutputFormat format, OutputSerializer serializer) {
        // Checked before taking the lock, so bad arguments never block writers or readers.
        if (format == null || serializer == null) {
            throw new IllegalArgumentException("Format and serializer cannot be null");
        }
        lock.writeLock().lock();
        try {
            // Replaces any existing entry, including a built-in one, until reset() is called.
            serializers.put(format, serializer);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Checks if a serializer is registered for the given format.
     * 
     * @param format the format to check
     * @return true if a serializer is registered
     */
    public boolean hasSerializer(OutputFormat format) {
        lock.readLock().lock();
        try {
            return serializers.containsKey(format);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Convenience method to serialize data using the specified format.
     * 
     * @param data the data to serialize
     * @param format the output format
     * @param prettyPrint whether to use pretty printing
     * @return the serialized string
     * @throws OutputSerializationException if serialization fails
     */
    public String serialize(Object data, OutputFormat format, boolean prettyPrint) {
        // All convenience methods go through getSerializer, so an unregistered format throws
        // IllegalArgumentException, not OutputSerializationException.
        return getSerializer(format).serialize(data, prettyPrint);
    }
    
    /**
     * Convenience method to serialize data with pretty printing.
     * 
     * @param data the data to serialize
     * @param format the output format
     * @return the serialized string
     * @throws OutputSerializationException if serialization fails
     */
    public String serialize(Object data, OutputFormat format) {
        return serialize(data, format, true);
    }
    
    /**
     * Convenience method to deserialize data using the specified format.
     * 
     * @param data the string data to deserialize
     * @param format the output format
     * @param targetClass the target class
     * @return the deserialized object
     * @throws OutputSerializationException if deserialization fails
     */
    public <T> T deserialize(String data, OutputFormat format, Class<T> targetClass) {
        return getSerializer(format).deserialize(data, targetClass);
    }
    
    /**
     * Gets format-specific instructions for LLM prompts.
     * 
     * @param format the output format
     * @param targetClass the expected output class
     * @return format instructions string
     */
    public String getFormatInstructions(OutputFormat format, Class<?> targetClass) {
        return getSerializer(format).getFormatInstructions(targetClass);
    }
    
    /**
     * Gets format-specific instructions for list outputs.
     * 
     * @param format the output format
     * @param itemClass the expected item class
     * @return format instructions for list
     */
    public String getListFormatInstructions(OutputFormat format, Class<?> itemClass) {
        return getSerializer(format).getListFormatInstructions(itemClass);
    }
    
    /**
     * Checks if a format supports a specific data type.
     * 
     * @param format the output format
     * @param dataClass the class to check
     * @return true if supported
     */
    public boolean supportsType(OutputFormat format, Class<?> dataClass) {
        return getSerializer(format).supportsType(dataClass);
    }
    
    /**
     * Resets the registry to default state.
     * Clears all custom registrations and re-registers defaults.
     */
    public void reset() {
        // Clearing and re-registering happen under one write lock, so readers never see an empty
        // or partly filled map.
        lock.writeLock().lock();
        try {
            serializers.clear();
            // Fresh default instances are created; custom serializers and earlier default
            // instances are dropped.
            registerDefaults();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
