package com.zalsavan.agents.variant;

import com.zalsavan.enums.AgentVariant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Specification for an agent variant configuration.
 * <p>
 * Defines the technical parameters and constraints for each variant level,
 * including model selection, token limits, and tool availability.
 *
 * <p>Example usage:
 * <pre>{@code
 * VariantSpec spec = VariantSpec.forVariant(AgentVariant.HIGH);
 *
 * // Get appropriate model for this variant
 * String model = spec.getPreferredModel(); // "claude-opus-4"
 * List<String> fallbacks = spec.getFallbackModels(); // ["gpt-4", "gemini-1.5-pro"]
 *
 * // Check capabilities
 * int maxTokens = spec.getMaxInputTokens(); // 128000
 * boolean canUseTools = spec.getToolSet() != ToolSet.NONE;
 * }</pre>
 */
public class VariantSpec {

    private final AgentVariant variant;
    private final String preferredModel;
    private final List<String> fallbackModels;
    private final int maxInputTokens;
    private final int maxOutputTokens;
    private final ToolSet toolSet;
    private final Duration timeout;
    private final int maxRetries;
    private final double temperature;
    private final boolean enableStreaming;
    private final Map<String, Object> additionalSettings;

    private VariantSpec(Builder builder) {
        this.variant = builder.variant;
        this.preferredModel = builder.preferredModel;
        // Copies are made, so later builder changes do not leak into the spec. List.copyOf and
        // Map.copyOf reject null elements, keys and values, so a null fallback model or setting
        // value fails here.
        this.fallbackModels = List.copyOf(builder.fallbackModels);
        this.maxInputTokens = builder.maxInputTokens;
        this.maxOutputTokens = builder.maxOutputTokens;
        this.toolSet = builder.toolSet;
        this.timeout = builder.timeout;
        this.maxRetries = builder.maxRetries;
        this.temperature = builder.temperature;
        this.enableStreaming = builder.enableStreaming;
        this.additionalSettings = Map.copyOf(builder.additionalSettings);
    }

    /**
     * Creates a new builder for VariantSpec.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    // ========== Factory Methods for Standard Variants ==========

    /**
     * Creates a VariantSpec for the specified variant level with defaults.
     *
     * @param variant the variant level
     * @return default VariantSpec for that level
     */
    public static VariantSpec forVariant(AgentVariant variant) {
        // The switch has no default, so a new AgentVariant constant makes this fail to compile
        // until it is handled.
        return switch (variant) {
            case HIGH -> highSpec();
            case MEDIUM -> mediumSpec();
            case MINI -> miniSpec();
            case AUTO -> mediumSpec(); // AUTO uses the MEDIUM defaults
        };
    }

    /**
     * Creates specification for HIGH variant (Opus-class).
     * <ul>
     *   <li>Model: claude-opus-4</li>
     *   <li>Max tokens: 128K input, 16K output</li>
     *   <li>Full tool access</li>
     * </ul>
     *
     * @return HIGH variant specification
     */
    public static VariantSpec highSpec() {
        return builder()
            .variant(AgentVariant.HIGH)
            .preferredModel("claude-opus-4")
            .fallbackModels(List.of("gpt-4", "gemini-1.5-pro"))
            .maxInputTokens(128_000)
            .maxOutputTokens(16_384)
            .toolSet(ToolSet.ALL)
            .timeout(Duration.ofMinutes(10))
            .maxRetries(3)
            .temperature(0.7)
            .enableStreaming(true)
            .build();
    }

    /**
     * Creates specification for MEDIUM variant (Sonnet-class).
     * <ul>
     *   <li>Model: claude-sonnet-4</li>
     *   <li>Max tokens: 64K input, 8K output</li>
     *   <li>Standard tool access</li>
     * </ul>
     *
     * @return MEDIUM variant specification
     */
    public static VariantSpec mediumSpec() {
        return builder()
            .variant(AgentVariant.MEDIUM)
            .preferredModel("claude-sonnet-4")
            .fallbackModels(List.of("gpt-4o", "gemini-1.5-flash"))
            .maxInputTokens(64_000)
            .maxOutputTokens(8_192)
            .toolSet(ToolSet.STANDARD)
            .timeout(Duration.ofMinutes(5))
            .maxRetries(2)
            .temperature(0.5)
            .enableStreaming(true)
            .build();
    }

    /**
     * Creates specification for MINI variant (Haiku-class).
     * <ul>
     *   <li>Model: claude-haiku-3</li>
     *   <li>Max tokens: 32K input, 4K output</li>
     *   <li>Minimal tool access</li>
     * </ul>
     *
     * @return MINI variant specification
     */
    public static VariantSpec miniSpec() {
        return builder()
            .variant(AgentVariant.MINI)
            .preferredModel("claude-haiku-3")
            .fallbackModels(List.of("gpt-4o-mini", "gemini-1.5-flash-8b"))
            .maxInputTokens(32_000)
            .maxOutputTokens(4_096)
            .toolSet(ToolSet.MINIMAL)
            .timeout(Duration.ofMinutes(2))
            .maxRetries(1)
            .temperature(0.3)
            .enableStreaming(false)
            .build();
    }

    // ========== Accessors ==========

    public AgentVariant getVariant() {
        return variant;
    }

    public String getPreferredModel() {
        return preferredModel;
    }

    public List<String> getFallbackModels() {
        return fallbackModels;
    }

    public int getMaxInputTokens() {
        return maxInputTokens;
    }

    public int getMaxOutputTokens() {
        return maxOutputTokens;
    }

