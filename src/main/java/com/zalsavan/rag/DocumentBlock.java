package com.zalsavan.rag;

import java.util.Map;
import java.util.Objects;

/**
 * One structural block of an extracted document: its text, its {@link StructuralPath} and
 * its metadata ({@code lineStart}/{@code lineEnd}, {@code headingLevel},
 * {@code sourceOffsetStart}/{@code sourceOffsetEnd}, ...). Content may be empty; metadata is
 * a detached snapshot.
 */
public record DocumentBlock(String content, String structuralPath, Map<String, Object> metadata) {

    public DocumentBlock {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(structuralPath, "structuralPath");
        // Empty content is allowed, but the path must contain a non-whitespace character.
        if (structuralPath.isBlank()) {
            throw new IllegalArgumentException("structuralPath must not be blank");
        }
        // The snapshot is held, so changes to the caller's map do not show here.
        metadata = DocumentMetadata.snapshot(metadata, "metadata");
    }

    /** Leaves out the content and metadata values, like {@link ExtractedDocument}. */
    @Override
    public String toString() {
        // Only the length and keys appear, so block text and metadata values stay out of logs.
        return "DocumentBlock[structuralPath=" + structuralPath
                + ", contentLength=" + content.length()
                + ", metadataKeys=" + metadata.keySet()
                + "]";
    }
}
