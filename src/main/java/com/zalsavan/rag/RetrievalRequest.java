package com.zalsavan.rag;

import com.zalsavan.cancellation.CancellationException;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One search: the query, the resolved config and the turn's {@link ChatRetrievalContext}.
 *
 * @param query what to search for
 * @param config the scope's resolved search
 * @param context who searches and which records may be returned
 */
public record RetrievalRequest(String query, RetrievalConfig config, ChatRetrievalContext context) {

    /**
     * query may be empty, and only null is rejected. The accessors below read through to context
     * and add nothing of their own.
     */
    public RetrievalRequest {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(context, "context");
    }

    public Optional<RetrievalScope> scope() {
        return context.scope();
    }

    public Optional<String> agentName() {
        return context.agentName();
    }

    public Optional<String> conversationId() {
        return context.conversationId();
    }

    public Optional<String> turnMessage() {
        return context.turnMessage();
    }

    public Map<String, String> metadataFilters() {
        return context.metadataFilters();
    }

    /**
     * Lets long retrievals stop between steps: throws the framework's terminal
     * {@link CancellationException} once the retrieving thread is interrupted, leaving the
     * interrupt set.
     */
    public void throwIfAborted() {
        // isInterrupted, unlike Thread.interrupted, does not clear the flag, so callers above the
        // engine still see the interrupt after catching this.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("retrieval interrupted");
        }
    }
}
