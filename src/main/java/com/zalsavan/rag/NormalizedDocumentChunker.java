/*
 * Splits an extracted document, or a raw path and text pair, into Chunk records, each carrying an
 * id, its text, an origin string and metadata such as startLine, endLine and chunkIndex. The
 * public entry points check size limits first and then dispatch on the knowledge unit. AUTO and
 * CHUNK cut the content, or each block, into windows of at most 100 lines and 16,384 chars with
 * optional line overlap. DOCUMENT emits one chunk, LINE one chunk per non-blank source line, and
 * HEADING one or more chunks per Markdown heading section. ChunkBudget and the require helpers cap
 * lines, chunk counts and metadata entries while chunks are produced, and all working state lives
 * in the locals of one call.
 */
package com.zalsavan.rag;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Deterministic file-aware chunking for normalized documents. */
public final class NormalizedDocumentChunker {

    /**
     * Metadata keys for a chunk's overlap line count and for the flag marking chunks that exist
     * only because overlap was applied; inherited metadata has both stripped before each chunk
     * sets its own values.
     */
    private static final String METADATA_OVERLAP_LINES = "chunkOverlapLines";
    private static final String METADATA_OVERLAP_EXPANSION = "chunkOverlapExpansion";

    /**
     * A chunk holds at most 100 lines and 16,384 chars; the document-level caps below are enforced
     * with IllegalArgumentException.
     */
    public static final int MAX_LINES_PER_CHUNK = 100;
    public static final int OVERLAP_LINES = 15;
    public static final int MAX_CHARS_PER_CHUNK = 16_384;
    public static final int MAX_LINES_PER_DOCUMENT = 102_400;
    public static final int MAX_CHUNKS_PER_DOCUMENT = 1024;
    public static final int MAX_DOCUMENT_CHARS = 16_777_216;
    /**
     * Overlapping windows step by fewer lines than MAX_LINES_PER_CHUNK, so generation may produce
     * up to four times the base chunk count (4,096); ChunkBudget still caps the non-overlap share
     * at 1,024.
     */
    private static final int MAX_OVERLAPPING_CHUNKS_PER_DOCUMENT = 4 * MAX_CHUNKS_PER_DOCUMENT;
    /**
     * Upper bound on the sum, over all chunks of one call, of metadata entries per chunk; checked
     * by requireMetadataBudget and ChunkBudget.
     */
    private static final int MAX_AGGREGATE_CHUNK_METADATA_ENTRIES = 64 * 1024;
    private static final int MAX_OVERLAPPING_AGGREGATE_CHUNK_METADATA_ENTRIES = 4 * MAX_AGGREGATE_CHUNK_METADATA_ENTRIES;
    /**
     * Caps on document id and origin length, on one block's structural path, and on the summed
     * structural path length across all blocks.
     */
    private static final int MAX_IDENTIFIER_CHARS = 4_096;
    private static final int MAX_STRUCTURAL_PATH_CHARS = 4_096;
    private static final int MAX_TOTAL_STRUCTURAL_PATH_CHARS = 64 * 1024;
    /**
     * Line starts a type declaration: optional access, static and abstract/final/sealed modifiers,
     * then class, interface, enum, record or object and a name.
     */
    private static final Pattern CLASS_PATTERN = Pattern.compile("^\\s*(?:public\\s+|private\\s+|protected\\s+)?(?:static\\s+)?(?:abstract\\s+|final\\s+|sealed\\s+)?(?:class|interface|enum|record|object)\\s+\\w+");
    /**
     * Line begins with a modifier or keyword such as public, async or fun and ends with an opening
     * brace, taken as the head of a method or function body.
     */
    private static final Pattern METHOD_PATTERN = Pattern.compile("^\\s*(?:public|private|protected|static|async|export|default|override|suspend|fun)\\s+.*\\{\\s*$");
    /**
     * Script declarations: named functions and generators, classes, and const bindings whose value
     * starts with a parenthesis or angle bracket, each optionally prefixed by export, default and
     * async.
     */
    private static final Pattern SCRIPT_PATTERN = Pattern.compile("^\\s*(?:export\\s+)?(?:default\\s+)?(?:async\\s+)?(?:function\\*?\\s+\\w+|class\\s+\\w+|const\\s+\\w+\\s*=\\s*(?:async\\s+)?(?:\\(|<))");
    /**
     * ATX heading of one to six hashes, whitespace, then at least one further character, so a bare
     * "## " does not match.
     */
    private static final Pattern MARKDOWN_HEADING = Pattern.compile("^#{1,6}\\s+.+$");

    private NormalizedDocumentChunker() {
    }

    /**
     * Chunks with the AUTO knowledge unit and the default 15-line overlap.
     */
    public static List<Chunk> chunk(ExtractedDocument document) {
        return chunk(document, KnowledgeUnit.AUTO);
    }

    public static List<Chunk> chunk(ExtractedDocument document, KnowledgeUnit unit) {
        return chunk(document, unit, OVERLAP_LINES);
    }

    /**
     * Validates every bound before any chunking work, so an oversized id, origin, content, block
     * total or structural path fails with IllegalArgumentException even when the content is blank.
     */
    static List<Chunk> chunk(ExtractedDocument document, KnowledgeUnit unit, int overlapLines) {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(unit, "unit");
        int overlap = sanitizeOverlap(overlapLines);
        requireBoundedText(document.id(), "Document id", MAX_IDENTIFIER_CHARS);
        requireBoundedText(document.source().toString(), "Document origin", MAX_IDENTIFIER_CHARS);
        requireContentLimit(document.content());
        long blockCharacters = 0;
        long structuralPathCharacters = 0;
        for (DocumentBlock block : document.blocks()) {
            // Block texts are summed in a long with addExact and together may reach twice
            // MAX_DOCUMENT_CHARS (33,554,432), a bound separate from the content limit checked
            // above.
            blockCharacters = Math.addExact(blockCharacters, block.content().length());
            if (blockCharacters > (long) MAX_DOCUMENT_CHARS * 2) {
                throw new IllegalArgumentException("Aggregate block character limit exceeded: " + ((long) MAX_DOCUMENT_CHARS * 2));
            }
            // Each path is checked alone and then added to the running total, so sixteen
            // 4,096-char paths pass but one more char anywhere exceeds the 65,536 total.
            requireBoundedText(block.structuralPath(), "Structural path", MAX_STRUCTURAL_PATH_CHARS);
            structuralPathCharacters = Math.addExact(structuralPathCharacters, block.structuralPath().length());
            if (structuralPathCharacters > MAX_TOTAL_STRUCTURAL_PATH_CHARS) {
                throw new IllegalArgumentException("Aggregate structural path character limit exceeded: "
                        + MAX_TOTAL_STRUCTURAL_PATH_CHARS);
            }
        }
        // Runs before the blank check, so an incompatible unit and format pair is rejected even
        // for empty content.
        validateUnit(unit, document.format());
        // Blank content yields no chunks whatever the unit, including DOCUMENT.
        if (document.content().isBlank()) {
            return List.of();
        }
        return switch (unit) {
            case AUTO -> chunkNormalized(document, false, overlap);
            case DOCUMENT -> documentUnit(document);
            case LINE -> lineUnits(document);
            case HEADING -> headingUnits(document);
            case CHUNK -> chunkNormalized(document, true, overlap);
        };
    }

