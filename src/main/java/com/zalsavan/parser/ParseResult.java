package com.zalsavan.parser;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Represents the result of parsing LLM output.
 * <p>
 * This class provides a safe way to handle parsing results without exceptions,
 * allowing for graceful degradation and error recovery strategies.
 *
 * <p>Example usage:
 * <pre>{@code
 * ParseResult<User> result = parser.parse(llmOutput);
 *
 * // Using isSuccess/isFailure
 * if (result.isSuccess()) {
 *     User user = result.get();
 * }
 *
 * // Using map/flatMap for transformations
 * ParseResult<String> nameResult = result.map(User::getName);
 *
 * // Using ifSuccess for side effects
 * result.ifSuccess(user -> log.info("Parsed user: {}", user));
 *
 * // Using getOrElse for defaults
 * User user = result.getOrElse(User.DEFAULT);
 * }</pre>
 *
 * @param <T> The type of parsed value
 */
public final class ParseResult<T> {

    private final T value;
    private final String error;
    private final List<String> validationErrors;
    private final String rawOutput;
    private final long parseTimeMs;

    private ParseResult(T value, String error, List<String> validationErrors, String rawOutput, long parseTimeMs) {
        this.value = value;
        this.error = error;
        // Validation errors are copied into an immutable list, so later changes to the caller's
        // list do not affect the result. Null becomes an empty list, never null.
        this.validationErrors = validationErrors != null ? List.copyOf(validationErrors) : List.of();
        this.rawOutput = rawOutput;
        this.parseTimeMs = parseTimeMs;
    }

    /**
     * Creates a successful parse result.
     *
     * @param value The parsed value
     * @param rawOutput The original raw output
     * @param parseTimeMs Time taken to parse in milliseconds
     * @param <T> The type of parsed value
     * @return A successful ParseResult
     */
    public static <T> ParseResult<T> success(T value, String rawOutput, long parseTimeMs) {
        // A null value would make isSuccess return false, so success results must hold a value.
        Objects.requireNonNull(value, "value cannot be null for success result");
        return new ParseResult<>(value, null, null, rawOutput, parseTimeMs);
    }

    /**
     * Creates a successful parse result with minimal info.
     *
     * @param value The parsed value
     * @param <T> The type of parsed value
     * @return A successful ParseResult
     */
    public static <T> ParseResult<T> success(T value) {
        return success(value, null, 0);
    }

    /**
     * Creates a failed parse result.
     *
     * @param error The error message
     * @param rawOutput The original raw output that failed to parse
     * @param <T> The type of parsed value
     * @return A failed ParseResult
     */
    public static <T> ParseResult<T> failure(String error, String rawOutput) {
        Objects.requireNonNull(error, "error cannot be null for failure result");
        return new ParseResult<>(null, error, null, rawOutput, 0);
    }

    /**
     * Creates a failed parse result with validation errors.
     *
     * @param error The error message
     * @param validationErrors List of validation error messages
     * @param rawOutput The original raw output
     * @param <T> The type of parsed value
     * @return A failed ParseResult
     */
    public static <T> ParseResult<T> validationFailure(String error, List<String> validationErrors, String rawOutput) {
        // Neither argument is checked, so a validation failure built with a null error reports
        // isFailure, yet getError returns null.
        return new ParseResult<>(null, error, validationErrors, rawOutput, 0);
    }

    /**
     * Checks if parsing was successful.
     *
     * @return true if successful
     */
    public boolean isSuccess() {
        // Both conditions are needed: a failure has a null value, and a result with an error
        // counts as failed even if a value is present.
        return value != null && error == null;
    }

    /**
     * Checks if parsing failed.
     *
     * @return true if failed
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Gets the parsed value.
     *
     * @return The parsed value
     * @throws IllegalStateException if parsing failed
     */
    public T get() {
        if (isFailure()) {
            throw new IllegalStateException("Cannot get value from failed result: " + error);
        }
        return value;
    }

    /**
     * Gets the parsed value or a default if parsing failed.
     *
     * @param defaultValue The value to return on failure
     * @return The parsed value or default
     */
    public T getOrElse(T defaultValue) {
        return isSuccess() ? value : defaultValue;
    }

    /**
     * Gets the error message if parsing failed.
     *
     * @return The error message, or null if successful
     */
    public String getError() {
        return error;
    }

    /**
     * Gets the list of validation errors.
     *
     * @return List of validation error messages (empty if no validation errors)
     */
    public List<String> getValidationErrors() {
        return validationErrors;
    }

    /**
     * Gets the raw output that was parsed.
     *
     * @return The raw output, or null if not captured
     */
    public String getRawOutput() {
        return rawOutput;
    }

    /**
     * Gets the time taken to parse in milliseconds.
     *
     * @return Parse time in milliseconds
     */
    public long getParseTimeMs() {
        return parseTimeMs;
    }

    /**
     * Converts to an Optional.
     *
     * @return Optional containing the value, or empty if parsing failed
     */
    public Optional<T> toOptional() {
        return isSuccess() ? Optional.of(value) : Optional.empty();
    }

    /**
     * Maps the parsed value to a new type.
     *
     * @param mapper Function to transform the value
     * @param <U> The new type
     * @return A new ParseResult with the transformed value, or the same failure
     */
    public <U> ParseResult<U> map(Function<? super T, ? extends U> mapper) {
        if (isSuccess()) {
            // A null mapper result makes success throw NullPointerException, because a success
            // result cannot hold null.
            return success(mapper.apply(value), rawOutput, parseTimeMs);
        }
        // A new instance is built only to change the type parameter; the error, validation errors,
        // raw output and timing carry over.
        return new ParseResult<>(null, error, validationErrors, rawOutput, parseTimeMs);
    }

    /**
     * Flat-maps the parsed value to another ParseResult.
     *
     * @param mapper Function that returns a ParseResult
     * @param <U> The new type
     * @return The result of the flat-mapping, or the same failure
     */
    public <U> ParseResult<U> flatMap(Function<? super T, ParseResult<U>> mapper) {
        if (isSuccess()) {
            return mapper.apply(value);
        }
        return new ParseResult<>(null, error, validationErrors, rawOutput, parseTimeMs);
    }

    /**
     * Performs an action if parsing was successful.
     *
     * @param action The action to perform with the value
     * @return This result for chaining
     */
    public ParseResult<T> ifSuccess(Consumer<? super T> action) {
        if (isSuccess()) {
            action.accept(value);
        }
        return this;
    }

    /**
     * Performs an action if parsing failed.
     *
     * @param action The action to perform with the error message
     * @return This result for chaining
     */
    public ParseResult<T> ifFailure(Consumer<String> action) {
        if (isFailure()) {
            action.accept(error);
        }
        return this;
    }

    /**
     * Performs different actions based on success or failure.
     *
     * @param successAction Action if successful
     * @param failureAction Action if failed
     */
    public void ifSuccessOrElse(Consumer<? super T> successAction, Consumer<String> failureAction) {
        if (isSuccess()) {
            successAction.accept(value);
        } else {
            failureAction.accept(error);
        }
    }

    @Override
    public String toString() {
        if (isSuccess()) {
            return "ParseResult.Success[" + value + "]";
        }
        return "ParseResult.Failure[" + error + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParseResult<?> that = (ParseResult<?>) o;
        // Equality looks only at the value and the error, so results that differ in raw output,
        // timing or validation errors compare equal.
        return Objects.equals(value, that.value) && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, error);
    }
}
