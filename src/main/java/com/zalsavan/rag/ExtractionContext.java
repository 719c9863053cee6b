/*
 * Bundles a source name, attribute metadata and nine size limits for one extractor call. The
 * canonical constructor strips the name, snapshots attributes through DocumentMetadata.snapshot
 * and requires every limit to be positive, with maxBlocks also capped at DEFAULT_MAX_BLOCKS. The
 * two-argument constructor and forSource fill every limit from the DEFAULT constants.
 */
package com.zalsavan.rag;

import java.util.Map;
import java.util.Objects;

/** Immutable, bounded request context for a document extractor invocation. */
public record ExtractionContext(String sourceName,
                                Map<String, Object> attributes,
                                int maxInputBytes,
                                int maxContentChars,
                                int maxBlocks,
                                int maxBlockChars,
                                int maxStructuralPathChars,
                                int maxTotalBlockChars,
                                int maxTotalStructuralPathChars,
                                int maxTotalMetadataEntries,
                                int maxTotalMetadataChars) {

    /**
     * 16 MiB, i.e. 16,777,216; input bytes and content chars both default to it.
     */
    public static final int DEFAULT_MAX_INPUT_BYTES = 16 * 1024 * 1024;
    public static final int DEFAULT_MAX_CONTENT_CHARS = 16 * 1024 * 1024;
    /**
     * 65,536, which also serves as the hard ceiling for maxBlocks.
     */
    public static final int DEFAULT_MAX_BLOCKS = 64 * 1024;
    /**
     * 1 MiB, i.e. 1,048,576 chars for a single block.
     */
    public static final int DEFAULT_MAX_BLOCK_CHARS = 1024 * 1024;
    public static final int DEFAULT_MAX_STRUCTURAL_PATH_CHARS = 4_096;
    /**
     * 32 MiB, i.e. 33,554,432 chars of block text across all blocks.
     */
    public static final int DEFAULT_MAX_TOTAL_BLOCK_CHARS = 32 * 1024 * 1024;
    /**
     * 8 MiB, i.e. 8,388,608 chars; the total metadata char default below uses the same size.
     */
    public static final int DEFAULT_MAX_TOTAL_STRUCTURAL_PATH_CHARS = 8 * 1024 * 1024;
    public static final int DEFAULT_MAX_TOTAL_METADATA_ENTRIES = 64 * 1024;
    public static final int DEFAULT_MAX_TOTAL_METADATA_CHARS = 8 * 1024 * 1024;

    public ExtractionContext {
        sourceName = requireText(sourceName, "sourceName");
        attributes = DocumentMetadata.snapshot(attributes, "attributes");
        maxInputBytes = requirePositive(maxInputBytes, "maxInputBytes");
        maxContentChars = requirePositive(maxContentChars, "maxContentChars");
        maxBlocks = requirePositive(maxBlocks, "maxBlocks");
        // Only maxBlocks has an upper bound: 65,537 throws although it is positive, while the
        // other limits accept any positive int.
        if (maxBlocks > DEFAULT_MAX_BLOCKS) {
            throw new IllegalArgumentException(
                    "maxBlocks exceeds hard limit " + DEFAULT_MAX_BLOCKS);
        }
        maxBlockChars = requirePositive(maxBlockChars, "maxBlockChars");
        maxStructuralPathChars = requirePositive(
                maxStructuralPathChars, "maxStructuralPathChars");
        maxTotalBlockChars = requirePositive(maxTotalBlockChars, "maxTotalBlockChars");
        maxTotalStructuralPathChars = requirePositive(
                maxTotalStructuralPathChars, "maxTotalStructuralPathChars");
        maxTotalMetadataEntries = requirePositive(
                maxTotalMetadataEntries, "maxTotalMetadataEntries");
        maxTotalMetadataChars = requirePositive(
                maxTotalMetadataChars, "maxTotalMetadataChars");
    }

    /**
     * Same checks as the canonical constructor, applied to the default limits.
     */
    public ExtractionContext(String sourceName, Map<String, Object> attributes) {
        this(sourceName, attributes,
                DEFAULT_MAX_INPUT_BYTES, DEFAULT_MAX_CONTENT_CHARS,
                DEFAULT_MAX_BLOCKS, DEFAULT_MAX_BLOCK_CHARS,
                DEFAULT_MAX_STRUCTURAL_PATH_CHARS,
                DEFAULT_MAX_TOTAL_BLOCK_CHARS,
                DEFAULT_MAX_TOTAL_STRUCTURAL_PATH_CHARS,
                DEFAULT_MAX_TOTAL_METADATA_ENTRIES,
                DEFAULT_MAX_TOTAL_METADATA_CHARS);
    }

    public static ExtractionContext forSource(String sourceName) {
        // Empty attributes with every default limit.
        return new ExtractionContext(sourceName, Map.of());
    }

    private static String requireText(String value, String field) {
        String checked = Objects.requireNonNull(value, field).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return checked;
    }

    private static int requirePositive(int value, String field) {
        // Zero counts as invalid, so a limit of 0 cannot be used to mean "no content".
        if (value <= 0) {
            throw new IllegalArgumentException(field + " must be positive");
        }
        return value;
    }
}
