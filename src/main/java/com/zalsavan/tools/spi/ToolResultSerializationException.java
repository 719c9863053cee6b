package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * Thrown when a tool returned a value that couldn't be serialized
 * for transport back to the LLM.
 *
 * <p><b>Retryable: no</b> — a retry will produce the same serialization
 * failure.</p>
 */
public class ToolResultSerializationException extends ToolException {

    /**
     * May be null; the message then omits the " for type" suffix and the map stays empty.
     */
    private final String returnType;

    public ToolResultSerializationException(String toolName,
                                             String returnType,
                                             Throwable cause) {
        // Status 0 marks a failure with no HTTP meaning; PARSE_ERROR is the closest category.
        super("Tool '" + toolName + "' result serialization failed"
                + (returnType != null ? " for type " + returnType : ""),
              cause,
              ErrorType.PARSE_ERROR,
              toolName,
              0,
              /* retryable */ false,
              returnType != null ? Map.of("returnType", returnType) : Map.of());
        this.returnType = returnType;
    }

    public String getReturnType() { return returnType; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-SERIALIZATION"; }
}
