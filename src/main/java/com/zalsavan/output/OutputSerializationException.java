package com.zalsavan.output;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when output serialization or deserialization fails.
 * 
 * <p>This exception provides detailed context about the format and operation
 * that caused the failure.
 */
public class OutputSerializationException extends ZalsaVanException {
    
    /**
     * Both fields are fixed at construction; targetType is null when the constructor without it
     * was used.
     */
    private final OutputFormat format;
    private final Class<?> targetType;
    
    /**
     * Creates a new serialization exception.
     * 
     * @param message the exception message
     * @param format the format being used
     */
    public OutputSerializationException(String message, OutputFormat format) {
        // The false flag is passed to ZalsaVanException by every constructor here, so all
        // serialization failures carry the same setting.
        super(message, false); // Non-recoverable by default
        this.format = format;
        this.targetType = null;
    }
    
    /**
     * Creates a new serialization exception with target type.
     * 
     * @param message the exception message
     * @param format the format being used
     * @param targetType the type involved in the operation
     */
    public OutputSerializationException(String message, OutputFormat format, Class<?> targetType) {
        super(message, false);
        this.format = format;
        this.targetType = targetType;
    }
    
    /**
     * Creates a new serialization exception with cause.
     * 
     * @param message the exception message
     * @param cause the underlying cause
     * @param format the format being used
     */
    public OutputSerializationException(String message, Throwable cause, OutputFormat format) {
        super(message, cause, false);
        this.format = format;
        this.targetType = null;
    }
    
    /**
     * Creates a new serialization exception with cause and target type.
     * 
     * @param message the exception message
     * @param cause the underlying cause
     * @param format the format being used
     * @param targetType the type involved in the operation
     */
    public OutputSerializationException(String message, Throwable cause, OutputFormat format, Class<?> targetType) {
        super(message, cause, false);
        this.format = format;
        this.targetType = targetType;
    }
    
    /**
     * Returns the format that caused the exception.
     * 
     * @return the output format
     */
    public OutputFormat getFormat() {
        return format;
    }
    
    /**
     * Returns the type involved in the failed operation, or null if none was given.
     * 
     * @return the target type, or null
     */
    public Class<?> getTargetType() {
        return targetType;
    }
    
    /**
     * Every reader of getMessage, including loggers and stack traces, sees the format suffix. For
     * example, "Failed to serialize to JSON [format=JSON, targetType=Foo]". A null format prints
     * as "format=null".
     */
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder(super.getMessage());
        sb.append(" [format=").append(format);
        if (targetType != null) {
            // The simple name keeps the suffix short. Nested or anonymous types may give a short
            // or empty name.
            sb.append(", targetType=").append(targetType.getSimpleName());
        }
        sb.append("]");
        return sb.toString();
    }
}
