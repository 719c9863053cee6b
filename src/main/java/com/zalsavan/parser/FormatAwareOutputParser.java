package com.zalsavan.parser;

import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializationException;
import com.zalsavan.output.OutputSerializer;
import com.zalsavan.output.OutputSerializerRegistry;

import java.util.Locale;

/**
 * Format-aware output parser that supports JSON, YAML, TOON, TONL, and TEXT formats.
 * <p>
 * This parser uses the appropriate serializer based on the specified format,
 * providing consistent parsing behavior across different output formats.
 *
 * <p>Example usage:
 * <pre>{@code
 * // Create a JSON parser (default)
 * OutputParser<User> jsonParser = FormatAwareOutputParser.json(User.class);
 *
 * // Create a YAML parser
 * OutputParser<User> yamlParser = FormatAwareOutputParser.yaml(User.class);
 *
 * // Create a TONL parser
 * OutputParser<User> tonlParser = FormatAwareOutputParser.tonl(User.class);
 *
 * // Parse output
 * ParseResult<User> result = parser.parse("{\"name\": \"John\", \"age\": 30}");
 * if (result.isSuccess()) {
 *     User user = result.get();
 * }
 * }</pre>
 * <p>
 * <b>Note:</b> Construction fails if the chosen format's serializer does not support
 * the target type.
 *
 * @param <T> The type to deserialize into
 * @see OutputFormat
 * @see OutputSerializer
 * @see OutputSerializerRegistry
 */
public class FormatAwareOutputParser<T> implements OutputParser<T> {

    private final Class<T> targetType;
    private final OutputFormat format;
    private final OutputSerializer serializer;
    private final boolean isListOutput;

    /**
     * Creates a new format-aware output parser.
     *
     * @param targetType The class to deserialize into
     * @param format The output format to use
     */
    public FormatAwareOutputParser(Class<T> targetType, OutputFormat format) {
        this(targetType, format, false);
    }

    /**
     * Creates a new format-aware output parser with list support.
     *
     * @param targetType The class to deserialize into
     * @param format The output format to use
     * @param isListOutput Whether to parse multiple items
     */
    public FormatAwareOutputParser(Class<T> targetType, OutputFormat format, boolean isListOutput) {
        this.targetType = targetType;
        this.format = format;
        // The serializer is looked up once here and kept for the parser's lifetime, so every parse
        // and instruction call uses the same instance for this format.
        this.serializer = OutputSerializerRegistry.getInstance().getSerializer(format);
        this.isListOutput = isListOutput;

        // Validate format compatibility
        if (!serializer.supportsType(targetType)) {
            throw new IllegalArgumentException(
                "Format " + format + " does not support type " + targetType.getSimpleName() + ". " +
                "Consider using JSON or YAML for complex nested structures.");
        }
    }

    /**
     * Creates a JSON parser for the specified type.
     *
     * @param targetType The class to deserialize into
     * @param <T> The type
     * @return FormatAwareOutputParser configured for JSON
     */
    public static <T> FormatAwareOutputParser<T> json(Class<T> targetType) {
        return new FormatAwareOutputParser<>(targetType, OutputFormat.JSON);
    }

    /**
     * Creates a YAML parser for the specified type.
     *
     * @param targetType The class to deserialize into
     * @param <T> The type
     * @return FormatAwareOutputParser configured for YAML
     */
    public static <T> FormatAwareOutputParser<T> yaml(Class<T> targetType) {
        return new FormatAwareOutputParser<>(targetType, OutputFormat.YAML);
    }

    /**
     * Creates a TOON parser for the specified type.
     *
     * @param targetType The class to deserialize into
     * @param <T> The type
     * @return FormatAwareOutputParser configured for TOON
     */
    public static <T> FormatAwareOutputParser<T> toon(Class<T> targetType) {
        return new FormatAwareOutputParser<>(targetType, OutputFormat.TOON);
    }

    /**
     * Creates a TONL parser for the specified type.
     *
     * @param targetType The class to deserialize into
     * @param <T> The type
     * @return FormatAwareOutputParser configured for TONL
     */
    public static <T> FormatAwareOutputParser<T> tonl(Class<T> targetType) {
        return new FormatAwareOutputParser<>(targetType, OutputFormat.TONL);
    }

    /**
     * Creates a TEXT parser for the specified type.
     *
     * @param targetType The class to deserialize into
     * @param <T> The type
     * @return FormatAwareOutputParser configured for TEXT
     */
    public static <T> FormatAwareOutputParser<T> text(Class<T> targetType) {
        return new FormatAwareOutputParser<>(targetType, OutputFormat.TEXT);
    }

