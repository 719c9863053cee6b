/*
 * Computes a SHA-256 fingerprint of what shapes how one source file is ingested: source name and
 * path, file identity, content hash, declared and detected formats, extractor id and version,
 * fixed chunker settings, include and exclude selectors and traversal options. Every compute and
 * canonical overload fills defaults (AUTO unit, NONE chunk context, empty template, model and
 * select) and ends in the 17-argument canonical, which builds a newline-joined list of name=value
 * lines; compute then hashes that text. Unit, chunk-context and select lines are appended only for
 * non-default values, so a shorter overload and the full one with default arguments produce the
 * same fingerprint.
 */
package com.zalsavan.rag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Derives the deterministic SHA-256 source fingerprint for ingestion.
 *
 * <p>The fingerprint binds the observed file and the content-affecting
 * loader, chunker, extractor and format decisions.
 */
public final class IngestionFingerprint {

    /** Current fingerprint schema version. */
    public static final String SCHEMA_VERSION = "1";

    /** Stable chunker identity. */
    public static final String CHUNKER_ID = "normalized-document-chunker";

    /** Chunker version. */
    public static final String CHUNKER_VERSION = "3";

    /** Metadata key for the fingerprint. */
    public static final String METADATA_KEY = "ingestionFingerprint";
    /**
     * Static utility; no instances.
     */
    private IngestionFingerprint() {
    }

    /** Fingerprint using the line-chunking defaults. */
    public static String compute(String sourceName, String sourcePath,
                                 String fileIdentity, String contentHash,
                                 String declaredFormat, String detectedFormat,
                                 String extractorId, String extractorVersion,
                                 List<String> include, List<String> exclude,
                                 int maxDepth, boolean followSymlinks) {
        // AUTO unit and NONE context add no payload lines, and the empty template and model are
        // never checked because NONE skips them.
        return compute(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, KnowledgeUnit.AUTO, maxDepth, followSymlinks,
                ChunkContext.NONE, "", "");
    }

    /** Fingerprint using the supplied ingestion unit and defaults elsewhere. */
    public static String compute(String sourceName, String sourcePath,
                                 String fileIdentity, String contentHash,
                                 String declaredFormat, String detectedFormat,
                                 String extractorId, String extractorVersion,
                                 List<String> include, List<String> exclude,
                                 KnowledgeUnit unit,
                                 int maxDepth, boolean followSymlinks) {
        // Only a non-AUTO unit changes the result compared with the overload above.
        return compute(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, unit, maxDepth, followSymlinks,
                ChunkContext.NONE, "", "");
    }

    /** Fingerprint using contextual enrichment. */
    public static String compute(String sourceName, String sourcePath,
                                 String fileIdentity, String contentHash,
                                 String declaredFormat, String detectedFormat,
                                 String extractorId, String extractorVersion,
                                 List<String> include, List<String> exclude,
                                 int maxDepth, boolean followSymlinks,
                                 ChunkContext chunkContext,
                                 String chunkContextTemplate,
                                 String chunkContextModel) {
        // The caller's template must be non-blank whenever chunkContext is neither null nor NONE,
        // or canonical throws.
        return compute(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, KnowledgeUnit.AUTO, maxDepth,
                followSymlinks, chunkContext, chunkContextTemplate,
                chunkContextModel);
    }

    /** Fingerprint using contextual enrichment and a unit. */
    public static String compute(String sourceName, String sourcePath,
                                 String fileIdentity, String contentHash,
                                 String declaredFormat, String detectedFormat,
                                 String extractorId, String extractorVersion,
                                 List<String> include, List<String> exclude,
                                 KnowledgeUnit unit,
                                 int maxDepth, boolean followSymlinks,
                                 ChunkContext chunkContext,
                                 String chunkContextTemplate,
                                 String chunkContextModel) {
        // An empty select adds no line, so this gives the same fingerprint as the full overload
        // called with "".
        return compute(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, unit, maxDepth, followSymlinks,
                chunkContext, chunkContextTemplate, chunkContextModel, "");
    }

