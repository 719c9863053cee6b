package com.zalsavan.guardrails;

/**
 * SPI validator declared through {@code @InputGuardrail(validators = ...)}.
 *
 * <p>Implementations are created reflectively for every enforcement and need a public no-argument
 * constructor.
 */
public interface InputValidator {

    /** Returns true when {@code value} is acceptable. */
    boolean isValid(String value);

    /** When true, the validator is also applied to every parameter name. */
    default boolean validatesParameterNames() {
        // Off by default, so parameter names are validated only when an implementation opts in.
        return false;
    }
}
