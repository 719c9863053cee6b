package com.zalsavan.llm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import lombok.Value;

/**
 * Immutable value object representing LLM response including tool calls and usage statistics.
 *
 * <p>Usage:</p>
 * <pre>{@code
 * // Create response
 * ChatResponse response = ChatResponse.withUsage("Hello", List.of(), 100, 50);
 *
 * // Check for tool calls
 * if (response.hasToolCalls()) {
 *     for (ToolCall call : response.getToolCalls()) {
 *         // Process tool call
 *     }
 * }
 * }</pre>
 */
@Immutable
@Value
public class ChatResponse {

    /**
     * Never null after construction; an absent text is stored as "".
     */
    String content;

    List<ToolCall> toolCalls;

    Integer inputTokens;
    Integer outputTokens;
    Integer cacheCreationInputTokens;
    Integer cacheReadInputTokens;

    /**
     * Constructor without usage data.
     */
    @JsonCreator
    public ChatResponse(@JsonProperty("content") String content,
                        @JsonProperty("toolCalls") List<ToolCall> toolCalls) {
        // Deserialization enters here, so JSON responses never carry usage counts; all four stay
        // null.
        this(content, toolCalls, null, null, null, null);
    }

    /**
     * Full constructor including usage data.
     */
    public ChatResponse(String content, List<ToolCall> toolCalls,
                        Integer inputTokens, Integer outputTokens,
                        Integer cacheCreationInputTokens, Integer cacheReadInputTokens) {
        // A null content becomes "" so callers never null-check getContent().
        this.content = content != null ? content : "";
        // The tool-call list is copied into an unmodifiable list; later changes to the caller's
        // list never show here. List.copyOf throws on a null element.
        this.toolCalls = toolCalls != null ? List.copyOf(toolCalls) : Collections.emptyList();
        // Token counts stay null when the provider reported none, which the Optional getters
        // surface as empty rather than zero.
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        this.cacheCreationInputTokens = cacheCreationInputTokens;
        this.cacheReadInputTokens = cacheReadInputTokens;
    }

    /**
     * Create a simple text response without tool calls.
     */
    public static ChatResponse textOnly(String content) {
        return new ChatResponse(content, Collections.emptyList());
    }

    /**
     * Create a response with tool calls.
     */
    public static ChatResponse withToolCalls(String content, List<ToolCall> toolCalls) {
        return new ChatResponse(content, toolCalls);
    }

    /**
     * Create a response with token usage.
     */
    public static ChatResponse withUsage(String content, List<ToolCall> toolCalls, int inputTokens, int outputTokens) {
        // Cache counts are left null, so hasCacheUsage() is false for responses built this way.
        return new ChatResponse(content, toolCalls, inputTokens, outputTokens, null, null);
    }

    /**
     * Create a response with full token usage including cache stats.
     */
    public static ChatResponse withCacheUsage(String content, List<ToolCall> toolCalls,
                                              int inputTokens, int outputTokens,
                                              int cacheCreationTokens, int cacheReadTokens) {
        // Passing 0 for both cache counts still leaves hasCacheUsage() false, since it requires a
        // positive count.
        return new ChatResponse(content, toolCalls, inputTokens, outputTokens, cacheCreationTokens, cacheReadTokens);
    }

    /**
     * Check if this response contains tool calls that need execution.
     */
    public boolean hasToolCalls() {
        return !toolCalls.isEmpty();
    }

    /**
     * Get input tokens, if available.
     */
    public java.util.Optional<Integer> getInputTokens() {
        // Optional distinguishes "not reported" (empty) from a reported zero.
        return java.util.Optional.ofNullable(inputTokens);
    }

    /**
     * Get output tokens, if available.
     */
    public java.util.Optional<Integer> getOutputTokens() {
        return java.util.Optional.ofNullable(outputTokens);
    }

    /**
     * Get cache creation tokens, if available.
     */
    public java.util.Optional<Integer> getCacheCreationInputTokens() {
        return java.util.Optional.ofNullable(cacheCreationInputTokens);
    }

    /**
     * Get cache read tokens, if available.
     */
    public java.util.Optional<Integer> getCacheReadInputTokens() {
        return java.util.Optional.ofNullable(cacheReadInputTokens);
    }

    /**
     * Check if cache was used in this response.
     */
    public boolean hasCacheUsage() {
        // True if either cache count is above zero; null and zero both count as no usage.
        return (cacheCreationInputTokens != null && cacheCreationInputTokens > 0)
                || (cacheReadInputTokens != null && cacheReadInputTokens > 0);
    }

    /**
     * Immutable representation of a tool call from the LLM.
     */
    @Value
    public static class ToolCall {

        String name;

        Map<String, Object> arguments;

        @JsonCreator
        public ToolCall(@JsonProperty("name") String name,
                        @JsonProperty("arguments") Map<String, Object> arguments) {
            // A blank name such as "  " is rejected as well as null.
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Tool call name cannot be null or blank");
            }
            this.name = name;
            // An unmodifiable copy that keeps arguments with a null value, such as an optional
            // parameter left unset.
            this.arguments = arguments != null
                    ? Collections.unmodifiableMap(new LinkedHashMap<>(arguments)) : Collections.emptyMap();
        }
    }
}
