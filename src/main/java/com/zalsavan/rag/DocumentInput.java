/*
 * Holds one document's raw bytes with its id, concrete format, media type, source URI and
 * metadata, ready for an extractor. The compact constructor checks and normalizes every component,
 * copies the byte array and snapshots metadata through DocumentMetadata.snapshot. bytes() hands
 * out copies, so the stored array never leaves the record. equals and hashCode compare byte
 * contents rather than array references, and toString reports the byte count and metadata keys
 * instead of the data.
 */
package com.zalsavan.rag;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable document bytes for extraction.
 *
 * <p>The value defensively copies and returns byte arrays,
 * {@link #format()} is concrete, and metadata is recursively immutable.
 */
public record DocumentInput(String id,
                            byte[] bytes,
                            DocumentFormat format,
                            String mediaType,
                            URI source,
                            Map<String, Object> metadata) {

    public DocumentInput {
        id = requireText(id, "id");
        // Cloning on the way in means later writes to the caller's array cannot change this
        // record.
        bytes = Objects.requireNonNull(bytes, "bytes").clone();
        format = requireConcrete(format);
        mediaType = DocumentContracts.requireMediaType(mediaType);
        source = Objects.requireNonNull(source, "source");
        metadata = DocumentMetadata.snapshot(metadata, "metadata");
    }

    @Override
    public byte[] bytes() {
        // Each call returns a fresh copy, so a caller that writes into the result does not touch
        // the stored bytes.
        return bytes.clone();
    }

    /**
     * Reads the length without the copy that bytes() would make.
     */
    public int byteLength() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object candidate) {
        if (this == candidate) {
            return true;
        }
        if (!(candidate instanceof DocumentInput other)) {
            return false;
        }
        // Arrays.equals compares contents; the generated record equals would compare array
        // references, so two inputs built from equal byte arrays would differ.
        return id.equals(other.id)
                && Arrays.equals(bytes, other.bytes)
                && format == other.format
                && mediaType.equals(other.mediaType)
                && source.equals(other.source)
                && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(id, format, mediaType, source, metadata);
        // Mixing in Arrays.hashCode keeps hashing consistent with equals: equal contents in
        // distinct arrays give the same hash.
        return 31 * result + Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "DocumentInput[id=" + id
                + ", byteLength=" + bytes.length
                + ", format=" + format
                + ", mediaType=" + mediaType
                + ", source=" + source
                + ", metadataKeys=" + metadata.keySet()
                + "]";
    }

    private static DocumentFormat requireConcrete(DocumentFormat format) {
        DocumentFormat checked = Objects.requireNonNull(format, "format");
        // AUTO is rejected, so a format must be resolved before the input is built.
        if (checked == DocumentFormat.AUTO) {
            throw new IllegalArgumentException("format must be detected before extraction");
        }
        return checked;
    }

    private static String requireText(String value, String field) {
        // Stripping before the empty check makes "  " fail and stores " a " as "a".
        String checked = Objects.requireNonNull(value, field).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return checked;
    }
}