    /**
     * Handles AUTO (forceChunking false) and CHUNK (true). Small AUTO documents become one chunk
     * keyed by the bare document id; structured documents with blocks are windowed block by block;
     * everything else goes through chunkText over the whole content.
     */
    private static List<Chunk> chunkNormalized(ExtractedDocument document, boolean forceChunking, int overlapLines) {
        Map<String, Object> documentMetadata = documentMetadata(document);
        String origin = document.source().toString();
        // Source code with symbol blocks is never collapsed into one chunk, so the block path
        // below runs and symbol blocks get their own chunks even in a small file.
        if (!forceChunking && fitsOneChunk(document.content()) && !hasSourceSymbolBlocks(document)) {
            return List.of(new Chunk(document.id(), document.content(), origin, withOverlap(smallDocumentMetadata(document, documentMetadata), 0)));
        }
        // TEXT documents and source code whose blocks are only $source or $text skip the block
        // path and are windowed as plain content.
        if (!document.blocks().isEmpty() && !isUnstructured(document)) {
            List<Chunk> chunks = new ArrayList<>();
            Map<String, Integer> identifierOccurrences = new java.util.HashMap<>();
            ChunkBudget budget = new ChunkBudget();
            int sequence = 1;
            for (var block : document.blocks()) {
                // Block metadata overrides document metadata key by key; an inherited expansion
                // flag is dropped so only ranges flagged below carry it.
                Map<String, Object> metadata = new LinkedHashMap<>(documentMetadata);
                metadata.putAll(block.metadata());
                metadata.remove(METADATA_OVERLAP_EXPANSION);
                metadata.put("structuralPath", block.structuralPath());
                // The id is built from 12-char hashes of the path and the range text, so it stays
                // the same while that path and text are unchanged, unless an identical path and
                // text appear earlier.
                String pathHash = shortHash(block.structuralPath());
                List<TextRange> blockRanges = ranges(block.content(), overlapLines);
                int baseRangeCount = nonBlankRangeCount(ranges(block.content(), 0));
                int emittedRangeCount = nonBlankRangeCount(blockRanges);
                // Four entries are added per chunk below (chunkIndex, startLine, endLine,
                // chunkOverlapLines); ChunkBudget charges expansion chunks one more for the flag.
                budget.reserve(baseRangeCount, emittedRangeCount, metadata.size() + 4);
                int rangeIndex = 0;
                for (TextRange range : blockRanges) {
                    if (range.content().isBlank()) {
                        continue;
                    }
                    int blockStartLine = exactMetadataLine(metadata.get("lineStart"), 1);
                    int blockEndLine = exactMetadataLine(metadata.get("lineEnd"), blockStartLine);
                    int startLine = Math.min(blockEndLine, blockStartLine + range.startLine() - 1);
                    int endLine = Math.min(blockEndLine, blockStartLine + range.endLine() - 1);
                    Map<String, Object> chunkMetadata = new LinkedHashMap<>(metadata);
                    chunkMetadata.put("chunkIndex", sequence);
                    chunkMetadata.put("startLine", startLine);
                    chunkMetadata.put("endLine", endLine);
                    // rangeIndex counts only emitted non-blank ranges, so the first chunk of each
                    // block reports zero overlap and later ones the configured overlap.
                    chunkMetadata.put("chunkOverlapLines", rangeIndex == 0 ? 0 : overlapLines);
                    if (rangeIndex >= baseRangeCount) {
                        chunkMetadata.put(METADATA_OVERLAP_EXPANSION, true);
                    }
                    // Identical text under the same path yields the same base id; the second and
                    // later copies get :occurrence=2, 3 and so on.
                    String baseId = document.id() + "#block=" + pathHash + ":" + shortHash(range.content());
                    int occurrence = identifierOccurrences.merge(baseId, 1, Integer::sum);
                    String id = occurrence == 1 ? baseId : baseId + ":occurrence=" + occurrence;
                    chunks.add(new Chunk(
                            id,
                            range.content(),
                            origin,
                            chunkMetadata));
                    sequence++;
                    rangeIndex++;
                }
            }
            // When every block range was blank, the whole content is chunked as text instead, and
            // a small unforced text keeps the bare document id.
            return chunks.isEmpty()
                    ? chunkText(document.id(), origin, document.content(), language(document.source().getPath()), documentMetadata, true,
                            forceChunking, overlapLines)
                    : List.copyOf(chunks);
        }
        return chunkText(document.id(), origin, document.content(), language(document.source().getPath()), documentMetadata, true, forceChunking,
                overlapLines);
    }

    /**
     * DOCUMENT never splits: content over 100 lines or 16,384 chars is rejected rather than
     * truncated.
     */
    private static List<Chunk> documentUnit(ExtractedDocument document) {
        if (!fitsOneChunk(document.content())) {
            throw new IllegalArgumentException("Knowledge unit DOCUMENT for '" + document.id() + "' exceeds one-unit limits (maxLines="
                    + MAX_LINES_PER_CHUNK + ", maxChars=" + MAX_CHARS_PER_CHUNK + ")");
        }
        return List.of(new Chunk(document.id(), document.content(), document.source().toString(),
                withOverlap(smallDocumentMetadata(document, documentMetadata(document)), 0)));
    }

    /**
     * Emits one chunk per non-blank line, keyed by its source line. Lines from several blocks that
     * map to the same source line are merged through PhysicalLineBucket, and the TreeMap orders
     * output by source line regardless of block order.
     */
    private static List<Chunk> lineUnits(ExtractedDocument document) {
        List<LineSource> sources = lineSources(document);
        // With a single source the non-blank lines are counted up front, failing before any bucket
        // is built; with several sources the retained-line counter below enforces the same 1,024
        // cap.
        long singleSourceLineCount = sources.size() == 1 ? countNonBlankLines(sources.getFirst()) : 0;
        if (singleSourceLineCount > MAX_CHUNKS_PER_DOCUMENT) {
            throw new IllegalArgumentException("Knowledge unit LINE for '" + document.id()
                    + "' has " + singleSourceLineCount
                    + " non-blank lines; limit is " + MAX_CHUNKS_PER_DOCUMENT);
        }

        Map<Integer, PhysicalLineBucket> physicalLinesBySource = new TreeMap<>();
        int retainedLines = 0;
        for (int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++) {
            LineSource source = sources.get(sourceIndex);
            String[] lines = splitNormalizedLines(normalizeLineEndings(source.content()));
            for (int index = 0; index < effectiveLineCount(lines); index++) {
                String line = lines[index];
                if (line.isBlank()) {
                    continue;
                }
                // The line index is offset from the source's first line and clamped to its last,
                // computed in long so an unbounded end of Integer.MAX_VALUE cannot overflow;
                // surplus rendered lines of a block land on its final source line.
                int sourceLine = (int) Math.min(source.endLine(), (long) source.startLine() + index);
                boolean added = physicalLinesBySource
                        .computeIfAbsent(sourceLine, ignored -> new PhysicalLineBucket(sourceLine, document.id()))
                        .add(line, sourceIndex, source);
                // Only additions that open a new output line count toward the cap; text joined
                // onto an existing line does not.
                if (added && ++retainedLines > MAX_CHUNKS_PER_DOCUMENT) {
                    throw new IllegalArgumentException("Knowledge unit LINE for '" + document.id()
                            + "' has more than " + MAX_CHUNKS_PER_DOCUMENT + " non-blank physical lines");
                }
            }
        }
        // Buckets are visited in source-line order, each contributing its output lines in the
        // order they were created.
        List<PhysicalLine> physicalLines = physicalLinesBySource.values().stream()
                .flatMap(bucket -> bucket.lines().stream())
                .toList();

        long totalLines = physicalLines.size();
        List<Chunk> chunks = new ArrayList<>((int) totalLines);
        Map<String, Object> baseMetadata = documentMetadata(document);
        Map<String, Integer> identifierOccurrences = new java.util.HashMap<>();
        for (PhysicalLine physicalLine : physicalLines) {
            int sourceLine = physicalLine.sourceLine();
            String line = physicalLine.content();
            // A line longer than one chunk's char limit cannot be split in LINE mode, so the whole
            // unit fails.
            if (line.length() > MAX_CHARS_PER_CHUNK) {
                throw new IllegalArgumentException("Knowledge unit LINE for '" + document.id()
                        + "' has line " + sourceLine + " with " + line.length()
                        + " characters; limit is " + MAX_CHARS_PER_CHUNK);
            }
            int sequence = chunks.size() + 1;
            // Checks entries per chunk times the chunk count so far against 65,536: with 61
            // document entries, 65 per chunk, chunk 1,009 exceeds it.
            requireMetadataBudget(baseMetadata.size() + 4, sequence);
            Map<String, Object> metadata = new LinkedHashMap<>(baseMetadata);
            metadata.put("startLine", sourceLine);
            metadata.put("endLine", sourceLine);
            metadata.put("chunkIndex", sequence);
            metadata.put("chunkOverlapLines", 0);
            // Full 64-char lowercase hex SHA-256 of the line text.
            metadata.put("unitContentHash", contentHash(line));
            // Ids are keyed by source line; when one source line yields several output lines,
            // later ones get :occurrence=2 and up.
            String baseId = document.id() + "#line=" + sourceLine;
            int occurrence = identifierOccurrences.merge(baseId, 1, Integer::sum);
            String id = occurrence == 1 ? baseId : baseId + ":occurrence=" + occurrence;
            chunks.add(new Chunk(id, line, document.source().toString(), metadata));
        }
        return List.copyOf(chunks);
    }

