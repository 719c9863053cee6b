/*
 * Describes one language model's features, token limits, input kinds, cost and latency, and maps a
 * model name to a ready-made description. Instances come from the Lombok builder, which falls back
 * to the @Builder.Default values for any setting the caller leaves out. The interface methods
 * return the fields, and the nullable ones are wrapped in Optional. The static presets are shared
 * instances. forModel lowercases a name and tests it against a fixed chain of substring and
 * equality checks, where the first match wins. A name that matches nothing, and a null name, both
 * give UNKNOWN.
 */
package com.zalsavan.llm;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * Model capabilities descriptor
 */
@Getter
@Builder
public class ModelCapabilities implements LLMCapabilities {

    // ==================== Basic Information ====================

    private final String providerName;

    /**
     * Has no default, so it stays null unless the builder sets it. getDescription uses it in the
     * provider/model fallback text.
     */
    private final String modelId;

    /**
     * Nullable and exposed only through getModelVersion as an Optional. No preset sets it, so
     * every preset reports an empty version.
     */
    private final String modelVersion;

    /**
     * May be left null. getDescription then builds a text from providerName and modelId instead of
     * returning null.
     */
    private final String description;

    // ==================== Feature Support ====================

    @Builder.Default
    private final boolean supportsStreaming = true;

    @Builder.Default
    private final boolean supportsVision = false;

    /**
     * Every preset except UNKNOWN sets this to true. UNKNOWN sets it to false explicitly, matching
     * this default.
     */
    @Builder.Default
    private final boolean supportsFunctionCalling = false;

    /**
     * Only LLAMA_32 and UNKNOWN report false. Every other preset sets this to true.
     */
    @Builder.Default
    private final boolean supportsStructuredOutput = false;

    /**
     * No preset calls this builder setter, so all presets report system-prompt support through
     * this default of true.
     */
    @Builder.Default
    private final boolean supportsSystemPrompt = true;

    /**
     * True only on GPT_4O, GPT_4O_MINI, GPT_4_TURBO, the three Claude presets, both Gemini presets
     * and GLM_4_PLUS. O1 and the other presets leave it unset, so it falls back to false.
     */
    @Builder.Default
    private final boolean supportsParallelFunctionCalls = false;

    /**
     * CODEGEEX_4 is the only preset that sets this, and it sets false, so every preset reports no
     * code execution.
     */
    @Builder.Default
    private final boolean supportsCodeExecution = false;

    /**
     * No preset sets this, so every preset reports false.
     */
    @Builder.Default
    private final boolean supportsWebBrowsing = false;

    /**
     * Set true only on O1, MINIMAX_M2 and MINIMAX_M21.
     */
    @Builder.Default
    private final boolean supportsReasoning = false;

    // ==================== Limits ====================

    @Builder.Default
    private final int maxInputTokens = 4096;

    /**
     * Across the presets, output limits run from 4,096 up to 100,000 (O1). Input limits run from
     * 4,096 (UNKNOWN) and 8,192 (GLM_4V_PLUS) up to 2,000,000 (GEMINI_15_PRO).
     */
    @Builder.Default
    private final int maxOutputTokens = 4096;

    /**
     * Used only when the builder's supportedModalities(...) is not called. Every preset sets its
     * own EnumSet, and each of those sets includes TEXT.
     */
    @Builder.Default
    private final Set<Modality> supportedModalities = EnumSet.of(Modality.TEXT);

    // ==================== Cost and Performance ====================

    private final Double inputCostPer1KTokens;

    /**
     * Boxed so that null can mean "no figure". The price is per 1,000 tokens: for GPT_4O, 2,000
     * output tokens cost 2,000 × 0.01 / 1,000 = 0.02. LLAMA_32 and UNKNOWN leave both cost fields
     * null.
     */
    private final Double outputCostPer1KTokens;

    /**
     * Null means no estimate. LLAMA_32, GLM_4_PLUS, GLM_4V_PLUS, CODEGEEX_4 and UNKNOWN leave it
     * unset. The others range from 100 ms (GROQ_LLAMA_33_70B) to 5,000 ms (O1).
     */
    private final Long estimatedLatencyMs;

    // ==================== Extended Capabilities ====================

    @Builder.Default
    private final Map<String, Object> additionalCapabilities = Map.of();

    // ==================== Interface Implementation ====================

    @Override
    public boolean supportsStreaming() {
        // O1 is the only preset that sets streaming to false. Lombok's @Getter still adds
        // isSupportsStreaming() next to this method because the names differ, and both read the
        // same field.
        return supportsStreaming;
    }

