package com.zalsavan.tools.spi;

import java.util.List;
import java.util.Map;

/**
 * The user (or the LLM via a tool call) passed invalid input, e.g. a
 * malformed date or an unsupported format.
 *
 * <p>Not retryable (asking again with the same input will produce the
 * same failure).</p>
 */
public class ToolInputException extends ToolException {

    private final List<String> validationErrors;

    /**
     * @param toolName        Name of the tool the caller invoked.
     * @param validationErrors Per-field validation messages; may be
     *                         {@code null} or empty.
     */
    public ToolInputException(String toolName, List<String> validationErrors) {
        // The message and the attribute both get the same immutable copy, so the caller's list can
        // change afterwards without effect; List.copyOf throws if any entry is null.
        super(
            "Input validation failed for tool '" + toolName + "': "
                + (validationErrors == null || validationErrors.isEmpty()
                   ? "no detail"
                   : String.join("; ", validationErrors)),
            null,
            ErrorType.VALIDATION,
            toolName,
            0,
            false,
            Map.of("validationErrors", validationErrors == null
                                            ? List.of()
                                            : List.copyOf(validationErrors)));
        this.validationErrors = validationErrors == null ? List.of() : List.copyOf(validationErrors);
    }

    /** Convenience: a single validation error. */
    public ToolInputException(String toolName, String validationError) {
        // A null single error throws in List.of rather than reading "no detail".
        this(toolName, List.of(validationError));
    }

    public List<String> getValidationErrors() { return validationErrors; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-INPUT"; }
}
