package com.zalsavan.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * An output parser wrapper that adds retry capability for parsing failures.
 * <p>
 * When parsing fails, this parser can generate a corrective prompt to ask
 * the LLM to fix its output format.
 *
 * <p>Example usage:
 * <pre>{@code
 * OutputParser<User> baseParser = JsonOutputParser.forType(User.class);
 * RetryableParser<User> parser = RetryableParser.wrap(baseParser)
 *     .maxRetries(3)
 *     .build();
 *
 * // Parse with automatic correction prompts
 * String correctionPrompt = parser.getCorrectionPrompt(failedOutput, error);
 * }</pre>
 *
 * @param <T> The type to parse into
 */
public class RetryableParser<T> implements OutputParser<T> {

    private final OutputParser<T> delegate;
    private final int maxRetries;
    /**
     * The attempt log is unsynchronized and grows with every parse until clearAttempts, so one
     * instance should not be shared across threads.
     */
    private final List<ParseAttempt> attempts;

    private RetryableParser(OutputParser<T> delegate, int maxRetries) {
        this.delegate = Objects.requireNonNull(delegate);
        this.maxRetries = maxRetries;
        this.attempts = new ArrayList<>();
    }

    /**
     * Wraps an OutputParser with retry capability.
     *
     * @param parser The parser to wrap
     * @param <T> The type to parse into
     * @return Builder for creating a RetryableParser
     */
    public static <T> Builder<T> wrap(OutputParser<T> parser) {
        return new Builder<>(parser);
    }

    @Override
    public ParseResult<T> parse(String output) {
        ParseResult<T> result = delegate.parse(output);
        // Every parse is logged, including those made inside parseWithRetry, so the attempt count
        // is retries plus one.
        attempts.add(new ParseAttempt(output, result.isSuccess(), result.getError()));
        return result;
    }

    @Override
    public Class<T> getTargetType() {
        return delegate.getTargetType();
    }

    @Override
    public String getFormatInstruction() {
        return delegate.getFormatInstruction();
    }

    @Override
    public String getSchemaDescription() {
        return delegate.getSchemaDescription();
    }

    /**
     * Generates an error correction prompt via the wrapped parser.
     *
     * @param failedOutput The output that failed to parse
     * @param error The parsing error
     * @return A prompt for the LLM to correct its output
     */
    public String getCorrectionPrompt(String failedOutput, String error) {
        return delegate.getErrorCorrectionPrompt(failedOutput, error);
    }

    /**
     * Attempts to parse with automatic retries (requires an LLM call function).
     *
     * @param initialOutput The initial LLM output to parse
     * @param llmFunction Function that calls the LLM with a correction prompt and returns new output
     * @return ParseResult with either success or final failure
     */
    public ParseResult<T> parseWithRetry(String initialOutput, Function<String, String> llmFunction) {
        String currentOutput = initialOutput;
        ParseResult<T> result = parse(currentOutput);
        int retryCount = 0;

        // With maxRetries of 3, the model is called at most 3 times and parse runs at most 4
        // times; with 0, no retry is made.
        while (result.isFailure() && retryCount < maxRetries) {
            // The correction prompt quotes the most recent failed output, not the initial one.
            String correctionPrompt = getCorrectionPrompt(currentOutput, result.getError());
            currentOutput = llmFunction.apply(correctionPrompt);
            result = parse(currentOutput);
            retryCount++;
        }

        return result;
    }

    /**
     * Gets the number of parse attempts made.
     *
     * @return Number of attempts
     */
    public int getAttemptCount() {
        return attempts.size();
    }

    /**
     * Gets all parse attempts for debugging.
     *
     * @return List of parse attempts
     */
    public List<ParseAttempt> getAttempts() {
        // A snapshot copy is returned, so callers cannot change the internal log.
        return List.copyOf(attempts);
    }

    /**
     * Gets the last parse attempt.
     *
     * @return The last attempt, or null if no attempts made
     */
    public ParseAttempt getLastAttempt() {
        return attempts.isEmpty() ? null : attempts.get(attempts.size() - 1);
    }

    /**
     * Clears the list of parse attempts.
     */
    public void clearAttempts() {
        attempts.clear();
    }

    /**
     * Gets the maximum number of retries configured.
     *
     * @return Max retries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Represents a single parse attempt for debugging.
     */
    public record ParseAttempt(String output, boolean success, String error) {}

    /**
     * Builder for RetryableParser.
     */
    public static class Builder<T> {
        private final OutputParser<T> parser;
        private int maxRetries = 3;

        private Builder(OutputParser<T> parser) {
            this.parser = parser;
        }

        public Builder<T> maxRetries(int maxRetries) {
            // Negative values are clamped to zero, which disables retries.
            this.maxRetries = Math.max(0, maxRetries);
            return this;
        }

        public RetryableParser<T> build() {
            // A null parser is rejected by the constructor at build time, not when wrap is called.
            return new RetryableParser<>(parser, maxRetries);
        }
    }
}
