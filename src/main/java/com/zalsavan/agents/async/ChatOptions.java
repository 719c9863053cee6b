/*
 * Holds per-call settings for async chat as an immutable value made through the nested Builder.
 * The private constructor copies each builder field once, so later builder calls do not change
 * options already built. Unset optional settings stay Optional.empty, while the timeout defaults
 * to five minutes, streaming is off and tools are on.
 */
package com.zalsavan.agents.async;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Configuration options for async chat operations.
 *
 * <p>Immutable configuration object using the builder pattern.</p>
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * ChatOptions options = ChatOptions.builder()
 *     .timeout(Duration.ofMinutes(5))
 *     .temperature(0.7f)
 *     .maxTokens(2000)
 *     .build();
 *
 * agent.chatAsync("Hello", options);
 * }</pre>
 */
public final class ChatOptions {

    private final Optional<String> systemPrompt;
    private final Optional<List<Map<String, Object>>> history;
    private final Optional<Float> temperature;
    private final Optional<Integer> maxTokens;
    private final Duration timeout;
    private final boolean stream;
    private final boolean useTools;

    private ChatOptions(Builder builder) {
        this.systemPrompt = builder.systemPrompt;
        this.history = builder.history;
        this.temperature = builder.temperature;
        this.maxTokens = builder.maxTokens;
        this.timeout = builder.timeout;
        this.stream = builder.stream;
        this.useTools = builder.useTools;
    }

    // Getters
    public Optional<String> getSystemPrompt() { return systemPrompt; }
    public Optional<List<Map<String, Object>>> getHistory() { return history; }
    public Optional<Float> getTemperature() { return temperature; }
    public Optional<Integer> getMaxTokens() { return maxTokens; }
    public Duration getTimeout() { return timeout; }
    public boolean isStream() { return stream; }
    public boolean isUseTools() { return useTools; }

    /**
     * Default options with no customization.
     */
    public static ChatOptions defaults() {
        // Gives the same values as builder().build() with no setters called.
        return new Builder().build();
    }

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for ChatOptions.
     */
    public static final class Builder {
        private Optional<String> systemPrompt = Optional.empty();
        private Optional<List<Map<String, Object>>> history = Optional.empty();
        private Optional<Float> temperature = Optional.empty();
        private Optional<Integer> maxTokens = Optional.empty();
        /**
         * Five minutes unless timeout(...) replaces it. getTimeout never returns null, because the
         * setter rejects null.
         */
        private Duration timeout = Duration.ofMinutes(5);
        private boolean stream = false;
        private boolean useTools = true;

        /**
         * Private, so a Builder can only be had through ChatOptions.builder() or defaults().
         */
        private Builder() {}

        public Builder systemPrompt(String prompt) {
            // Passing null resets the prompt to Optional.empty, so a prompt set earlier can be
            // cleared.
            this.systemPrompt = Optional.ofNullable(prompt);
            return this;
        }

        public Builder history(List<Map<String, Object>> history) {
            // The list is wrapped as given, not copied, and null resets the history to empty.
            this.history = Optional.ofNullable(history);
            return this;
        }

        /**
         * The float is boxed, so Optional.of never sees null. The value is stored as given, with
         * no range check, so any float, including a negative one, ends up in the options.
         */
        public Builder temperature(float temp) {
            this.temperature = Optional.of(temp);
            return this;
        }

        public Builder maxTokens(int tokens) {
            this.maxTokens = Optional.of(tokens);
            return this;
        }

        public Builder timeout(Duration timeout) {
            // Throws NullPointerException on null, keeping the earlier timeout out of reach of a
            // null.
            this.timeout = Objects.requireNonNull(timeout);
            return this;
        }

        public Builder stream(boolean stream) {
            this.stream = stream;
            return this;
        }

        public Builder useTools(boolean use) {
            this.useTools = use;
            return this;
        }

        public ChatOptions build() {
            return new ChatOptions(this);
        }
    }
}
