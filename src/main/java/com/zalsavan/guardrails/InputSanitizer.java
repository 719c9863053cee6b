package com.zalsavan.guardrails;

/**
 * SPI sanitizer declared through {@code @InputGuardrail(sanitizers = ...)}; run under the SANITIZE
 * failure action when a validator rejects a value.
 *
 * <p>Implementations are created reflectively and need a public no-argument constructor.
 */
@FunctionalInterface
public interface InputSanitizer {

    /** Returns the cleaned value; never null. */
    String sanitize(String value);
}
