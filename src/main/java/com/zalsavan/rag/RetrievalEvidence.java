package com.zalsavan.rag;

import com.zalsavan.annotations.Search;

import java.util.Map;
import java.util.Objects;

/**
 * One retrieved piece of a source, with where it came from.
 *
 * @param content the retrieved text
 * @param provenance its source, position and score
 * @param metadata engine-specific details
 */
public record RetrievalEvidence(String content, Provenance provenance, Map<String, Object> metadata) {

    public RetrievalEvidence {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(provenance, "provenance");
        // Map.copyOf freezes the metadata and rejects null keys or values, so an engine must leave
        // out an absent detail rather than store null.
        metadata = Map.copyOf(Objects.requireNonNull(metadata, "metadata"));
    }

    /**
     * @param source the knowledge source name
     * @param id the piece's id within the source
     * @param location where in the source it is, e.g. a relative file
     * @param score the engine's relevance score
     * @param rank the 1-based position in the result
     * @param strategy how it was found
     */
    public record Provenance(String source, String id, String location, double score, int rank,
                             Search.Strategy strategy) {

        public Provenance {
            // The renderer writes source, id and location into fence attributes, so none may be
            // null, though each may be empty. score is not checked.
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(location, "location");
            Objects.requireNonNull(strategy, "strategy");
            // Rank is 1-based, so the best hit is 1.
            if (rank < 1) {
                throw new IllegalArgumentException("rank must be at least 1: " + rank);
            }
        }
    }
}
