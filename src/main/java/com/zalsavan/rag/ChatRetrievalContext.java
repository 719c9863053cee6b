package com.zalsavan.rag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The turn-local retrieval authority: who a chat turn retrieves for and which records it may
 * see. The agent fills the identity from its entry context ({@link #withIdentityDefaults});
 * the application adds the conversation, the turn message and metadata filters such as
 * {@code zalsavan.chat.currentEpisode}.
 *
 * @param scope the tenant and session retrieval is filtered by
 * @param agentName the agent retrieving
 * @param conversationId the conversation the turn belongs to
 * @param turnMessage the user's message of this turn, when the search query differs from it
 * @param metadataFilters record metadata a hit must carry
 */
public record ChatRetrievalContext(Optional<RetrievalScope> scope,
                                   Optional<String> agentName,
                                   Optional<String> conversationId,
                                   Optional<String> turnMessage,
                                   Map<String, String> metadataFilters) {

    public ChatRetrievalContext {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(agentName, "agentName");
        Objects.requireNonNull(conversationId, "conversationId");
        Objects.requireNonNull(turnMessage, "turnMessage");
        // Map.copyOf rejects null keys and values and drops insertion order. Equality by content
        // lets equal contexts share a retrieval cache entry.
        metadataFilters = Map.copyOf(Objects.requireNonNull(metadataFilters, "metadataFilters"));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** This context with the scope and agent name filled in where they are unset. */
    public ChatRetrievalContext withIdentityDefaults(RetrievalScope scope, String agentName) {
        // A null scope argument leaves the scope empty.
        Optional<RetrievalScope> filledScope = this.scope.or(() -> Optional.ofNullable(scope));
        // A blank agent name is ignored, the same as in the builder.
        Optional<String> filledName = this.agentName.or(() -> text(agentName));
        // Returns this same instance when both members were already set, or when nothing could be
        // filled.
        if (filledScope.equals(this.scope) && filledName.equals(this.agentName)) {
            return this;
        }
        return new ChatRetrievalContext(filledScope, filledName, conversationId, turnMessage, metadataFilters);
    }

    private static Optional<String> text(String value) {
        // Only null and blank are dropped; other values are kept unstripped.
        return Optional.ofNullable(value).filter(given -> !given.isBlank());
    }

    /** Null or blank values leave a member unset. */
    public static final class Builder {
        private RetrievalScope scope;
        private String agentName;
        private String conversationId;
        private String turnMessage;
        /**
         * A repeated key replaces the earlier value. Map.copyOf in build() then drops the order.
         */
        private final Map<String, String> metadataFilters = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder scope(RetrievalScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder turnMessage(String turnMessage) {
            this.turnMessage = turnMessage;
            return this;
        }

        public Builder metadataFilter(String key, String value) {
            // Nulls are rejected here, when the filter is added, not in build().
            metadataFilters.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
            return this;
        }

        public ChatRetrievalContext build() {
            // The scope only needs to be non-null. The text members also drop blank values.
            return new ChatRetrievalContext(Optional.ofNullable(scope), text(agentName),
                    text(conversationId), text(turnMessage), metadataFilters);
        }
    }
}