    /**
     * Reads the vision flag alone and does not look at supportedModalities. In every preset that
     * sets this flag to true, the modality set also contains IMAGE.
     */
    @Override
    public boolean supportsVision() {
        return supportsVision;
    }

    @Override
    public boolean supportsFunctionCalling() {
        return supportsFunctionCalling;
    }

    /**
     * Returns the stored flag. For presets, true means only that the flag was set in the builder
     * chain above.
     */
    @Override
    public boolean supportsStructuredOutput() {
        return supportsStructuredOutput;
    }

    @Override
    public boolean supportsSystemPrompt() {
        return supportsSystemPrompt;
    }

    /**
     * Independent of supportsFunctionCalling. For example, MISTRAL_LARGE allows function calls but
     * reports false here, because its builder leaves this at the default.
     */
    @Override
    public boolean supportsParallelFunctionCalls() {
        return supportsParallelFunctionCalls;
    }

    @Override
    public boolean supportsCodeExecution() {
        return supportsCodeExecution;
    }

    @Override
    public boolean supportsWebBrowsing() {
        return supportsWebBrowsing;
    }

    @Override
    public boolean supportsReasoning() {
        return supportsReasoning;
    }

    /**
     * This explicit getter has the same name Lombok would generate for maxInputTokens, so Lombok
     * adds none of its own.
     */
    @Override
    public int getMaxInputTokens() {
        return maxInputTokens;
    }

    @Override
    public int getMaxOutputTokens() {
        return maxOutputTokens;
    }

    /**
     * Hands back the set held by this instance as stored. For a preset, that is the EnumSet built
     * in its initializer.
     */
    @Override
    public Set<Modality> getSupportedModalities() {
        return supportedModalities;
    }

    /**
     * Returns the provider label exactly as set. forModel never reads it, because matching uses
     * only the name passed in.
     */
    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    /**
     * Wraps the nullable field, so callers get Optional.empty() instead of null. Lombok skips its
     * own getModelVersion because this method already has that name.
     */
    @Override
    public Optional<String> getModelVersion() {
        return Optional.ofNullable(modelVersion);
    }

    /**
     * Empty for LLAMA_32 and UNKNOWN, which set no costs. Every other preset fills both input and
     * output prices.
     */
    @Override
    public Optional<Double> getInputCostPer1KTokens() {
        return Optional.ofNullable(inputCostPer1KTokens);
    }

    @Override
    public Optional<Double> getOutputCostPer1KTokens() {
        return Optional.ofNullable(outputCostPer1KTokens);
    }

    /**
     * Empty for the presets that set no latency. A caller ranking by speed must decide how to
     * treat them.
     */
    @Override
    public Optional<Long> getEstimatedLatencyMs() {
        return Optional.ofNullable(estimatedLatencyMs);
    }

    /**
     * Defaults to Map.of(), an empty map that cannot be changed. No preset adds entries, so every
     * preset returns that empty map.
     */
    @Override
    public Map<String, Object> getAdditionalCapabilities() {
        return additionalCapabilities;
    }

    /**
     * All presets set a description. The fallback applies only to instances built without one. For
     * example, providerName "Meta" with modelId "llama3.2" gives "Meta/llama3.2", and if both are
     * null, string concatenation yields "null/null".
     */
    @Override
    public String getDescription() {
        return description != null ? description : providerName + "/" + modelId;
    }

    // ==================== Predefined Model Capabilities ====================

