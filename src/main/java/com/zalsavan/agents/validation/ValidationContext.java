package com.zalsavan.agents.validation;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.roles.Role;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Inputs handed to each {@link Validator} for a single validation pass.
 * Holds the assembled collaborators (LLM, roles, tools signal) plus runtime
 * settings that validators may consult.
 *
 * <p><b>Shorter constructors.</b> The 2-/3-/4-/5-/7-/8-arg constructors
 * default the omitted gates to {@code false}, the omitted optionals to
 * empty and the server URLs to an empty set.
 */
public record ValidationContext(
        Optional<LLMClient> llmClient,
        List<Role> roles,
        boolean hasExternalTools,
        Optional<MemoryStore> memoryStore,
        Duration reachabilityTimeout,
        boolean hasConfirmationRequiredTool,
        boolean toolCallFilterSet,
        Optional<String> tenantId,
        Set<String> mcpServerUrls
) {

    /** Default reachability budget, used when none is given. */
    public static final Duration DEFAULT_REACHABILITY_TIMEOUT = Duration.ofSeconds(5);

    /**
     * llmClient, memoryStore and tenantId must be non-null Optionals, while roles, timeout and
     * URLs tolerate null and fall back to defaults.
     */
    public ValidationContext {
        Objects.requireNonNull(llmClient, "llmClient (Optional) cannot be null");
        Objects.requireNonNull(memoryStore, "memoryStore (Optional) cannot be null");
        Objects.requireNonNull(tenantId, "tenantId (Optional) cannot be null");
        // The copy detaches the record from later changes to the caller's list; List.copyOf also
        // rejects null elements.
        roles = roles != null ? List.copyOf(roles) : List.of();
        // A null timeout falls back to five seconds; zero or negative durations pass through
        // unchecked.
        reachabilityTimeout = Objects.requireNonNullElse(reachabilityTimeout, DEFAULT_REACHABILITY_TIMEOUT);
        // Set.copyOf throws on duplicate-free null elements and collapses duplicate URLs into one
        // entry.
        mcpServerUrls = mcpServerUrls != null ? Set.copyOf(mcpServerUrls) : Set.of();
    }

    /** No tools signal, no memory store. */
    public ValidationContext(Optional<LLMClient> llmClient, List<Role> roles) {
        // Both gates start false and tenantId and the MCP URL set start empty, matching the
        // canonical defaults.
        this(llmClient, roles, false, Optional.empty(), DEFAULT_REACHABILITY_TIMEOUT, false, false, Optional.empty(), Set.of());
    }

    /** Tools signal but no memory store / timeout. */
    public ValidationContext(Optional<LLMClient> llmClient, List<Role> roles, boolean hasExternalTools) {
        this(llmClient, roles, hasExternalTools, Optional.empty(), DEFAULT_REACHABILITY_TIMEOUT, false, false, Optional.empty(), Set.of());
    }

    /** Tools signal and timeout, no memory store. */
    public ValidationContext(Optional<LLMClient> llmClient, List<Role> roles,
                             boolean hasExternalTools, Duration reachabilityTimeout) {
        this(llmClient, roles, hasExternalTools, Optional.empty(), reachabilityTimeout, false, false, Optional.empty(), Set.of());
    }

    /** 5-arg form — defaults the gates to {@code false} and tenantId to empty. */
    public ValidationContext(
            Optional<LLMClient> llmClient,
            List<Role> roles,
            boolean hasExternalTools,
            Optional<MemoryStore> memoryStore,
            Duration reachabilityTimeout) {
        // The confirmation-required and tool-call-filter gates both default to false in this form.
        this(llmClient, roles, hasExternalTools, memoryStore, reachabilityTimeout,
                false, false,
                Optional.empty(), Set.of());
    }

    /** 7-arg form — without tenantId / mcpServerUrls. */
    public ValidationContext(
            Optional<LLMClient> llmClient,
            List<Role> roles,
            boolean hasExternalTools,
            Optional<MemoryStore> memoryStore,
            Duration reachabilityTimeout,
            boolean hasConfirmationRequiredTool,
            boolean toolCallFilterSet) {
        this(llmClient, roles, hasExternalTools, memoryStore, reachabilityTimeout,
                hasConfirmationRequiredTool, toolCallFilterSet, Optional.empty(), Set.of());
    }

    /** 8-arg form — without mcpServerUrls. */
    public ValidationContext(
            Optional<LLMClient> llmClient,
            List<Role> roles,
            boolean hasExternalTools,
            Optional<MemoryStore> memoryStore,
            Duration reachabilityTimeout,
            boolean hasConfirmationRequiredTool,
            boolean toolCallFilterSet,
            Optional<String> tenantId) {
        this(llmClient, roles, hasExternalTools, memoryStore, reachabilityTimeout,
                hasConfirmationRequiredTool, toolCallFilterSet, tenantId, Set.of());
    }
}
