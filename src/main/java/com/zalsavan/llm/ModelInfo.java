package com.zalsavan.llm;

import java.time.Instant;
import java.util.Optional;

/**
 * Metadata about an available LLM model from a provider.
 *
 * @param id            unique model identifier (e.g., "gpt-4o", "claude-sonnet-4-6")
 * @param provider      provider name (e.g., "openai", "anthropic", "ollama")
 * @param ownedBy       organization that owns/developed the model
 * @param created       timestamp when the model was created/released
 * @param description   optional human-readable description
 * @param contextLength maximum context window size in tokens (if known)
 * @param sizeBytes     model size in bytes (for local models)
 * @param family        model family (e.g., "llama", "gpt", "claude")
 * @param capabilities  optional advanced capabilities of the model
 */
public record ModelInfo(
        String id,
        String provider,
        String ownedBy,
        Instant created,
        Optional<String> description,
        Optional<Integer> contextLength,
        Optional<Long> sizeBytes,
        Optional<String> family,
        Optional<LLMCapabilities> capabilities) {

    /**
     * Creates a new ModelInfo with minimal required fields.
     *
     * @param id       model identifier
     * @param provider provider name
     * @return new ModelInfo with default values
     */
    public static ModelInfo of(String id, String provider) {
        // created is the moment this object is built, not a release date reported by the provider.
        return new ModelInfo(
                id,
                provider,
                provider, // ownedBy defaults to provider
                Instant.now(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Creates a new ModelInfo with basic fields.
     *
     * @param id       model identifier
     * @param provider provider name
     * @param ownedBy  organization that owns the model
     * @return new ModelInfo
     */
    public static ModelInfo of(String id, String provider, String ownedBy) {
        // Same defaults as the two-argument form except ownedBy, which is taken as given and may
        // differ from provider.
        return new ModelInfo(
                id,
                provider,
                ownedBy,
                Instant.now(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Creates a new ModelInfo for a local model (e.g., Ollama).
     *
     * @param id        model identifier
     * @param provider  provider name
     * @param sizeBytes size in bytes
     * @param modified  modification timestamp
     * @param family    model family (e.g., "llama")
     * @return new ModelInfo
     */
    public static ModelInfo forLocalModel(String id, String provider, long sizeBytes, Instant modified,
                                          String family) {
        // The modification time is stored in created; a local model has no separate release
        // timestamp here.
        return new ModelInfo(
                id,
                provider,
                provider, // ownedBy = provider for local
                modified,
                Optional.empty(),
                Optional.empty(),
                Optional.of(sizeBytes),
                Optional.of(family),
                Optional.empty());
    }

    /**
     * Creates ModelInfo for a cloud-hosted model.
     *
     * @param id            model identifier
     * @param provider      provider name
     * @param ownedBy       owning organization
     * @param created       creation timestamp
     * @param contextLength maximum context window
     * @return new ModelInfo
     */
    public static ModelInfo forCloudModel(String id, String provider, String ownedBy,
                                          Instant created, int contextLength) {
        // contextLength is always present for cloud models; size and family stay empty.
        return new ModelInfo(
                id,
                provider,
                ownedBy,
                created,
                Optional.empty(),
                Optional.of(contextLength),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Builder for constructing ModelInfo instances.
     */
    public static Builder builder(String id, String provider) {
        return new Builder(id, provider);
    }

    /**
     * Fluent builder for ModelInfo.
     */
    public static class Builder {
        private final String id;
        private final String provider;
        private String ownedBy;
        /**
         * Captured when the builder is created, not at build(), unless created() overrides it.
         */
        private Instant created = Instant.now();
        private String description;
        private Integer contextLength;
        private Long sizeBytes;
        private String family;
        private LLMCapabilities capabilities;

        private Builder(String id, String provider) {
            this.id = id;
            this.provider = provider;
            // Defaults ownedBy to provider, matching of(id, provider); ownedBy() replaces it.
            this.ownedBy = provider;
        }

        public Builder ownedBy(String ownedBy) {
            this.ownedBy = ownedBy;
            return this;
        }

        public Builder created(Instant created) {
            this.created = created;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder contextLength(int contextLength) {
            this.contextLength = contextLength;
            return this;
        }

        public Builder sizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
            return this;
        }

        public Builder family(String family) {
            this.family = family;
            return this;
        }

        public Builder capabilities(LLMCapabilities capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public ModelInfo build() {
            // Fields never set become Optional.empty() through ofNullable, so the record holds no
            // null Optionals.
            return new ModelInfo(
                    id,
                    provider,
                    ownedBy,
                    created,
                    Optional.ofNullable(description),
                    Optional.ofNullable(contextLength),
                    Optional.ofNullable(sizeBytes),
                    Optional.ofNullable(family),
                    Optional.ofNullable(capabilities));
        }
    }
}
