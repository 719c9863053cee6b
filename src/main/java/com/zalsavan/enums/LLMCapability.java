package com.zalsavan.enums;

/**
 * Common LLM capabilities that providers can support.
 */
public enum LLMCapability {
    /** Supports streaming responses */
    STREAMING,

    /** Supports structured JSON output */
    STRUCTURED_OUTPUT,

    /** Supports image/vision inputs */
    VISION
}
