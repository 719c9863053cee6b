package com.zalsavan.exceptions;

/**
 * Thrown when an LLM model doesn't support a requested capability.
 * 
 * <p>This exception is thrown during capability validation when the caller
 * requests functionality that the configured model or provider doesn't support.</p>
 * 
 * <p>Example usage:
 * <pre>{@code
 * if (!modelInfo.supportsStreaming()) {
 *     throw new LLMCapabilityException(
 *         "Streaming not supported",
 *         modelName, providerName, "streaming");
 * }
 * }</pre>
 */
public class LLMCapabilityException extends LLMException {

    private final String provider;
    private final String capability;

    /**
     * Creates an exception with details about the unsupported capability.
     *
     * @param message    Description of the capability issue
     * @param model      The model name
     * @param provider   The provider name
     * @param capability The capability that is not supported
     */
    public LLMCapabilityException(String message, String model, String provider, String capability) {
        // Always CAPABILITY_MISMATCH so handlers can identify unsupported capabilities.
        super(message, model, ErrorType.CAPABILITY_MISMATCH);
        this.provider = provider;
        this.capability = capability;
    }

    /**
     * Creates an exception with details about the unsupported capability and a cause.
     *
     * @param message    Description of the capability issue
     * @param cause      The underlying cause
     * @param model      The model name
     * @param provider   The provider name
     * @param capability The capability that is not supported
     */
    public LLMCapabilityException(String message, Throwable cause, String model, String provider, String capability) {
        super(message, cause, model, ErrorType.CAPABILITY_MISMATCH);
        this.provider = provider;
        this.capability = capability;
    }

    public String getProvider() {
        return provider;
    }

    public String getCapability() {
        return capability;
    }

    /**
     * Creates an exception for when streaming is not supported.
     */
    public static LLMCapabilityException streamingNotSupported(String model, String provider) {
        // The capability keys set here are "streaming", "vision" and "structured_output"; callers
        // matching on getCapability depend on these exact strings.
        return new LLMCapabilityException(
                String.format("Model '%s' (%s) does not support streaming. " +
                        "Use a model with streaming support, or use non-streaming chat methods.",
                        model, provider),
                model, provider, "streaming");
    }

    /**
     * Creates an exception for when vision/image input is not supported.
     */
    public static LLMCapabilityException visionNotSupported(String model, String provider) {
        return new LLMCapabilityException(
                String.format("Model '%s' (%s) does not support vision/image input. " +
                        "Use a multimodal model like GPT-4o, Claude Sonnet 4, or Gemini.",
                        model, provider),
                model, provider, "vision");
    }

    /**
     * Creates an exception for when structured output is not supported.
     */
    public static LLMCapabilityException structuredOutputNotSupported(String model, String provider) {
        return new LLMCapabilityException(
                String.format("Model '%s' (%s) does not support structured JSON output. " +
                        "Use a model with JSON mode support.",
                        model, provider),
                model, provider, "structured_output");
    }
}
