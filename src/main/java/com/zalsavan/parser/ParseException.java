package com.zalsavan.parser;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when output parsing fails.
 * <p>
 * This exception includes the raw output that failed to parse, providing
 * useful context for debugging and error correction.
 *
 * <p>Example usage:
 * <pre>{@code
 * try {
 *     User user = parser.parseOrThrow(rawOutput);
 * } catch (ParseException e) {
 *     System.err.println("Parse failed: " + e.getMessage());
 *     System.err.println("Raw output was: " + e.getRawOutput());
 * }
 * }</pre>
 */
public class ParseException extends ZalsaVanException {

    private final String rawOutput;
    private final String expectedFormat;

    /**
     * Creates a ParseException with just a message.
     *
     * @param message The error message
     */
    public ParseException(String message) {
        // The cast selects the (message, rawOutput) overload and avoids ambiguity with the
        // Throwable overload.
        this(message, (String) null);
    }

    /**
     * Creates a ParseException with a message and raw output.
     *
     * @param message The error message
     * @param rawOutput The raw output that failed to parse
     */
    public ParseException(String message, String rawOutput) {
        // Every constructor passes false to the base exception as its second flag.
        super(message, false);
        this.rawOutput = rawOutput;
        this.expectedFormat = null;
    }

    /**
     * Creates a ParseException with full context.
     *
     * @param message The error message
     * @param rawOutput The raw output that failed to parse
     * @param expectedFormat The expected format description
     */
    public ParseException(String message, String rawOutput, String expectedFormat) {
        super(message, false);
        this.rawOutput = rawOutput;
        this.expectedFormat = expectedFormat;
    }

    /**
     * Creates a ParseException with a cause.
     *
     * @param message The error message
     * @param rawOutput The raw output that failed to parse
     * @param cause The underlying exception
     */
    public ParseException(String message, String rawOutput, Throwable cause) {
        super(message, cause, false);
        this.rawOutput = rawOutput;
        this.expectedFormat = null;
    }

    /**
     * Returns the raw output that failed to parse.
     *
     * @return The raw output, or null if not available
     */
    public String getRawOutput() {
        return rawOutput;
    }

    /**
     * Returns the expected format description.
     *
     * @return The expected format, or null if not specified
     */
    public String getExpectedFormat() {
        return expectedFormat;
    }

    /**
     * Returns a truncated version of the raw output for logging.
     *
     * @param maxLength Maximum length to return
     * @return Truncated output with ellipsis if needed
     */
    public String getTruncatedRawOutput(int maxLength) {
        if (rawOutput == null) {
            return null;
        }
        // A negative maxLength makes substring throw.
        if (rawOutput.length() <= maxLength) {
            return rawOutput;
        }
        // The ellipsis is added after the cut, so the result can be maxLength plus three
        // characters.
        return rawOutput.substring(0, maxLength) + "...";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ParseException: ").append(getMessage());
        if (rawOutput != null) {
            sb.append("\nRaw output (truncated): ").append(getTruncatedRawOutput(200));
        }
        if (expectedFormat != null) {
            sb.append("\nExpected format: ").append(expectedFormat);
        }
        return sb.toString();
    }
}
