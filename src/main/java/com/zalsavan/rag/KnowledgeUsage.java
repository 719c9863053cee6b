package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.Objects;

/**
 * What one knowledge source gave one request, reported to the agent's knowledge usage
 * listener by scope ({@code "chat"} or the action name).
 *
 * @param source the knowledge source name
 * @param mode how the request received it
 * @param documents pieces that reached the prompt
 * @param tokens estimated tokens they took
 * @param truncated whether the context window left something out or shortened it
 */
public record KnowledgeUsage(String source, Knowledge.Use mode, int documents, int tokens, boolean truncated) {

    /**
     * Zero documents and tokens are valid, e.g. a source that found nothing or one the window cut
     * out entirely. Only negatives are rejected, and truncated is not checked against the counts.
     */
    public KnowledgeUsage {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(mode, "mode");
        if (documents < 0 || tokens < 0) {
            throw new IllegalArgumentException("documents and tokens must not be negative");
        }
    }
}