    /**
     * Fingerprint using contextual enrichment, a unit, and the effective
     * select filter.
     */
    public static String compute(String sourceName, String sourcePath,
                                 String fileIdentity, String contentHash,
                                 String declaredFormat, String detectedFormat,
                                 String extractorId, String extractorVersion,
                                 List<String> include, List<String> exclude,
                                 KnowledgeUnit unit,
                                 int maxDepth, boolean followSymlinks,
                                 ChunkContext chunkContext,
                                 String chunkContextTemplate,
                                 String chunkContextModel,
                                 String select) {
        // Hashes the canonical payload; the result is 64 lowercase hex characters.
        return sha256(canonical(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, unit, maxDepth, followSymlinks,
                chunkContext, chunkContextTemplate, chunkContextModel, select));
    }

    /** Canonical line-chunking payload for default ingestion options. */
    static String canonical(String sourceName, String sourcePath,
                            String fileIdentity, String contentHash,
                            String declaredFormat, String detectedFormat,
                            String extractorId, String extractorVersion,
                            List<String> include, List<String> exclude,
                            int maxDepth, boolean followSymlinks) {
        // Returns exactly the string that the matching compute overload hashes, so a payload can
        // be inspected line by line.
        return canonical(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, KnowledgeUnit.AUTO, maxDepth, followSymlinks,
                ChunkContext.NONE, "", "");
    }

    /** Canonical line-chunking payload with an explicit ingestion unit. */
    static String canonical(String sourceName, String sourcePath,
                            String fileIdentity, String contentHash,
                            String declaredFormat, String detectedFormat,
                            String extractorId, String extractorVersion,
                            List<String> include, List<String> exclude,
                            KnowledgeUnit unit,
                            int maxDepth, boolean followSymlinks) {
        // Same payload as the 17-argument form with NONE context and empty select, so only a
        // non-AUTO unit can add a line.
        return canonical(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, unit, maxDepth, followSymlinks,
                ChunkContext.NONE, "", "");
    }

    /** Canonical line-chunking payload with contextual enrichment. */
    static String canonical(String sourceName, String sourcePath,
                            String fileIdentity, String contentHash,
                            String declaredFormat, String detectedFormat,
                            String extractorId, String extractorVersion,
                            List<String> include, List<String> exclude,
                            int maxDepth, boolean followSymlinks,
                            ChunkContext chunkContext,
                            String chunkContextTemplate,
                            String chunkContextModel) {
        // Uses AUTO, so the payload differs from the plain defaults only by the chunk-context
        // lines, and only when the context is active.
        return canonical(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, KnowledgeUnit.AUTO, maxDepth,
                followSymlinks, chunkContext, chunkContextTemplate,
                chunkContextModel);
    }

    /** Canonical line-chunking payload with contextual enrichment and a unit. */
    static String canonical(String sourceName, String sourcePath,
                            String fileIdentity, String contentHash,
                            String declaredFormat, String detectedFormat,
                            String extractorId, String extractorVersion,
                            List<String> include, List<String> exclude,
                            KnowledgeUnit unit,
                            int maxDepth, boolean followSymlinks,
                            ChunkContext chunkContext,
                            String chunkContextTemplate,
                            String chunkContextModel) {
        // Passes an empty select, which adds no line.
        return canonical(sourceName, sourcePath, fileIdentity, contentHash,
                declaredFormat, detectedFormat, extractorId, extractorVersion,
                include, exclude, unit, maxDepth, followSymlinks,
                chunkContext, chunkContextTemplate, chunkContextModel, "");
    }