    /**
     * Counts lines holding at least one non-whitespace char after line-ending normalization; a
     * final line without a trailing newline still counts, so "a\n \nb" gives 2.
     */
    private static long countNonBlankLines(LineSource source) {
        long total = 0;
        String content = normalizeLineEndings(source.content());
        boolean nonBlank = false;
        for (int index = 0; index < content.length(); index++) {
            char value = content.charAt(index);
            if (value == '\n') {
                if (nonBlank) {
                    total++;
                }
                nonBlank = false;
            } else if (!Character.isWhitespace(value)) {
                nonBlank = true;
            }
        }
        if (nonBlank) {
            total++;
        }
        return total;
    }

    private static List<LineSource> lineSources(ExtractedDocument document) {
        if (document.format() == DocumentFormat.SOURCE_CODE || document.blocks().isEmpty()) {
            return List.of(new LineSource(document.content(), 1, Integer.MAX_VALUE, -1, -1, false));
        }
        List<LineSource> sources = new ArrayList<>(document.blocks().size());
        for (DocumentBlock block : document.blocks()) {
            int sourceStart = exactMetadataLine(block.metadata().get("lineStart"), 1);
            int sourceEnd = Math.max(sourceStart, exactMetadataLine(block.metadata().get("lineEnd"), sourceStart));
            int renderedLines = effectiveLineCount(splitNormalizedLines(normalizeLineEndings(block.content())));
            if (block.structuralPath().contains(".code[")) {
                sourceStart = Math.min(sourceEnd, sourceStart + 1);
                sourceEnd = Math.min(sourceEnd, sourceStart + renderedLines - 1);
            }
            sources.add(new LineSource(
                    block.content(),
                    sourceStart,
                    sourceEnd,
                    metadataOffset(block.metadata().get("sourceOffsetStart")),
                    metadataOffset(block.metadata().get("sourceOffsetEnd")),
                    document.format() == DocumentFormat.HTML));
        }
        return List.copyOf(sources);
    }

    /**
     * Without blocks, the content is split at Markdown headings outside fenced code and each
     * section windowed without overlap. With blocks, a new section starts at each block that
     * renders as a valid heading, blocks in a section are joined with a blank line, and the span
     * list maps each window's rendered lines back to source lines.
     */
    private static List<Chunk> headingUnits(ExtractedDocument document) {
        if (document.blocks().isEmpty()) {
            String[] lines = splitNormalizedLines(normalizeLineEndings(document.content()));
            return chunkTextRanges(document.id(), document.source().toString(), lines,
                    explicitMarkdownHeadingBoundaries(lines), documentMetadata(document), 0);
        }
        List<HeadingSection> sections = new ArrayList<>();
        HeadingSectionBuilder section = new HeadingSectionBuilder();
        for (DocumentBlock block : document.blocks()) {
            String rendered = markdownHeadingBlock(block);
            // A heading block closes the current section only when that section already holds
            // something, so a leading heading opens the first section instead of producing an
            // empty one.
            if (isStructuredMarkdownHeading(block, rendered) && !section.isEmpty()) {
                sections.add(section.build());
                requireChunkLimit(sections.size());
                section = new HeadingSectionBuilder();
            }
            section.add(block, rendered);
        }
        if (!section.isEmpty()) {
            sections.add(section.build());
            requireChunkLimit(sections.size());
        }

        List<Chunk> chunks = new ArrayList<>();
        Map<String, Integer> identifierOccurrences = new java.util.HashMap<>();
        Map<String, Object> metadata = documentMetadata(document);
        for (HeadingSection headingSection : sections) {
            for (TextRange range : ranges(headingSection.content(), 0)) {
                if (range.content().isBlank()) {
                    continue;
                }
                // The first and last overlapping spans give the source start and end; a window
                // beginning on a span's first rendered line reports the block's own first line.
                int startLine = headingSection.sourceLine(range.startLine(), range.endLine(), true);
                int endLine = headingSection.sourceLine(range.startLine(), range.endLine(), false);
                String baseId = document.id() + ":" + startLine + "-" + endLine;
                int occurrence = identifierOccurrences.merge(baseId, 1, Integer::sum);
                // Windows mapping to the same source line span get #part=2 and up.
                String id = occurrence == 1 ? baseId : baseId + "#part=" + occurrence;
                requireMetadataBudget(metadata.size() + 4, chunks.size() + 1);
                chunks.add(chunk(id, range.content(), document.source().toString(), metadata, startLine, endLine, chunks.size() + 1, 0));
                requireChunkLimit(chunks.size());
            }
        }
        return List.copyOf(chunks);
    }

    /**
     * Rebuilds a Markdown heading from a headingLevel of 1 to 6, so level 2 with content Setup
     * renders as "## Setup"; other blocks render as their content.
     */
    private static String markdownHeadingBlock(DocumentBlock block) {
        Object headingLevel = block.metadata().get("headingLevel");
        if (headingLevel instanceof Number number && number.intValue() >= 1 && number.intValue() <= 6) {
            return "#".repeat(number.intValue()) + " " + block.content();
        }
        return block.content();
    }

    /**
     * A block counts as a heading only with a level in range and rendered text that matches
     * MARKDOWN_HEADING, so a level-2 block with empty content ("## ") does not start a section.
     */
    private static boolean isStructuredMarkdownHeading(DocumentBlock block, String rendered) {
        Object headingLevel = block.metadata().get("headingLevel");
        return headingLevel instanceof Number number && number.intValue() >= 1 && number.intValue() <= 6
                && MARKDOWN_HEADING.matcher(rendered).matches();
    }

    /**
     * Public so callers can check a pair before chunking. AUTO on either side always passes; CSV,
     * TSV and JSONL reject every explicit unit; LINE requires a textual format and HEADING
     * requires MARKDOWN. Failures throw KnowledgeUnitFormatException.
     */
    public static void validateUnit(KnowledgeUnit unit, DocumentFormat format) {
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(format, "format");
        if (format == DocumentFormat.AUTO || unit == KnowledgeUnit.AUTO) {
            return;
        }
        boolean recordFormat = format == DocumentFormat.CSV
                || format == DocumentFormat.TSV
                || format == DocumentFormat.JSONL;
        if (recordFormat) {
            throw incompatibleUnit(unit, format);
        }
        if (unit == KnowledgeUnit.LINE && !format.isTextual()) {
            throw incompatibleUnit(unit, format);
        }
        if (unit == KnowledgeUnit.HEADING && format != DocumentFormat.MARKDOWN) {
            throw incompatibleUnit(unit, format);
        }
    }

    private static KnowledgeUnitFormatException incompatibleUnit(KnowledgeUnit unit, DocumentFormat format) {
        return new KnowledgeUnitFormatException(unit, format);
    }

