package com.zalsavan.prompt;

import java.util.Locale;
import java.util.Objects;

/**
 * Coarse-grained model family used to pick per-family prompt templates for
 * {@link AgentPromptBuilder}. The enum body is the closed set of families we
 * explicitly template for; {@link #OTHER} is the fallback bucket that
 * preserves the generic prompt for any provider we don't recognize.
 */
public enum ModelFamily {

    GPT,
    CLAUDE,
    GEMINI,
    LLAMA,
    OTHER;

    /**
     * Best-effort mapping from a provider-specific model id to a family.
     * Recognized ids are checked by {@code contains} so version-suffixed
     * identifiers (e.g. {@code claude-3-5-sonnet-20241022}) still resolve.
     *
     * @param modelId the provider model id; may be {@code null} or blank
     * @return the detected family, or {@link #OTHER} if unrecognized
     */
    public static ModelFamily fromModelId(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return OTHER;
        }
        String s = modelId.toLowerCase(Locale.ROOT);
        // Order matters: Claude markers are tested before GPT's short tokens, so an id containing
        // both resolves to CLAUDE.
        if (s.contains("claude") || s.contains("anthropic") || s.contains("haiku")
                || s.contains("sonnet") || s.contains("opus")) {
            return CLAUDE;
        }
        if (s.contains("gemini") || s.contains("bison") || s.contains("palm")) {
            return GEMINI;
        }
        if (s.contains("llama") || s.contains("mistral") || s.contains("mixtral")) {
            return LLAMA;
        }
        // The "o1" and "o3" checks are plain substrings and match anywhere in the id, so they are
        // tried last.
        if (s.contains("gpt") || s.contains("o1") || s.contains("o3")
                || s.contains("davinci") || s.contains("openai")) {
            return GPT;
        }
        return OTHER;
    }

    /**
     * Family-aware fallback helper. {@link #OTHER} is the "I didn't identify
     * a family" sentinel; this helper collapses it to a caller-supplied
     * default so consumers don't repeat
     * {@code family == ModelFamily.OTHER ? default : family} at every site.
     *
     * @param other the family to return when {@code this}
     *        is {@link #OTHER}; must not be {@code null}
     * @return {@code this} when {@code this != OTHER}; otherwise {@code other}
     * @throws NullPointerException if {@code other} is {@code null}
     */
    public ModelFamily orElse(ModelFamily other) {
        Objects.requireNonNull(other, "other");
        // Only OTHER is replaced; any recognised family is kept even if other differs.
        return (this == OTHER) ? other : this;
    }
}