    public ToolSet getToolSet() {
        return toolSet;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public double getTemperature() {
        return temperature;
    }

    public boolean isEnableStreaming() {
        return enableStreaming;
    }

    public Map<String, Object> getAdditionalSettings() {
        return additionalSettings;
    }

    /**
     * Gets the total context window (input + output tokens).
     *
     * @return total token limit
     */
    public int getTotalTokenLimit() {
        return maxInputTokens + maxOutputTokens;
    }

    /**
     * Gets the most appropriate model given available models.
     *
     * @param availableModels set of available model IDs
     * @return the best available model for this variant
     */
    public String getEffectiveModel(Set<String> availableModels) {
        // Falls back in list order and, if nothing matches, returns the preferred model even
        // though it is not available. A null set throws.
        if (availableModels.contains(preferredModel)) {
            return preferredModel;
        }
        return fallbackModels.stream()
            .filter(availableModels::contains)
            .findFirst()
            .orElse(preferredModel);
    }

    /**
     * Creates a copy of this spec with a different variant.
     *
     * @param newVariant the new variant level
     * @return new VariantSpec with updated variant but same other settings
     */
    public VariantSpec withVariant(AgentVariant newVariant) {
        // Rebuilds only the variant field; the model, tokens and tools stay those of the source
        // spec rather than the new tier's defaults.
        return builder()
            .variant(newVariant)
            .preferredModel(preferredModel)
            .fallbackModels(fallbackModels)
            .maxInputTokens(maxInputTokens)
            .maxOutputTokens(maxOutputTokens)
            .toolSet(toolSet)
            .timeout(timeout)
            .maxRetries(maxRetries)
            .temperature(temperature)
            .enableStreaming(enableStreaming)
            .additionalSettings(additionalSettings)
            .build();
    }

    /**
     * Creates a copy with a different preferred model.
     *
     * @param model the new preferred model
     * @return new VariantSpec with updated model
     */
    public VariantSpec withModel(String model) {
        return builder()
            .variant(variant)
            .preferredModel(model)
            .fallbackModels(fallbackModels)
            .maxInputTokens(maxInputTokens)
            .maxOutputTokens(maxOutputTokens)
            .toolSet(toolSet)
            .timeout(timeout)
            .maxRetries(maxRetries)
            .temperature(temperature)
            .enableStreaming(enableStreaming)
            .additionalSettings(additionalSettings)
            .build();
    }

    @Override
    public String toString() {
        return "VariantSpec{" +
            "variant=" + variant +
            ", model='" + preferredModel + '\'' +
            ", maxTokens=" + getTotalTokenLimit() +
            ", toolSet=" + toolSet +
            ", timeout=" + timeout.toSeconds() + "s" +
            '}';
    }

    /**
     * Tool access level for the variant.
     */
    public enum ToolSet {
        /** All available tools enabled */
        ALL("All tools enabled"),
        /** Standard set of tools */
        STANDARD("Standard tools only"),
        /** Minimal essential tools */
        MINIMAL("Essential tools only"),
        /** No external tools */
        NONE("No tools");

        private final String description;

        ToolSet(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Builder for VariantSpec configuration.
     */
    public static class Builder {
        private AgentVariant variant = AgentVariant.MEDIUM;
        private String preferredModel = "claude-sonnet-4";
        /**
         * Empty by default, so a spec built without fallbacks resolves only to its preferred
         * model.
         */
        private List<String> fallbackModels = new ArrayList<>();
        private int maxInputTokens = 64_000;
        private int maxOutputTokens = 8_192;
        private ToolSet toolSet = ToolSet.STANDARD;
        private Duration timeout = Duration.ofMinutes(5);
        private int maxRetries = 2;
        private double temperature = 0.5;
        private boolean enableStreaming = true;
        private Map<String, Object> additionalSettings = new HashMap<>();

        public Builder variant(AgentVariant variant) {
            this.variant = variant;
            return this;
        }

        public Builder preferredModel(String model) {
            this.preferredModel = model;
            return this;
        }

        public Builder fallbackModels(List<String> models) {
            this.fallbackModels = new ArrayList<>(models);
            return this;
        }

        public Builder maxInputTokens(int tokens) {
            this.maxInputTokens = tokens;
            return this;
        }

        public Builder maxOutputTokens(int tokens) {
            this.maxOutputTokens = tokens;
            return this;
        }

        /**
         * Example: 100000 splits into 80000 input and 20000 output; the int casts may drop a token
         * for odd sizes.
         */
        public Builder maxTokens(int tokens) {
            // Split: 80% input, 20% output
            this.maxInputTokens = (int) (tokens * 0.8);
            this.maxOutputTokens = (int) (tokens * 0.2);
            return this;
        }

        public Builder toolSet(ToolSet toolSet) {
            this.toolSet = toolSet;
            return this;
        }

        public Builder tools(ToolSet toolSet) {
            return toolSet(toolSet);
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder maxRetries(int retries) {
            this.maxRetries = retries;
            return this;
        }

        public Builder temperature(double temperature) {
            // Clamped to the range 0.0 to 2.0. Example: 3.5 becomes 2.0 and -1 becomes 0.0.
            this.temperature = Math.max(0.0, Math.min(2.0, temperature));
            return this;
        }

        public Builder enableStreaming(boolean enable) {
            this.enableStreaming = enable;
            return this;
        }

        public Builder additionalSettings(Map<String, Object> settings) {
            this.additionalSettings = new HashMap<>(settings);
            return this;
        }

        public Builder addSetting(String key, Object value) {
            // Null keys or values are accepted here but make build() throw, because Map.copyOf
            // rejects them.
            this.additionalSettings.put(key, value);
            return this;
        }

        public VariantSpec build() {
            return new VariantSpec(this);
        }
    }
}
