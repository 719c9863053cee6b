package com.zalsavan.rag;

/**
 * Whether each chunk of a source is enriched with a context that situates it in its
 * document before it is indexed. Enrichment needs a template and a model; both take part in
 * the {@link IngestionFingerprint}.
 */
public enum ChunkContext {
    /** Chunks are indexed as cut. */
    NONE,
    /** A model writes, for each chunk, a short context placing it within its whole document. */
    DOCUMENT
}