    /**
     * Chunks raw text attributed to a path with the default overlap; null content is allowed and
     * yields an empty list.
     */
    public static List<Chunk> chunk(Path filePath, String content, String language) {
        Path checkedPath = Objects.requireNonNull(filePath, "filePath");
        String origin = checkedPath.toString();
        requireBoundedText(origin, "Document origin", MAX_IDENTIFIER_CHARS);
        if (content != null) {
            requireContentLimit(content);
        }
        return chunk(checkedPath, content, language, OVERLAP_LINES);
    }

    /**
     * Chunk ids start with the path string and metadata holds only file and language;
     * preserveSmallId is false, so a small text becomes one chunk with an id such as path:1-3.
     */
    static List<Chunk> chunk(Path filePath, String content, String language, int overlapLines) {
        Path checkedPath = Objects.requireNonNull(filePath, "filePath");
        String origin = checkedPath.toString();
        requireBoundedText(origin, "Document origin", MAX_IDENTIFIER_CHARS);
        if (content != null) {
            requireContentLimit(content);
        }
        Map<String, Object> metadata = Map.of("file", origin, "language", normalizeLanguage(language));
        return chunkText(origin, origin, content, normalizeLanguage(language), metadata, false, false, overlapLines);
    }

    /**
     * Maps the text after the last dot, lower-cased, to a short language tag; no dot, a trailing
     * dot or an unlisted extension gives text, and ".gitignore" gives text because gitignore is
     * not listed.
     */
    public static String detectLanguage(String fileName) {
        Objects.requireNonNull(fileName, "fileName");
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "text";
        }
        return switch (fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "java" -> "java";
            case "ts" -> "ts";
            case "tsx" -> "tsx";
            case "js" -> "js";
            case "jsx" -> "jsx";
            case "py" -> "py";
            case "md", "markdown" -> "md";
            case "json" -> "json";
            case "yml", "yaml" -> "yaml";
            case "xml" -> "xml";
            case "html", "htm" -> "html";
            case "css" -> "css";
            case "sh", "bash", "zsh" -> "sh";
            case "sql" -> "sql";
            case "go" -> "go";
            case "rs" -> "rs";
            case "rb" -> "rb";
            case "kt", "kts" -> "kt";
            case "scala", "sc" -> "scala";
            case "c" -> "c";
            case "cpp", "cc", "cxx" -> "cpp";
            case "h", "hpp" -> "h";
            default -> "text";
        };
    }

    /**
     * Null or blank content gives no chunks. Unforced content within one-chunk limits becomes a
     * single chunk; otherwise the text is cut at language-specific semantic boundaries, or
     * windowed as a whole when none were found beyond the first line.
     */
    private static List<Chunk> chunkText(
            String idPrefix,
            String origin,
            String content,
            String language,
            Map<String, Object> baseMetadata,
            boolean preserveSmallId,
            boolean forceChunking,
            int overlapLines) {
        if (content == null || content.isBlank()) {
            return List.of();
        }
        if (!forceChunking && fitsOneChunk(content)) {
            String[] lines = splitNormalizedLines(normalizeLineEndings(content));
            int lineCount = effectiveLineCount(lines);
            // A trailing newline's empty last element is not counted: "a\nb\nc\n" gives lineCount
            // 3 and id prefix:1-3 when the id is not preserved.
            String id = preserveSmallId ? idPrefix : idPrefix + ":1-" + lineCount;
            return List.of(chunk(id, content, origin, baseMetadata, 1, lineCount, 1, 0));
        }
        String[] lines = splitNormalizedLines(normalizeLineEndings(content));
        List<Integer> semantic = semanticBoundaries(lines, language);
        if (semantic.size() > 1) {
            return chunkTextRanges(idPrefix, origin, lines, semantic, baseMetadata, overlapLines);
        }
        return emitOverlappingDocument(idPrefix, origin, content, baseMetadata, overlapLines);
    }

    /**
     * Windows the whole content as one section starting at line offset 0.
     */
    private static List<Chunk> emitOverlappingDocument(
            String idPrefix, String origin, String content, Map<String, Object> baseMetadata, int overlapLines) {
        List<Chunk> chunks = new ArrayList<>();
        Map<String, Integer> identifierOccurrences = new java.util.HashMap<>();
        ChunkBudget budget = new ChunkBudget();
        emitRanges(chunks, identifierOccurrences, idPrefix, origin, baseMetadata, normalizeLineEndings(content), 0, overlapLines, 1, budget);
        return List.copyOf(chunks);
    }

    /**
     * Each section runs from its boundary to the next one, or to the last line, and is windowed
     * with its line offset so chunk line numbers refer to the whole text; the sequence number, id
     * counter and budget are shared across sections.
     */
    private static List<Chunk> chunkTextRanges(
            String idPrefix, String origin, String[] lines, List<Integer> boundaries, Map<String, Object> baseMetadata, int overlapLines) {
        List<Chunk> chunks = new ArrayList<>();
        Map<String, Integer> identifierOccurrences = new java.util.HashMap<>();
        ChunkBudget budget = new ChunkBudget();
        int sequence = 1;
        for (int index = 0; index < boundaries.size(); index++) {
            int start = boundaries.get(index);
            int end = index + 1 < boundaries.size() ? boundaries.get(index + 1) : effectiveLineCount(lines);
            String section = joinLines(lines, start, end);
            sequence = emitRanges(chunks, identifierOccurrences, idPrefix, origin, baseMetadata, section, start, overlapLines, sequence, budget);
        }
        return List.copyOf(chunks);
    }

    private static int emitRanges(
            List<Chunk> chunks,
            Map<String, Integer> identifierOccurrences,
            String idPrefix,
            String origin,
            Map<String, Object> baseMetadata,
            String section,
            int lineOffset,
            int overlapLines,
            int sequence,
            ChunkBudget budget) {
        int next = sequence;
        List<TextRange> sectionRanges = ranges(section, overlapLines);
        // With zero overlap the emitted ranges are already the base ranges, so the second ranges
        // call is skipped.
        int baseRangeCount = overlapLines == 0 ? nonBlankRangeCount(sectionRanges) : nonBlankRangeCount(ranges(section, 0));
        budget.reserve(baseRangeCount, nonBlankRangeCount(sectionRanges), baseMetadata.size() + 4);
        int rangeIndex = 0;
        for (TextRange range : sectionRanges) {
            if (range.content().isBlank()) {
                continue;
            }
            int startLine = lineOffset + range.startLine();
            int endLine = lineOffset + range.endLine();
            // Char windows of one very long line share the same start and end, so the second and
            // later ones get #part=2 and up.
            String baseId = idPrefix + ":" + startLine + "-" + endLine;
            int occurrence = identifierOccurrences.merge(baseId, 1, Integer::sum);
            String id = occurrence == 1 ? baseId : baseId + "#part=" + occurrence;
            chunks.add(chunk(id, range.content(), origin, baseMetadata, startLine, endLine, next, rangeIndex == 0 ? 0 : overlapLines,
                    rangeIndex >= baseRangeCount));
            next++;
            rangeIndex++;
        }
        return next;
    }

    /**
     * Boundary 0 is always present; later headings count only outside fenced code and with at most
     * three leading spaces. Fence lines themselves are never boundaries.
     */
    private static List<Integer> explicitMarkdownHeadingBoundaries(String[] lines) {
        List<Integer> boundaries = new ArrayList<>();
        boundaries.add(0);
        MarkdownFence fence = null;
        int lineCount = effectiveLineCount(lines);
        for (int index = 0; index < lineCount; index++) {
            if (fence != null) {
                if (isMarkdownFenceClose(lines[index], fence)) {
                    fence = null;
                }
                continue;
            }
            MarkdownFence opening = markdownFenceOpen(lines[index]);
            if (opening != null) {
                fence = opening;
                continue;
            }
            int offset = markdownFenceOffset(lines[index]);
            if (index > 0 && offset >= 0 && MARKDOWN_HEADING.matcher(lines[index].substring(offset)).matches()) {
                boundaries.add(index);
                requireChunkLimit(boundaries.size());
            }
        }
        return boundaries;
    }

    /**
     * An opening fence is, after at most three spaces, a run of three or more backticks or tildes;
     * a backtick fence is rejected when the rest of the line holds another backtick. Returns the
     * marker and run length, or null.
     */
    private static MarkdownFence markdownFenceOpen(String line) {
        int offset = markdownFenceOffset(line);
        if (offset < 0 || offset >= line.length()) {
            return null;
        }
        char marker = line.charAt(offset);
        if (marker != '`' && marker != '~') {
            return null;
        }
        int end = offset;
        while (end < line.length() && line.charAt(end) == marker) {
            end++;
        }
        int length = end - offset;
        String info = line.substring(end);
        return length >= 3 && (marker != '`' || info.indexOf('`') < 0)
                ? new MarkdownFence(marker, length)
                : null;
    }

    /**
     * Closes only with the same marker, a run at least as long as the opening one and nothing but
     * whitespace after it; a fence opened with four backticks is not closed by three.
     */
    private static boolean isMarkdownFenceClose(String line, MarkdownFence fence) {
        int offset = markdownFenceOffset(line);
        if (offset < 0) {
            return false;
        }
        int end = offset;
        while (end < line.length() && line.charAt(end) == fence.marker()) {
            end++;
        }
        return end - offset >= fence.length() && line.substring(end).isBlank();
    }

    /**
     * Returns the count of leading spaces when it is 0 to 3 and not followed by a tab, else -1;
     * four spaces or a tab after the spaces mean indented text. An empty line gives 0.
     */
    private static int markdownFenceOffset(String line) {
        int offset = 0;
        while (offset < line.length() && line.charAt(offset) == ' ') {
            if (offset == 3) {
                return -1;
            }
            offset++;
        }
        return offset < line.length() && line.charAt(offset) == '\t' ? -1 : offset;
    }

    private static Chunk chunk(String id, String content, String origin, Map<String, Object> baseMetadata, int startLine, int endLine, int sequence,
            int overlapLines) {
        return chunk(id, content, origin, baseMetadata, startLine, endLine, sequence, overlapLines, false);
    }

    /**
     * Copies the base metadata and sets the position fields; a stale expansion flag is removed so
     * it appears only when overlapExpansion is true.
     */
    private static Chunk chunk(String id, String content, String origin, Map<String, Object> baseMetadata, int startLine, int endLine, int sequence,
            int overlapLines, boolean overlapExpansion) {
        Map<String, Object> metadata = new LinkedHashMap<>(baseMetadata);
        metadata.remove(METADATA_OVERLAP_EXPANSION);
        metadata.put("startLine", startLine);
        metadata.put("endLine", endLine);
        metadata.put("chunkIndex", sequence);
        metadata.put(METADATA_OVERLAP_LINES, overlapLines);
        if (overlapExpansion) {
            metadata.put(METADATA_OVERLAP_EXPANSION, true);
        }
        return new Chunk(id, content, origin, metadata);
    }

    /**
     * Used for single-chunk results, which set an overlap count and never carry the expansion
     * flag.
     */
    private static Map<String, Object> withOverlap(Map<String, Object> metadata, int overlapLines) {
        Map<String, Object> copy = new LinkedHashMap<>(metadata);
        copy.remove(METADATA_OVERLAP_EXPANSION);
        copy.put(METADATA_OVERLAP_LINES, overlapLines);
        return copy;
    }

    /**
     * Records line indexes where a new semantic section starts. For code languages a match counts
     * only five or more lines after the previous boundary, so a method head at index 3 stays in
     * the first section; Markdown headings always split. Index 0 is seeded and never added again.
     */
    private static List<Integer> semanticBoundaries(String[] lines, String language) {
        List<Integer> boundaries = new ArrayList<>();
        boundaries.add(0);
        int lineCount = effectiveLineCount(lines);
        for (int index = 0; index < lineCount; index++) {
            boolean boundary = switch (language) {
                case "java", "kt", "kotlin", "scala" -> CLASS_PATTERN.matcher(lines[index]).find()
                        || METHOD_PATTERN.matcher(lines[index]).find();
                case "ts", "tsx", "js", "jsx" -> SCRIPT_PATTERN.matcher(lines[index]).find()
                        || METHOD_PATTERN.matcher(lines[index]).find();
                case "md", "markdown" -> MARKDOWN_HEADING.matcher(lines[index]).matches();
                default -> false;
            };
            boolean sufficientlySeparated = "md".equals(language) || "markdown".equals(language) || index - boundaries.getLast() >= 5;
            if (boundary && index > 0 && sufficientlySeparated) {
                boundaries.add(index);
                requireChunkLimit(boundaries.size());
            }
        }
        return boundaries;
    }

    /**
     * Cuts text into windows of up to 100 lines, advancing 100 minus overlap lines each time, so
     * overlap 15 gives windows starting at indexes 0, 85 and 170. A window over 16,384 chars is
     * replaced by char windows. The loop stops once a window reaches the last line, so no window
     * lies wholly inside the one before.
     */
    private static List<TextRange> ranges(String content, int overlapLines) {
        String[] lines = splitNormalizedLines(content);
        int lineCount = effectiveLineCount(lines);
        int overlap = sanitizeOverlap(overlapLines);
        int step = MAX_LINES_PER_CHUNK - overlap;
        int maximumChunks = generationChunkLimit(overlap);
        List<TextRange> ranges = new ArrayList<>();
        for (int start = 0; start < lineCount; start += step) {
            int end = Math.min(start + MAX_LINES_PER_CHUNK, lineCount);
            String group = joinLines(lines, start, end);
            if (group.length() <= MAX_CHARS_PER_CHUNK) {
                ranges.add(new TextRange(group, start + 1, end));
            } else {
                addCharRanges(ranges, group, start + 1, overlap, maximumChunks);
            }
            // Counts char windows too, against 1,024 without overlap or 4,096 with it.
            requireChunkLimit(ranges.size(), maximumChunks);
            if (end == lineCount) {
                break;
            }
        }
        return ranges;
    }

    /**
     * Returns the next char window start; the next > offset + 1 guard keeps every step moving
     * forward by at least one char.
     */
    private static int nextCharOffset(String group, int offset, int charStep) {
        int next = offset + charStep;
        // Step back one char so the next chunk starts at the high surrogate
        // instead of in the middle of a surrogate pair.
        if (next > offset + 1 && next < group.length()
                && Character.isLowSurrogate(group.charAt(next))
                && Character.isHighSurrogate(group.charAt(next - 1))) {
            next--;
        }
        return next;
    }

    /**
     * Splits one oversized line group into windows of up to 16,384 chars, stepping by 16,384 minus
     * the char overlap. Line numbers come from counting newlines before each window's start and
     * end, with cursors so the text is not rescanned from the beginning for each window.
     */
    private static void addCharRanges(List<TextRange> ranges, String group, int groupStartLine, int overlapLines, int maximumChunks) {
        // Overlap 15 gives 16,384 × 15 / 100 = 2,457 chars, so windows start 13,927 chars apart;
        // overlap 0 gives back-to-back windows.
        int charOverlap = charOverlap(overlapLines);
        int charStep = Math.max(1, MAX_CHARS_PER_CHUNK - charOverlap);
        int startCursor = 0;
        int endCursor = 0;
        int startNewlines = 0;
        int endNewlines = 0;
        for (int offset = 0; offset < group.length(); offset = nextCharOffset(group, offset, charStep)) {
            startNewlines += countNewlines(group, startCursor, offset);
            startCursor = offset;
            int chunkEnd = Math.min(offset + MAX_CHARS_PER_CHUNK, group.length());
            // The end is pulled back one char when it would fall between a high and a low
            // surrogate, so the pair stays whole in the next window.
            if (chunkEnd < group.length() && Character.isHighSurrogate(group.charAt(chunkEnd - 1))
                    && Character.isLowSurrogate(group.charAt(chunkEnd))) {
                chunkEnd--;
            }
            String part = group.substring(offset, chunkEnd);
            endNewlines += countNewlines(group, endCursor, chunkEnd);
            endCursor = chunkEnd;
            // startLine counts newlines before the window start, endLine those before its end; the
            // max guard keeps the range from inverting.
            int startLine = groupStartLine + startNewlines;
            int endLine = groupStartLine + endNewlines;
            ranges.add(new TextRange(part, startLine, Math.max(startLine, endLine)));
            requireChunkLimit(ranges.size(), maximumChunks);
            if (chunkEnd == group.length()) {
                break;
            }
        }
    }

    /**
     * Overlap must stay below 100 so the line step in ranges is at least 1; a step of zero or less
     * would never advance the window start.
     */
    private static int sanitizeOverlap(int overlapLines) {
        if (overlapLines < 0 || overlapLines >= MAX_LINES_PER_CHUNK) {
            throw new IllegalArgumentException("overlapLines must be in [0, " + MAX_LINES_PER_CHUNK + ")");
        }
        return overlapLines;
    }

    /**
     * Scales the line overlap to chars in proportion to the two limits, with integer division
     * rounding down.
     */
    private static int charOverlap(int overlapLines) {
        return (MAX_CHARS_PER_CHUNK * overlapLines) / MAX_LINES_PER_CHUNK;
    }

    private static int generationChunkLimit(int overlapLines) {
        return overlapLines == 0 ? MAX_CHUNKS_PER_DOCUMENT : MAX_OVERLAPPING_CHUNKS_PER_DOCUMENT;
    }

    /**
     * Blank ranges are never emitted, so the counts used for budgeting ignore them.
     */
    private static int nonBlankRangeCount(List<TextRange> ranges) {
        return Math.toIntExact(ranges.stream().filter(range -> !range.content().isBlank()).count());
    }

    private static int countNewlines(String content, int start, int end) {
        int count = 0;
        for (int index = start; index < end; index++) {
            if (content.charAt(index) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads a line number from a Number or a numeric String, raising values below 1 to 1: "0"
     * gives 1, while "abc" or a missing value gives the fallback.
     */
    private static int exactMetadataLine(Object value, int fallback) {
        if (value instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        if (value instanceof String text) {
            try {
                return Math.max(1, Integer.parseInt(text));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Reads a char offset, returning -1 for absent, negative, unparsable or beyond-int values; -1
     * makes FragmentSpan fall back to line bounds.
     */
    private static int metadataOffset(Object value) {
        if (value instanceof Number number) {
            long offset = number.longValue();
            return offset < 0 || offset > Integer.MAX_VALUE ? -1 : (int) offset;
        }
        if (value instanceof String text) {
            try {
                int offset = Integer.parseInt(text);
                return offset < 0 ? -1 : offset;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Starts from the document's metadata, strips both overlap keys so caller values cannot reach
     * chunks, and adds format and mediaType.
     */
    private static Map<String, Object> documentMetadata(ExtractedDocument document) {
        Map<String, Object> metadata = new LinkedHashMap<>(document.metadata());
        metadata.remove(METADATA_OVERLAP_EXPANSION);
        metadata.remove(METADATA_OVERLAP_LINES);
        metadata.put("format", document.format().name());
        metadata.put("mediaType", document.mediaType());
        return metadata;
    }

    /**
     * Single-chunk metadata: unchanged without blocks; with one block, that block's metadata and
     * path are merged in; with several, the overall line span and a provenance list of
     * path@start-end entries, one per block, are added.
     */
    private static Map<String, Object> smallDocumentMetadata(ExtractedDocument document, Map<String, Object> documentMetadata) {
        if (document.blocks().isEmpty()) {
            return documentMetadata;
        }
        Map<String, Object> metadata = new LinkedHashMap<>(documentMetadata);
        metadata.put("blockCount", document.blocks().size());
        if (document.blocks().size() == 1) {
            DocumentBlock block = document.blocks().getFirst();
            metadata.putAll(block.metadata());
            metadata.put("structuralPath", block.structuralPath());
            return metadata;
        }
        int firstLine = Integer.MAX_VALUE;
        int lastLine = 1;
        List<String> provenance = new ArrayList<>(document.blocks().size());
        for (DocumentBlock block : document.blocks()) {
            int startLine = exactMetadataLine(block.metadata().get("lineStart"), 1);
            int endLine = exactMetadataLine(block.metadata().get("lineEnd"), startLine);
            firstLine = Math.min(firstLine, startLine);
            lastLine = Math.max(lastLine, endLine);
            provenance.add(block.structuralPath() + "@" + startLine + "-" + endLine);
        }
        metadata.put("startLine", firstLine == Integer.MAX_VALUE ? 1 : firstLine);
        metadata.put("endLine", lastLine);
        metadata.put("blockProvenance", List.copyOf(provenance));
        return metadata;
    }

    /**
     * && binds tighter than ||: TEXT is always unstructured, source code only when it has no
     * symbol blocks.
     */
    private static boolean isUnstructured(ExtractedDocument document) {
        return document.format() == DocumentFormat.TEXT
                || document.format() == DocumentFormat.SOURCE_CODE && !hasSourceSymbolBlocks(document);
    }

    /**
     * Symbol blocks are any blocks in a source-code document whose path is neither $source nor
     * $text.
     */
    private static boolean hasSourceSymbolBlocks(ExtractedDocument document) {
        return document.format() == DocumentFormat.SOURCE_CODE
                && document.blocks().stream().anyMatch(block -> !"$source".equals(block.structuralPath())
                && !"$text".equals(block.structuralPath()));
    }

    private static String language(String path) {
        return path == null ? "text" : detectLanguage(path);
    }

    private static String normalizeLanguage(String language) {
        return language == null || language.isBlank() ? "text" : language.toLowerCase(Locale.ROOT);
    }

    /**
     * String.lines() splits on \n, \r and \r\n and ignores a trailing empty line; limit(101) stops
     * counting as soon as the line cap is exceeded.
     */
    private static boolean fitsOneChunk(String content) {
        return content.length() <= MAX_CHARS_PER_CHUNK
                && content.lines().limit((long) MAX_LINES_PER_CHUNK + 1).count() <= MAX_LINES_PER_CHUNK;
    }

    /**
     * CRLF is replaced before lone CR; the reverse order would turn each CRLF into two newlines.
     */
    private static String normalizeLineEndings(String content) {
        return content.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Splits on \n only, keeping empty lines, so "a\nb\n" gives [a, b, ""], whose last element
     * effectiveLineCount ignores. The cap is checked during the split, so an oversized text fails
     * before the whole array is built, and again on the effective count.
     */
    private static String[] splitNormalizedLines(String content) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < content.length(); index++) {
            if (content.charAt(index) == '\n') {
                lines.add(content.substring(start, index));
                requireLineLimit(lines.size());
                start = index + 1;
            }
        }
        lines.add(content.substring(start));
        int effectiveLineCount = lines.size();
        if (effectiveLineCount > 1 && lines.getLast().isEmpty()) {
            effectiveLineCount--;
        }
        requireLineLimit(effectiveLineCount);
        return lines.toArray(String[]::new);
    }

    /**
     * A trailing empty element is treated as the terminator of the last line, but a lone "" still
     * counts as one line.
     */
    private static int effectiveLineCount(String[] lines) {
        return lines.length > 1 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
    }

    private static void requireLineLimit(int lineCount) {
        if (lineCount > MAX_LINES_PER_DOCUMENT) {
            throw new IllegalArgumentException("Document line limit exceeded: " + MAX_LINES_PER_DOCUMENT);
        }
    }

    private static void requireChunkLimit(int chunkCount) {
        requireChunkLimit(chunkCount, MAX_CHUNKS_PER_DOCUMENT);
    }

    private static void requireChunkLimit(int chunkCount, int maximum) {
        if (chunkCount > maximum) {
            throw new IllegalArgumentException("Document chunk limit exceeded: " + maximum);
        }
    }

    /**
     * Multiplies in long so large counts cannot overflow before the comparison.
     */
    private static void requireMetadataBudget(int entriesPerChunk, int chunkCount) {
        long projected = (long) entriesPerChunk * chunkCount;
        if (projected > MAX_AGGREGATE_CHUNK_METADATA_ENTRIES) {
            throw new IllegalArgumentException("Aggregate chunk metadata entry limit exceeded: "
                    + MAX_AGGREGATE_CHUNK_METADATA_ENTRIES);
        }
    }

    private static void requireContentLimit(String content) {
        if (content.length() > MAX_DOCUMENT_CHARS) {
            throw new IllegalArgumentException("Document character limit exceeded: " + MAX_DOCUMENT_CHARS);
        }
    }

    private static void requireBoundedText(String value, String field, int maximum) {
        if (value.length() > maximum) {
            throw new IllegalArgumentException(field + " character limit exceeded: " + maximum);
        }
    }

    /**
     * Joins lines[from, to) with \n and no trailing newline; from equal to to gives an empty
     * string.
     */
    private static String joinLines(String[] lines, int from, int to) {
        StringBuilder content = new StringBuilder();
        for (int index = from; index < to; index++) {
            if (index > from) {
                content.append('\n');
            }
            content.append(lines[index]);
        }
        return content.toString();
    }

    /**
     * First 12 hex chars, 48 bits, of the SHA-256 hash.
     */
    private static String shortHash(String value) {
        return contentHash(value).substring(0, 12);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 chars; every Java platform must provide
     * SHA-256, so the catch only wraps an unreachable case.
     */
    private static String contentHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Marker char and run length of an open code fence, needed to recognize its closing line.
     */
    private record MarkdownFence(char marker, int length) {
    }

    /**
     * A heading section's joined rendered text and the span of each block in it, in rendered
     * order.
     */
    private record HeadingSection(String content, List<HeadingSourceSpan> sourceSpans) {

        /**
         * Maps a rendered window [from, to] to a source line using the first overlapping span when
         * first is true, else the last, clamping the window to that span, so a window starting on
         * a separator blank line maps to the next block. Throws IllegalStateException when no span
         * overlaps.
         */
        private int sourceLine(int from, int to, boolean first) {
            if (first) {
                for (HeadingSourceSpan span : sourceSpans) {
                    if (span.renderedEndLine() >= from && span.renderedStartLine() <= to) {
                        return span.firstSourceLine(Math.max(from, span.renderedStartLine()));
                    }
                }
            } else {
                for (int index = sourceSpans.size() - 1; index >= 0; index--) {
                    HeadingSourceSpan span = sourceSpans.get(index);
                    if (span.renderedEndLine() >= from && span.renderedStartLine() <= to) {
                        return span.lastSourceLine(Math.min(to, span.renderedEndLine()));
                    }
                }
            }
            throw new IllegalStateException("Heading section has no source line");
        }
    }

    private record HeadingSourceSpan(
            int renderedStartLine,
            int renderedEndLine,
            int sourceStartLine,
            int sourceEndLine,
            int sourceContentStartLine,
            int sourceContentEndLine) {

        private int firstSourceLine(int renderedLine) {
            if (renderedLine == renderedStartLine) {
                return sourceStartLine;
            }
            return sourceContentLine(renderedLine);
        }

        private int lastSourceLine(int renderedLine) {
            if (renderedLine == renderedEndLine) {
                return sourceEndLine;
            }
            return sourceContentLine(renderedLine);
        }

        /**
         * Projects by offset from the span's first rendered line, clamped to the content end; long
         * arithmetic keeps the sum from overflowing.
         */
        private int sourceContentLine(int renderedLine) {
            long projectedLine = (long) sourceContentStartLine + renderedLine - renderedStartLine;
            return (int) Math.min(sourceContentEndLine, projectedLine);
        }
    }

    /**
     * Accumulates one section's block texts and their spans; rendered line numbers advance by each
     * block's line count plus one for the blank separator that build inserts between parts.
     */
    private static final class HeadingSectionBuilder {

        private final List<String> parts = new ArrayList<>();
        private final List<HeadingSourceSpan> sourceSpans = new ArrayList<>();
        private int nextRenderedLine = 1;

        /**
         * Frontmatter is trimmed of surrounding blank lines, and its source start moves down by
         * the leading ones. Source lines beyond the rendered count become suffix lines, except
         * that a code block gives the first extra one to a prefix line.
         */
        private void add(DocumentBlock block, String rendered) {
            String normalized = normalizeLineEndings(rendered);
            int leadingBlankLines = 0;
            if ("$frontmatter".equals(block.structuralPath())) {
                TrimmedFrontmatter trimmed = trimFrontmatter(normalized);
                normalized = trimmed.content();
                leadingBlankLines = trimmed.leadingBlankLines();
            }
            // The rendered count includes the empty line after a trailing newline, matching how
            // the joined text numbers lines; only the limit check drops it.
            int renderedLineCount = countNewlines(normalized, 0, normalized.length()) + 1;
            int effectiveLineCount = renderedLineCount > 1 && normalized.endsWith("\n")
                    ? renderedLineCount - 1
                    : renderedLineCount;
            requireLineLimit(effectiveLineCount);
            // Reserves the blank separator line that build puts before every part but the first.
            if (!parts.isEmpty()) {
                nextRenderedLine++;
            }
            int start = exactMetadataLine(block.metadata().get("lineStart"), 1);
            int end = exactMetadataLine(block.metadata().get("lineEnd"), start);
            // Clamped to end so heavy trimming cannot push the start past the block.
            start = (int) Math.min(end, (long) start + leadingBlankLines);
            int sourceLineCount = Math.max(1, end - start + 1);
            // A 5-line code block rendered as 3 lines has 2 extra source lines, one prefix and one
            // suffix; a non-code block would make both suffix.
            int extraSourceLines = Math.max(0, sourceLineCount - renderedLineCount);
            boolean code = block.structuralPath().contains(".code[");
            int prefixLines = code && extraSourceLines > 0 ? 1 : 0;
            int suffixLines = extraSourceLines - prefixLines;
            int contentStart = Math.min(end, start + prefixLines);
            int contentEnd = Math.max(contentStart, end - suffixLines);
            sourceSpans.add(new HeadingSourceSpan(
                    nextRenderedLine,
                    nextRenderedLine + renderedLineCount - 1,
                    start,
                    Math.max(start, end),
                    contentStart,
                    contentEnd));
            nextRenderedLine += renderedLineCount;
            parts.add(normalized);
        }

        /**
         * Strips whole blank lines from both ends and counts only the leading ones: "\n\ntitle:
         * x\n\n" gives "title: x" and 2.
         */
        private static TrimmedFrontmatter trimFrontmatter(String content) {
            int leading = 0;
            int start = 0;
            while (start < content.length()) {
                int end = content.indexOf('\n', start);
                int lineEnd = end < 0 ? content.length() : end;
                if (!content.substring(start, lineEnd).isBlank()) {
                    break;
                }
                leading++;
                start = end < 0 ? content.length() : end + 1;
            }
            int end = content.length();
            while (end > start) {
                int separator = content.lastIndexOf('\n', end - 1);
                int lineStart = separator < start ? start : separator + 1;
                if (!content.substring(lineStart, end).isBlank()) {
                    break;
                }
                end = separator < start ? start : separator;
            }
            return new TrimmedFrontmatter(content.substring(start, end), leading);
        }

        private record TrimmedFrontmatter(String content, int leadingBlankLines) {
        }

        private boolean isEmpty() {
            return parts.isEmpty();
        }

        private HeadingSection build() {
            // Parts are joined with one blank line between them, the separator that
            // nextRenderedLine accounts for.
            return new HeadingSection(String.join("\n\n", parts), List.copyOf(sourceSpans));
        }
    }

    /**
     * Id and origin must be non-blank, content only non-null; metadata is copied with Map.copyOf,
     * which is unmodifiable and throws NullPointerException on null keys or values.
     */
    public record Chunk(String id, String content, String origin, Map<String, Object> metadata) {

        public Chunk {
            id = requireText(id, "id");
            content = Objects.requireNonNull(content, "content");
            origin = requireText(origin, "origin");
            metadata = Map.copyOf(Objects.requireNonNull(metadata, "metadata"));
        }

        private static String requireText(String value, String field) {
            String checked = Objects.requireNonNull(value, field);
            if (checked.isBlank()) {
                throw new IllegalArgumentException(field + " must not be blank");
            }
            return checked;
        }
    }

    /**
     * Window text with its 1-based inclusive line bounds, relative to the text that was windowed.
     */
    private record TextRange(String content, int startLine, int endLine) {
    }

    /**
     * One block's text, its source line bounds, and its source char offsets or -1; markup is true
     * only for HTML blocks.
     */
    private record LineSource(
            String content,
            int startLine,
            int endLine,
            int sourceOffsetStart,
            int sourceOffsetEnd,
            boolean markup) {
    }

    private record PhysicalLine(int sourceLine, String content) {
    }

    /**
     * Running totals for one chunking call, split between base chunks, which zero overlap would
     * also produce, and expansion chunks added by overlap. Base chunks are capped at 1,024 and
     * expansion at 3,072; metadata entries likewise at 65,536 and 196,608, with each expansion
     * chunk charged one extra entry for its flag.
     */
    private static final class ChunkBudget {

        private int baseChunks;
        private int expansionChunks;
        private long baseMetadataEntries;
        private long expansionMetadataEntries;

        /**
         * For 3 base and 4 emitted chunks at 10 entries per chunk, this adds 30 base entries and
         * 11 expansion entries. Fewer emitted than base chunks is an accounting error and throws
         * IllegalStateException.
         */
        private void reserve(int baseEquivalentChunks, int emittedChunks, int metadataEntriesPerChunk) {
            int overlapExpansion = emittedChunks - baseEquivalentChunks;
            if (baseEquivalentChunks < 0 || overlapExpansion < 0) {
                throw new IllegalStateException("Overlap chunk accounting produced a negative budget");
            }
            baseChunks = Math.addExact(baseChunks, baseEquivalentChunks);
            expansionChunks = Math.addExact(expansionChunks, overlapExpansion);
            requireChunkLimit(baseChunks, MAX_CHUNKS_PER_DOCUMENT);
            int maximumExpansion = 3 * MAX_CHUNKS_PER_DOCUMENT;
            if (expansionChunks > maximumExpansion) {
                throw new IllegalArgumentException("Document overlap expansion chunk limit exceeded: "
                        + maximumExpansion);
            }
            baseMetadataEntries = Math.addExact(
                    baseMetadataEntries,
                    Math.multiplyExact((long) metadataEntriesPerChunk, baseEquivalentChunks));
            expansionMetadataEntries = Math.addExact(
                    expansionMetadataEntries,
                    Math.multiplyExact(metadataEntriesPerChunk + 1L, overlapExpansion));
            if (baseMetadataEntries > MAX_AGGREGATE_CHUNK_METADATA_ENTRIES) {
                throw new IllegalArgumentException("Aggregate chunk metadata entry limit exceeded: "
                        + MAX_AGGREGATE_CHUNK_METADATA_ENTRIES);
            }
            int maximumExpansionMetadata = 3 * MAX_AGGREGATE_CHUNK_METADATA_ENTRIES;
            if (expansionMetadataEntries > maximumExpansionMetadata) {
                throw new IllegalArgumentException("Overlap expansion chunk metadata entry limit exceeded: "
                        + maximumExpansionMetadata);
            }
        }
    }

    /**
     * Collects the non-blank text that maps to one source line. Consecutive lines from the same
     * source each open a new output line; text from another source is joined with a space onto the
     * first output line, unless it is an HTML fragment already seen here at an overlapping span.
     */
    private static final class PhysicalLineBucket {

        private final int sourceLine;
        private final String documentId;
        private final List<StringBuilder> lines = new ArrayList<>();
        private final Map<String, List<FragmentSpan>> markupFragments = new java.util.HashMap<>();
        private int currentSourceIndex = -1;

        private PhysicalLineBucket(int sourceLine, String documentId) {
            this.sourceLine = sourceLine;
            this.documentId = documentId;
        }

        private boolean add(String content, int sourceIndex, LineSource source) {
            if (currentSourceIndex == sourceIndex) {
                append(content);
                return true;
            }
            currentSourceIndex = sourceIndex;
            if (source.markup() && isOverlappingDuplicate(content, source)) {
                return false;
            }
            remember(content, source);
            if (lines.isEmpty()) {
                append(content);
                return true;
            }
            appendTo(lines.getFirst(), content);
            return false;
        }

        private void append(String content) {
            StringBuilder line = new StringBuilder(Math.min(content.length(), MAX_CHARS_PER_CHUNK));
            appendTo(line, content);
            lines.add(line);
        }

        private List<PhysicalLine> lines() {
            return lines.stream().map(line -> new PhysicalLine(sourceLine, line.toString())).toList();
        }

        /**
         * Checks the length after a joining space, in long, before appending, so a merged line
         * over 16,384 chars fails with IllegalArgumentException.
         */
        private void appendTo(StringBuilder line, String content) {
            long nextLength = (long) line.length() + (line.isEmpty() ? 0 : 1) + content.length();
            if (nextLength > MAX_CHARS_PER_CHUNK) {
                throw new IllegalArgumentException("Knowledge unit LINE for '" + documentId
                        + "' has line " + sourceLine + " with more than " + MAX_CHARS_PER_CHUNK + " characters");
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(content);
        }

        /**
         * Drops text identical to a remembered markup fragment whose span overlaps this source's
         * span.
         */
        private boolean isOverlappingDuplicate(String content, LineSource source) {
            List<FragmentSpan> spans = markupFragments.get(content);
            if (spans == null) {
                return false;
            }
            FragmentSpan candidate = FragmentSpan.from(source);
            return spans.stream().anyMatch(existing -> existing.overlaps(candidate));
        }

        /**
         * Only markup sources are remembered, so non-HTML text is never dropped as a duplicate.
         */
        private void remember(String content, LineSource source) {
            if (!source.markup()) {
                return;
            }
            markupFragments.computeIfAbsent(content, ignored -> new ArrayList<>())
                    .add(FragmentSpan.from(source));
        }
    }

    /**
     * A fragment's position as char offsets when both are known and ordered, otherwise as source
     * lines.
     */
    private record FragmentSpan(int start, int end, boolean exactOffsets) {

        private static FragmentSpan from(LineSource source) {
            if (source.sourceOffsetStart() >= 0 && source.sourceOffsetEnd() >= source.sourceOffsetStart()) {
                return new FragmentSpan(source.sourceOffsetStart(), source.sourceOffsetEnd(), true);
            }
            return new FragmentSpan(source.startLine(), source.endLine(), false);
        }

        private boolean overlaps(FragmentSpan other) {
            if (exactOffsets != other.exactOffsets) {
                return true;
            }
            return start < other.end && other.start < end
                    || !exactOffsets && start <= other.end && other.start <= end;
        }
    }
}
