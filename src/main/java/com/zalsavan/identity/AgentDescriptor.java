package com.zalsavan.identity;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Metadata used to issue an {@link AgentPrincipal}.
 *
 * @param agentClass     stable agent type identifier (e.g. "FinanceAgent")
 * @param systemPrompt   current system prompt (or a stable hash thereof)
 * @param toolNames      names of tools the agent advertises
 * @param model          model identifier the agent runs against
 * @param buildHash      optional reference to the image / build digest
 * @param metadata       free-form opaque metadata bag (immutable)
 */
public record AgentDescriptor(
        String agentClass,
        String systemPrompt,
        List<String> toolNames,
        String model,
        Optional<String> buildHash,
        Map<String, String> metadata) {

    public AgentDescriptor {
        Objects.requireNonNull(agentClass, "agentClass cannot be null");
        Objects.requireNonNull(systemPrompt, "systemPrompt cannot be null");
        Objects.requireNonNull(model, "model cannot be null");
        // List.copyOf rejects null elements and freezes the list, so later changes to the caller's
        // list never show here.
        toolNames = (toolNames != null) ? List.copyOf(toolNames) : List.of();
        // A null Optional is normalised to empty so accessors never return null.
        buildHash = Objects.requireNonNullElse(buildHash, Optional.empty());
        // Map.copyOf rejects null keys and values; null map means no metadata.
        metadata = (metadata != null) ? Map.copyOf(metadata) : Map.of();
        // The blank checks run after the null checks above, so a null never reaches isBlank().
        if (agentClass.isBlank()) {
            throw new IllegalArgumentException("agentClass cannot be blank");
        }
        if (model.isBlank()) {
            throw new IllegalArgumentException("model cannot be blank");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder. Defaults: empty prompt / empty list / empty Optional / empty map. */
    public static final class Builder {
        private String agentClass;
        /**
         * systemPrompt defaults to empty, while agentClass and model stay null and make build()
         * throw unless set.
         */
        private String systemPrompt = "";
        private List<String> toolNames = List.of();
        private String model;
        private Optional<String> buildHash = Optional.empty();
        private Map<String, String> metadata = Map.of();

        private Builder() {
        }

        public Builder agentClass(String v) {
            this.agentClass = v;
            return this;
        }

        public Builder systemPrompt(String v) {
            this.systemPrompt = v;
            return this;
        }

        public Builder toolNames(List<String> v) {
            this.toolNames = v;
            return this;
        }

        public Builder model(String v) {
            this.model = v;
            return this;
        }

        public Builder buildHash(String v) {
            // Passing null clears a previously set build hash rather than failing.
            this.buildHash = Optional.ofNullable(v);
            return this;
        }

        public Builder metadata(Map<String, String> v) {
            this.metadata = v;
            return this;
        }

        public AgentDescriptor build() {
            return new AgentDescriptor(agentClass, systemPrompt, toolNames, model, buildHash, metadata);
        }
    }
}
