package com.zalsavan.rag;

/**
 * The unit a knowledge source is cut into at ingestion. {@link NormalizedDocumentChunker}
 * covers every constant, and {@link NormalizedDocumentChunker#validateUnit} says which
 * formats each one applies to.
 */
public enum KnowledgeUnit {
    /** A small document stays whole; a larger one is chunked by block or by lines. */
    AUTO,
    /** The whole document is one unit; it must fit one chunk (100 lines, 16,384 chars). */
    DOCUMENT,
    /** One unit per non-blank physical line; needs a textual format. */
    LINE,
    /** One section per markdown heading; needs MARKDOWN. */
    HEADING,
    /** Always chunked, even when the document would fit one chunk. */
    CHUNK
}