    /** Canonical identity payload, including an optional non-empty select. */
    static String canonical(String sourceName, String sourcePath,
                            String fileIdentity, String contentHash,
                            String declaredFormat, String detectedFormat,
                            String extractorId, String extractorVersion,
                            List<String> include, List<String> exclude,
                            KnowledgeUnit unit,
                            int maxDepth, boolean followSymlinks,
                            ChunkContext chunkContext,
                            String chunkContextTemplate,
                            String chunkContextModel,
                            String select) {
        // maxDepth is checked before any text field, so 0 fails here even if other arguments are
        // also invalid.
        if (maxDepth < 1) {
            throw new IllegalArgumentException("maxDepth must be positive");
        }
        // unit must be non-null, whereas a null chunkContext is accepted and treated as NONE
        // below.
        Objects.requireNonNull(unit, "unit");
        // Fields are written in fixed order, one name=value line each, with text values stripped,
        // so " a.txt " and "a.txt" hash alike. The chunk limits 100 lines, 16384 chars, 1024
        // chunks and 15 overlap lines are constants here, so altering any of them changes every
        // fingerprint.
        String payload = String.join("\n",
                field("schema", SCHEMA_VERSION),
                field("sourceName", requireText(sourceName, "sourceName")),
                field("sourcePath", requireText(sourcePath, "sourcePath")),
                field("fileIdentity", requireText(fileIdentity, "fileIdentity")),
                field("contentSha256", requireText(contentHash, "contentHash")),
                field("declaredFormat", requireText(declaredFormat, "declaredFormat")),
                field("detectedFormat", requireText(detectedFormat, "detectedFormat")),
                field("extractorId", requireText(extractorId, "extractorId")),
                field("extractorVersion", requireText(extractorVersion, "extractorVersion")),
                field("chunkerId", CHUNKER_ID),
                field("chunkerVersion", CHUNKER_VERSION),
                field("chunk.maxLines", Integer.toString(100)),
                field("chunk.maxChars", Integer.toString(16384)),
                field("chunk.maxChunks", Integer.toString(1024)),
                field("chunk.overlapLines", Integer.toString(15)),
                field("include", joinSelectors(include)),
                field("exclude", joinSelectors(exclude)),
                field("traversal.maxDepth", Integer.toString(maxDepth)),
                field("traversal.followSymlinks", Boolean.toString(followSymlinks)));
        // AUTO adds no unit line, so payloads without an explicit unit stay unchanged.
        if (unit != KnowledgeUnit.AUTO) {
            // A non-AUTO unit appends "unit=" plus its enum name after the
            // traversal.followSymlinks line.
            payload = payload + "\n" + field("unit", unit.name());
        }
        // null and NONE give identical payloads.
        ChunkContext context = chunkContext == null
                ? ChunkContext.NONE : chunkContext;
        if (context != ChunkContext.NONE) {
            String template = requireText(chunkContextTemplate,
                    "chunkContextTemplate");
            // A null or blank model is written as "-", so null, "" and "  " all give
            // "chunkContextModel=-", while a real model name is stripped.
            String model = chunkContextModel == null || chunkContextModel.isBlank()
                    ? "-" : chunkContextModel.strip();
            payload = payload + "\n"
                    + field("chunkContext", context.name()) + "\n"
                    + field("chunkContextTemplate", template) + "\n"
                    + field("chunkContextModel", model);
        }
        // An empty select adds no line, so unfiltered payloads stay unchanged.
        String selected = Objects.requireNonNull(select, "select").strip();
        // select itself must be non-null; after stripping, "  " counts as empty and adds nothing.
        if (!selected.isEmpty()) {
            payload = payload + "\n" + field("select", selected);
        }
        return payload;
    }

    /**
     * Each selector is stripped and must be non-blank, then sorted and joined with U+001F, so ["
     * b", "a"] and ["a", "b"] give the same line; duplicates are kept, and an empty list gives
     * "include=".
     */
    private static String joinSelectors(List<String> selectors) {
        List<String> checked = Objects.requireNonNull(selectors, "selectors");
        return checked.stream()
                .map(selector -> requireText(selector, "selector"))
                .sorted()
                .collect(Collectors.joining("\u001f"));
    }

    /**
     * Values are inserted verbatim after the "=", e.g. field("schema", "1") gives "schema=1".
     */
    private static String field(String name, String value) {
        return name + "=" + value;
    }

    private static String requireText(String value, String name) {
        // The stripped value is what enters the payload, so surrounding whitespace never affects
        // the fingerprint.
        String checked = Objects.requireNonNull(value, name).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return checked;
    }

    private static String sha256(String payload) {
        try {
            // The payload is encoded as UTF-8 before hashing; 32 digest bytes become 64 hex
            // characters, which HexFormat.of() already writes in lowercase.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(payload.getBytes(StandardCharsets.UTF_8)))
                    .toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is treated as unreachable
            // and raised as an AssertionError rather than a checked exception.
            throw new AssertionError("SHA-256 not available", e);
        }
    }
}