    /**
     * OpenAI GPT-4o
     */
    public static final ModelCapabilities GPT_4O = ModelCapabilities.builder()
            .providerName("OpenAI")
            .modelId("gpt-4o")
            .description("OpenAI GPT-4o - Most advanced multimodal model")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(16_384)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.0025)
            .outputCostPer1KTokens(0.01)
            .estimatedLatencyMs(500L)
            .build();

    /**
     * OpenAI GPT-4o Mini
     */
    public static final ModelCapabilities GPT_4O_MINI = ModelCapabilities.builder()
            .providerName("OpenAI")
            .modelId("gpt-4o-mini")
            .description("OpenAI GPT-4o Mini - Fast and affordable")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(16_384)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.00015)
            .outputCostPer1KTokens(0.0006)
            .estimatedLatencyMs(300L)
            .build();

    /**
     * OpenAI GPT-4 Turbo
     */
    public static final ModelCapabilities GPT_4_TURBO = ModelCapabilities.builder()
            .providerName("OpenAI")
            .modelId("gpt-4-turbo")
            .description("OpenAI GPT-4 Turbo - High performance with vision")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.01)
            .outputCostPer1KTokens(0.03)
            .estimatedLatencyMs(800L)
            .build();

    /**
     * OpenAI o1 (Reasoning)
     */
    public static final ModelCapabilities O1 = ModelCapabilities.builder()
            .providerName("OpenAI")
            .modelId("o1")
            .description("OpenAI o1 - Advanced reasoning model")
            .supportsStreaming(false)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsReasoning(true)
            .maxInputTokens(200_000)
            .maxOutputTokens(100_000)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.015)
            .outputCostPer1KTokens(0.06)
            .estimatedLatencyMs(5000L)
            .build();

    /**
     * Claude Sonnet 4
     */
    public static final ModelCapabilities CLAUDE_SONNET_4 = ModelCapabilities.builder()
            .providerName("Anthropic")
            .modelId("claude-sonnet-4-20250514")
            .description("Anthropic Claude Sonnet 4 - Best balance of speed and intelligence")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(200_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.003)
            .outputCostPer1KTokens(0.015)
            .estimatedLatencyMs(600L)
            .build();

    /**
     * Claude 3.5 Sonnet
     */
    public static final ModelCapabilities CLAUDE_35_SONNET = ModelCapabilities.builder()
            .providerName("Anthropic")
            .modelId("claude-3-5-sonnet-20241022")
            .description("Anthropic Claude 3.5 Sonnet - Fast and intelligent")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(200_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.003)
            .outputCostPer1KTokens(0.015)
            .estimatedLatencyMs(500L)
            .build();

    /**
     * Claude 3 Opus
     */
    public static final ModelCapabilities CLAUDE_3_OPUS = ModelCapabilities.builder()
            .providerName("Anthropic")
            .modelId("claude-3-opus-20240229")
            .description("Anthropic Claude 3 Opus - Most capable Claude model")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(200_000)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.015)
            .outputCostPer1KTokens(0.075)
            .estimatedLatencyMs(1000L)
            .build();

    /**
     * Gemini 2.5 Flash
     */
    public static final ModelCapabilities GEMINI_25_FLASH = ModelCapabilities.builder()
            .providerName("Google")
            .modelId("gemini-2.5-flash")
            .description("Google Gemini 2.5 Flash - Fast multimodal with huge context")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(1_000_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE, Modality.AUDIO, Modality.VIDEO))
            .inputCostPer1KTokens(0.000075)
            .outputCostPer1KTokens(0.0003)
            .estimatedLatencyMs(300L)
            .build();

    /**
     * Gemini 1.5 Pro
     */
    public static final ModelCapabilities GEMINI_15_PRO = ModelCapabilities.builder()
            .providerName("Google")
            .modelId("gemini-1.5-pro")
            .description("Google Gemini 1.5 Pro - High capability multimodal")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(2_000_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE, Modality.AUDIO, Modality.VIDEO))
            .inputCostPer1KTokens(0.00125)
            .outputCostPer1KTokens(0.005)
            .estimatedLatencyMs(600L)
            .build();

    /**
     * Llama 3.2
     */
    public static final ModelCapabilities LLAMA_32 = ModelCapabilities.builder()
            .providerName("Meta")
            .modelId("llama3.2")
            .description("Meta Llama 3.2 - Open source, runs locally")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(false)
            .maxInputTokens(128_000)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .build();

    /**
     * Mistral Large
     */
    public static final ModelCapabilities MISTRAL_LARGE = ModelCapabilities.builder()
            .providerName("Mistral")
            .modelId("mistral-large-latest")
            .description("Mistral Large - Frontier model with function calling")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.002)
            .outputCostPer1KTokens(0.006)
            .estimatedLatencyMs(400L)
            .build();

    /**
     * Groq Llama 3.3 70B
     */
    public static final ModelCapabilities GROQ_LLAMA_33_70B = ModelCapabilities.builder()
            .providerName("Groq")
            .modelId("llama-3.3-70b-versatile")
            .description("Groq Llama 3.3 70B - Fastest inference")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(32_768)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.00059)
            .outputCostPer1KTokens(0.00079)
            .estimatedLatencyMs(100L)
            .build();

    // ==================== ZhipuAI GLM Series ====================

    /**
     * ZhipuAI GLM-4 Plus
     */
    public static final ModelCapabilities GLM_4_PLUS = ModelCapabilities.builder()
            .providerName("ZhipuAI")
            .modelId("glm-4-plus")
            .description("ZhipuAI's most capable model with advanced reasoning")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsParallelFunctionCalls(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.00714)
            .outputCostPer1KTokens(0.00714)
            .build();

    /**
     * ZhipuAI GLM-4V Plus (Vision-enabled)
     */
    public static final ModelCapabilities GLM_4V_PLUS = ModelCapabilities.builder()
            .providerName("ZhipuAI")
            .modelId("glm-4v-plus")
            .description("ZhipuAI vision model with image understanding")
            .supportsStreaming(true)
            .supportsVision(true)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .maxInputTokens(8_192)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT, Modality.IMAGE))
            .inputCostPer1KTokens(0.00143)
            .outputCostPer1KTokens(0.00143)
            .build();

    /**
     * ZhipuAI GLM-4 Flash (Fast)
     */
    public static final ModelCapabilities GLM_4_FLASH = ModelCapabilities.builder()
            .providerName("ZhipuAI")
            .modelId("glm-4-flash")
            .description("Fast and efficient ZhipuAI model")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .maxInputTokens(128_000)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.000014)
            .outputCostPer1KTokens(0.000014)
            .estimatedLatencyMs(200L)
            .build();

    /**
     * ZhipuAI CodeGeeX-4 (Code-specialized)
     */
    public static final ModelCapabilities CODEGEEX_4 = ModelCapabilities.builder()
            .providerName("ZhipuAI")
            .modelId("codegeex-4")
            .description("ZhipuAI code-specialized model")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsCodeExecution(false)
            .maxInputTokens(128_000)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.000014)
            .outputCostPer1KTokens(0.000014)
            .build();

    // ==================== MiniMax Series ====================

    /**
     * MiniMax M2 (Flagship)
     */
    public static final ModelCapabilities MINIMAX_M2 = ModelCapabilities.builder()
            .providerName("MiniMax")
            .modelId("MiniMax-M2")
            .description("MiniMax flagship model with 1M token context window")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsReasoning(true)
            .maxInputTokens(1_000_000)
            .maxOutputTokens(16_384)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.00143)
            .outputCostPer1KTokens(0.00571)
            .estimatedLatencyMs(800L)
            .build();

    /**
     * MiniMax M2.1 (Enhanced)
     */
    public static final ModelCapabilities MINIMAX_M21 = ModelCapabilities.builder()
            .providerName("MiniMax")
            .modelId("MiniMax-M2.1")
            .description("MiniMax enhanced multilingual model")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .supportsReasoning(true)
            .maxInputTokens(1_000_000)
            .maxOutputTokens(16_384)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.00143)
            .outputCostPer1KTokens(0.00571)
            .estimatedLatencyMs(800L)
            .build();

    /**
     * MiniMax abab6.5-s (Balanced)
     */
    public static final ModelCapabilities MINIMAX_ABAB65S = ModelCapabilities.builder()
            .providerName("MiniMax")
            .modelId("abab6.5s-chat")
            .description("MiniMax balanced model for general tasks")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .maxInputTokens(256_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.00043)
            .outputCostPer1KTokens(0.00043)
            .estimatedLatencyMs(400L)
            .build();

    /**
     * MiniMax abab6.5-t (Fast)
     */
    public static final ModelCapabilities MINIMAX_ABAB65T = ModelCapabilities.builder()
            .providerName("MiniMax")
            .modelId("abab6.5t-chat")
            .description("MiniMax turbo model for fast responses")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(true)
            .supportsStructuredOutput(true)
            .maxInputTokens(256_000)
            .maxOutputTokens(8_192)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .inputCostPer1KTokens(0.00014)
            .outputCostPer1KTokens(0.00014)
            .estimatedLatencyMs(200L)
            .build();

    /**
     * Unknown model (Default capabilities)
     */
    public static final ModelCapabilities UNKNOWN = ModelCapabilities.builder()
            .providerName("Unknown")
            .modelId("unknown")
            .description("Unknown model - conservative defaults")
            .supportsStreaming(true)
            .supportsVision(false)
            .supportsFunctionCalling(false)
            .supportsStructuredOutput(false)
            .maxInputTokens(4_096)
            .maxOutputTokens(4_096)
            .supportedModalities(EnumSet.of(Modality.TEXT))
            .build();

    // ==================== Factory Methods ====================

    /**
     * Create capabilities from model name.
     * Uses hard-coded lookup table for known models, falls back to conservative defaults.
     */
    public static ModelCapabilities forModel(String modelName) {
        // Checks for null before toLowerCase, which would otherwise throw. An empty string fails
        // every contains and equals test below and also ends at UNKNOWN.
        if (modelName == null) return UNKNOWN;
        // Locale.ROOT keeps lowercasing the same under any default locale. Lowercasing lets
        // mixed-case input such as "MiniMax-M2" or "GPT-4o" hit the lowercase keys below. Because
        // matching uses contains, prefixes and suffixes around a key are ignored.
        String lower = modelName.toLowerCase(Locale.ROOT);

        // 1. OpenAI models
        if (lower.contains("gpt-4o-mini")) return GPT_4O_MINI;
        // Must stay after the gpt-4o-mini test, because "gpt-4o-mini" contains "gpt-4o". Swapping
        // them would send every mini name to GPT_4O. Any other "gpt-4o..." name, such as
        // "gpt-4o-2024-08-06", lands here.
        if (lower.contains("gpt-4o")) return GPT_4O;
        // A plain "gpt-4" matches none of the OpenAI keys and falls through every later test to
        // UNKNOWN.
        if (lower.contains("gpt-4-turbo")) return GPT_4_TURBO;
        // Exact "o1" or any name containing "o1-" maps here. For example, "o1-mini" and
        // "o1-preview" both return O1, because no separate preset exists for them.
        if (lower.equals("o1") || lower.contains("o1-")) return O1;

        // 2. Anthropic models
        if (lower.contains("claude-sonnet-4") || lower.contains("claude-4-sonnet")) return CLAUDE_SONNET_4;
        // Accepts both the dashed and the dotted spelling, so "claude-3.5-sonnet-latest" and
        // "claude-3-5-sonnet-20241022" both give CLAUDE_35_SONNET.
        if (lower.contains("claude-3-5-sonnet") || lower.contains("claude-3.5-sonnet")) return CLAUDE_35_SONNET;
        // Only Opus has a Claude 3 preset. A name such as "claude-3-haiku" matches no key and
        // returns UNKNOWN.
        if (lower.contains("claude-3-opus")) return CLAUDE_3_OPUS;

        // 3. Google models
        if (lower.contains("gemini-2.5-flash") || lower.contains("gemini-2-flash")) return GEMINI_25_FLASH;
        // "gemini-2-flash" is mapped to GEMINI_25_FLASH by the test just above. A name such as
        // "gemini-1.5-flash" contains neither Gemini key and ends at UNKNOWN.
        if (lower.contains("gemini-1.5-pro")) return GEMINI_15_PRO;

        // 4. Meta models
        if (lower.contains("llama3.2") || lower.contains("llama-3.2")) return LLAMA_32;

        // 5. Mistral models
        if (lower.contains("mistral-large")) return MISTRAL_LARGE;

        // 6. Groq models
        if (lower.contains("llama-3.3-70b")) return GROQ_LLAMA_33_70B;

        // 7. ZhipuAI models
        if (lower.contains("glm-4v")) return GLM_4V_PLUS;
        // The glm-4v test must come before the generic glm-4 test at the end of this group,
        // because "glm-4v-plus" contains "glm-4". "glm-4v-plus" does not contain "glm-4-plus", so
        // these two keys never both match.
        if (lower.contains("glm-4-plus")) return GLM_4_PLUS;
        // Any "glm-4-flash..." variant, such as "glm-4-flashx", lands on GLM_4_FLASH.
        if (lower.contains("glm-4-flash")) return GLM_4_FLASH;
        // Catches every remaining name containing "glm-4", for example "glm-4-air" or "glm-4", and
        // treats it as GLM_4_PLUS. The three GLM tests above must stay ahead of it, or their names
        // would be taken here first.
        if (lower.contains("glm-4")) return GLM_4_PLUS;  // Default GLM-4 variant
        // "codegeex-4" does not contain "glm-4", so the catch-all above does not shadow it.
        if (lower.contains("codegeex")) return CODEGEEX_4;

        // 8. MiniMax models
        if (lower.contains("minimax-m2.1") || lower.equals("m2.1")) return MINIMAX_M21;
        // This runs after the "m2.1" test, because "minimax-m2.1" contains "minimax-m2". Swapping
        // the two would send every M2.1 name to MINIMAX_M2.
        if (lower.contains("minimax-m2") || lower.equals("m2")) return MINIMAX_M2;
        // The "abab6.5t" and "abab6.5s" keys do not overlap each other. Both must come before the
        // generic "abab" test below.
        if (lower.contains("abab6.5t")) return MINIMAX_ABAB65T;
        // Exactly matches MINIMAX_ABAB65S's own modelId "abab6.5s-chat" as well as any longer name
        // containing it.
        if (lower.contains("abab6.5s")) return MINIMAX_ABAB65S;
        // Any other "abab" name, for example "abab5.5-chat", receives the abab6.5s preset. Names
        // that reach none of the keys, including "llama-3.1" and "gpt-3.5-turbo", return UNKNOWN
        // below.
        if (lower.contains("abab")) return MINIMAX_ABAB65S;  // Default ABAB variant

        // 9. Unknown model - return conservative defaults
        return UNKNOWN;
    }

}