    /**
     * Creates a parser with the specified format.
     *
     * @param targetType The class to deserialize into
     * @param format The output format
     * @param <T> The type
     * @return FormatAwareOutputParser configured for the specified format
     */
    public static <T> FormatAwareOutputParser<T> forFormat(Class<T> targetType, OutputFormat format) {
        return new FormatAwareOutputParser<>(targetType, format);
    }

    @Override
    public ParseResult<T> parse(String output) {
        // Wall-clock milliseconds; only the success path reports the elapsed time, and failures
        // always carry zero.
        long start = System.currentTimeMillis();

        try {
            // Clean the output text
            String cleanedText = cleanOutput(output);

            // Use the serializer to deserialize
            T result = serializer.deserialize(cleanedText, targetType);

            // The original uncleaned output is stored, not the cleaned text, so callers and
            // correction prompts see exactly what the model returned. ParseResult.success rejects
            // a null value, and the resulting exception is caught below as an unexpected error.
            return ParseResult.success(result, output, System.currentTimeMillis() - start);

        } catch (OutputSerializationException e) {
            return ParseResult.failure(
                "Failed to parse " + format + " output: " + e.getMessage(),
                output);
        } catch (Exception e) {
            // Any other runtime failure, including a null deserialized value, is turned into a
            // failure result, so parse never throws for bad input.
            return ParseResult.failure(
                "Unexpected error parsing " + format + " output: " + e.getMessage(),
                output);
        }
    }

    @Override
    public Class<T> getTargetType() {
        return targetType;
    }

    @Override
    public String getFormatInstruction() {
        // List mode changes only the prompt instructions; deserialization still targets the single
        // type T.
        if (isListOutput) {
            return serializer.getListFormatInstructions(targetType);
        }
        return serializer.getFormatInstructions(targetType);
    }

    @Override
    public String getSchemaDescription() {
        return format.name() + " schema for " + targetType.getSimpleName();
    }

    /**
     * Gets the output format used by this parser.
     *
     * @return The output format
     */
    public OutputFormat getFormat() {
        return format;
    }

    /**
     * Cleans the output by removing common formatting artifacts.
     *
     * @param text The raw output
     * @return Cleaned output
     */
    private String cleanOutput(String text) {
        // Null and empty input both become an empty string, which is then handed to the serializer
        // and fails or succeeds by its rules.
        if (text == null || text.isEmpty()) {
            return "";
        }

        text = text.trim();

        // Remove markdown code blocks for various formats
        String[] codeBlockPrefixes = {
            "```json", "```yaml", "```yml", "```toon", "```tonl", "```txt", "```text", "```"
        };

        for (String prefix : codeBlockPrefixes) {
            // The match ignores case, so a fence tagged "JSON" is also removed. Only the first
            // matching prefix is stripped.
            if (text.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                text = text.substring(prefix.length());
                break;
            }
        }

        // Remove closing code block
        if (text.endsWith("```")) {
            text = text.substring(0, text.length() - 3);
        }

        // A second trim removes the newline left between the fence and the content.
        return text.trim();
    }

    /**
     * Builder for creating FormatAwareOutputParser with additional options.
     *
     * @param <T> The type to deserialize into
     */
    public static class Builder<T> {
        private final Class<T> targetType;
        /**
         * JSON is the default when no format method is called; the last format call wins.
         */
        private OutputFormat format = OutputFormat.JSON;
        private boolean isListOutput = false;

        private Builder(Class<T> targetType) {
            this.targetType = targetType;
        }

        public Builder<T> format(OutputFormat format) {
            this.format = format;
            return this;
        }

        public Builder<T> json() {
            this.format = OutputFormat.JSON;
            return this;
        }

        public Builder<T> yaml() {
            this.format = OutputFormat.YAML;
            return this;
        }

        public Builder<T> toon() {
            this.format = OutputFormat.TOON;
            return this;
        }

        public Builder<T> tonl() {
            this.format = OutputFormat.TONL;
            return this;
        }

        public Builder<T> text() {
            this.format = OutputFormat.TEXT;
            return this;
        }

        public Builder<T> asList() {
            this.isListOutput = true;
            return this;
        }

        public FormatAwareOutputParser<T> build() {
            // Type support is checked by the constructor here, so build can throw
            // IllegalArgumentException.
            return new FormatAwareOutputParser<>(targetType, format, isListOutput);
        }
    }

    public static <T> Builder<T> builder(Class<T> targetType) {
        return new Builder<>(targetType);
    }
}
