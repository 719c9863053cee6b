package com.zalsavan.parser;

import java.util.Optional;

/**
 * Interface for parsing LLM text output into structured Java objects.
 * <p>
 * OutputParsers translate the natural language output from LLMs into strongly-typed
 * objects, handling common issues like markdown formatting, extra text, and
 * schema validation.
 *
 * <p>Example usage:
 * <pre>{@code
 * // Create a parser for a POJO
 * OutputParser<User> parser = JsonOutputParser.forType(User.class);
 *
 * // Parse LLM output
 * String llmOutput = llmClient.chat("Extract user info as JSON...");
 * ParseResult<User> result = parser.parse(llmOutput);
 *
 * if (result.isSuccess()) {
 *     User user = result.get();
 * } else {
 *     // Handle parsing error
 *     String error = result.getError();
 * }
 * }</pre>
 *
 * @param <T> The type to parse LLM output into
 */
public interface OutputParser<T> {

    /**
     * Parses the raw LLM text output into a structured object.
     *
     * @param output The raw text output from the LLM
     * @return ParseResult containing the parsed value or error details
     */
    ParseResult<T> parse(String output);

    /**
     * Parses the output, throwing ParseException on failure.
     *
     * @param output The raw text output from the LLM
     * @return The parsed value
     * @throws ParseException if parsing fails
     */
    default T parseOrThrow(String output) throws ParseException {
        // Built on parse, so implementations need only return a ParseResult and get the throwing
        // and Optional forms for free.
        ParseResult<T> result = parse(output);
        if (result.isSuccess()) {
            return result.get();
        }
        // The raw output is carried into the exception so callers can log it or build a correction
        // prompt.
        throw new ParseException(result.getError(), result.getRawOutput());
    }

    /**
     * Parses the output, returning an Optional if successful.
     *
     * @param output The raw text output from the LLM
     * @return Optional containing the parsed value, or empty if parsing failed
     */
    default Optional<T> parseOptional(String output) {
        ParseResult<T> result = parse(output);
        // Optional.of is safe here because isSuccess requires a non-null value.
        return result.isSuccess() ? Optional.of(result.get()) : Optional.empty();
    }

    /**
     * Returns the type this parser produces.
     *
     * @return The target class
     */
    Class<T> getTargetType();

    /**
     * Returns the expected format instruction for the LLM.
     * This text should be included in the prompt to guide the LLM's output format.
     *
     * @return Format instructions for the LLM
     */
    String getFormatInstruction();

    /**
     * Returns a schema description for the target type.
     *
     * @return Schema description
     */
    String getSchemaDescription();

    /**
     * Returns an error correction prompt if parsing failed.
     * This can be used to ask the LLM to fix its output.
     *
     * @param failedOutput The output that failed to parse
     * @param error The parsing error message
     * @return A prompt asking the LLM to correct its output
     */
    default String getErrorCorrectionPrompt(String failedOutput, String error) {
        // The prompt repeats the failed output in full and appends this parser's current format
        // instruction, so the model is shown both its mistake and the expected shape.
        return String.format("""
                Your previous response could not be parsed correctly.

                Error: %s

                Your response was:
                %s

                Please provide your response again in the correct format:
                %s
                """, error, failedOutput, getFormatInstruction());
    }
}
