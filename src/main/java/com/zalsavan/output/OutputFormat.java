package com.zalsavan.output;

import java.util.Locale;

/**
 * Enum representing supported output formats for serialization/deserialization.
 * 
 * <p>Each format has different characteristics for token efficiency and complexity:
 * <ul>
 *   <li>{@link #JSON} - Standard format, best for complex nested structures</li>
 *   <li>{@link #YAML} - Human-readable, good for configuration-like data</li>
 *   <li>{@link #TOON} - Token-efficient, good for simple schemas</li>
 *   <li>{@link #TONL} - Typed Object Notation, balance of efficiency and complexity</li>
 *   <li>{@link #TEXT} - Raw text output, no structured serialization</li>
 * </ul>
 * 
 * @see OutputSerializer
 * @see com.zalsavan.output.impl.JsonOutputSerializer
 * @see com.zalsavan.output.impl.ToonOutputSerializer
 */
public enum OutputFormat {
    
    /**
     * Standard JSON format.
     * - Best for: Complex nested structures, APIs
     */
    JSON("json", "application/json", true),
    
    /**
     * YAML format.
     * - Best for: Configuration data, human-readable output
     */
    YAML("yaml", "application/x-yaml", true),
    
    /**
     * TOON (Token-Oriented Object Notation) format.
     * - Best for: Simple schemas, token-sensitive scenarios
     */
    TOON("toon", "text/x-toon", true),
    
    /**
     * TONL (Typed Object Notation Language) format.
     * - Best for: Structured data with typed fields
     */
    TONL("tonl", "text/x-tonl", true),
    
    /**
     * Plain text format.
     * - Best for: Simple responses, no structure needed
     * - No nesting (raw text only)
     */
    TEXT("txt", "text/plain", false);
    
    /**
     * Fixed per constant; the built-in serializers in this package read none of these fields.
     */
    private final String extension;
    private final String mimeType;
    private final boolean supportsNesting;
    
    OutputFormat(String extension, String mimeType, boolean supportsNesting) {
        this.extension = extension;
        this.mimeType = mimeType;
        this.supportsNesting = supportsNesting;
    }
    
    /**
     * Returns the file extension for this format.
     * 
     * @return file extension without dot (e.g., "json")
     */
    public String getExtension() {
        return extension;
    }
    
    /**
     * Returns the MIME type for this format.
     * 
     * @return MIME type string
     */
    public String getMimeType() {
        return mimeType;
    }
    
    /**
     * Returns whether this format supports nested structures.
     * 
     * @return true if nested objects are supported
     */
    public boolean supportsNesting() {
        return supportsNesting;
    }
    
    /**
     * Parses a format string (case-insensitive) to OutputFormat.
     * 
     * @param value the format string (e.g., "json", "TOON", "ToNl")
     * @return the corresponding OutputFormat, or TEXT for null or blank input
     * @throws IllegalArgumentException if the format string is not recognized
     */
    public static OutputFormat fromString(String value) {
        // Null, empty or whitespace-only input means "no format given" and maps to TEXT rather
        // than throwing.
        if (value == null || value.isBlank()) {
            return TEXT; // Default fallback
        }
        
        // Locale.ROOT keeps the upper-casing locale-independent, so "tonl" becomes "TONL" even
        // under a default locale with different casing rules for i. Only constant names match, so
        // "text" is accepted but the extension "txt" is not.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        try {
            return OutputFormat.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            // The message shows the caller's original string, not the normalized one, so it
            // matches what was passed in.
            throw new IllegalArgumentException(
                "Unknown output format: " + value + ". Supported: JSON, YAML, TOON, TONL, TEXT"
            );
        }
    }
}
