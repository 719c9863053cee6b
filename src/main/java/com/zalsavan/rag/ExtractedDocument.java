/*
 * Holds the result of extraction: normalized text, concrete format, media type, source URI,
 * metadata and structural blocks. The compact constructor strips and checks the id, rejects AUTO,
 * snapshots metadata through DocumentMetadata.snapshot and blocks through
 * DocumentContracts.snapshotBlocks. toString reports sizes instead of text.
 */
package com.zalsavan.rag;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Normalized text and structural blocks of an extracted document.
 *
 * <p>Metadata and block sequences are detached snapshots.
 */
public record ExtractedDocument(String id,
                                String content,
                                DocumentFormat format,
                                String mediaType,
                                URI source,
                                Map<String, Object> metadata,
                                List<DocumentBlock> blocks) {

    public ExtractedDocument {
        id = requireText(id, "id");
        // Only null is rejected, so empty content is allowed, unlike the id, which must be
        // non-blank.
        content = Objects.requireNonNull(content, "content");
        format = requireConcrete(format);
        mediaType = DocumentContracts.requireMediaType(mediaType);
        source = Objects.requireNonNull(source, "source");
        metadata = DocumentMetadata.snapshot(metadata, "metadata");
        blocks = DocumentContracts.snapshotBlocks(blocks);
    }

    @Override
    public String toString() {
        // Prints the content length and block count rather than the text, keeping the output short
        // for large documents.
        return "ExtractedDocument[id=" + id
                + ", contentLength=" + content.length()
                + ", format=" + format
                + ", mediaType=" + mediaType
                + ", source=" + source
                + ", metadataKeys=" + metadata.keySet()
                + ", blockCount=" + blocks.size()
                + "]";
    }

    private static DocumentFormat requireConcrete(DocumentFormat format) {
        DocumentFormat checked = Objects.requireNonNull(format, "format");
        if (checked == DocumentFormat.AUTO) {
            // AUTO here means extraction returned an unresolved format, so it is rejected.
            throw new IllegalArgumentException("format must be concrete after extraction");
        }
        return checked;
    }

    private static String requireText(String value, String field) {
        String checked = Objects.requireNonNull(value, field).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return checked;
    }
}
