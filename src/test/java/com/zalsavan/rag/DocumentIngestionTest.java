/*
 * Tests the document ingestion path. Files are chosen by include and exclude patterns, extracted
 * through the discovered extractor registry, split into chunks by knowledge unit, and
 * fingerprinted. The two helpers build an extraction input from a file, and a fingerprint with
 * every setting fixed except id, content and unit, so tests vary only those. The tests also check
 * that a unit that does not suit a format is refused, and that a format with no extractor is
 * refused.
 */
package com.zalsavan.rag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class DocumentIngestionTest {

    @TempDir
    Path base;

    private final ContentExtractorRegistry registry = ContentExtractorRegistry.discover();

    private ExtractedDocument extract(Path file, String id) throws Exception {
        // The format comes from the file extension, and orElseThrow fails the test for a name with
        // no known format.
        DocumentFormat format = DocumentFormat.fromFileName(file.toString()).orElseThrow();
        return registry.extract(new DocumentInput(id, Files.readAllBytes(file), format, "text/plain",
                file.toUri(), Map.of()), ExtractionContext.forSource("guide"));
    }

    private String fingerprint(String id, String content, KnowledgeUnit unit) {
        // The content part is the hex of String.hashCode, so changed text gives a new value; the
        // other arguments are fixed settings.
        return IngestionFingerprint.compute("guide", "docs", id, Integer.toHexString(content.hashCode()),
                "AUTO", "MARKDOWN", registry.extractorId(DocumentFormat.MARKDOWN),
                registry.version(DocumentFormat.MARKDOWN), List.of("**/*.md"), List.of("drafts/**"), unit, 8, false);
    }

    @Test
    void selectedFilesAreExtractedChunkedByUnitAndFingerprinted() throws Exception {
        Path docs = Files.createDirectories(base.resolve("docs/drafts"));
        Files.writeString(base.resolve("docs/guide.md"), "# Install\nRun the installer.\n\n# Upgrade\nStop, then install again.\n");
        Files.writeString(base.resolve("docs/drafts/old.md"), "# Old\nGone.\n");
        Files.writeString(base.resolve("docs/notes.txt"), "not markdown\n");
        Path root = KnowledgePaths.resolve("docs", base);
        List<Path> chosen;
        try (Stream<Path> walk = Files.walk(root)) {
            chosen = walk.filter(Files::isRegularFile)
                    .filter(f -> IngestionPathSelector.matches(root.relativize(f), List.of("**/*.MD"), List.of("drafts/**")))
                    .toList();
        }
        assertEquals(List.of(root.resolve("guide.md")), chosen);
        ExtractedDocument document = extract(chosen.getFirst(), "guide.md");
        // Two headings give two sections, each starting at its heading line.
        List<NormalizedDocumentChunker.Chunk> sections = NormalizedDocumentChunker.chunk(document, KnowledgeUnit.HEADING);
        assertEquals(2, sections.size());
        assertTrue(sections.get(1).content().startsWith("# Upgrade") && sections.get(1).content().contains("install again"));
        // AUTO keeps this short file as one chunk, and LINE gives one chunk per non-blank line,
        // four here.
        assertEquals(1, NormalizedDocumentChunker.chunk(document, KnowledgeUnit.AUTO).size());
        assertEquals(4, NormalizedDocumentChunker.chunk(document, KnowledgeUnit.LINE).size());

        String first = fingerprint("guide.md", document.content(), KnowledgeUnit.HEADING);
        // Same inputs give the same fingerprint, while changed content or a changed unit gives a
        // different one.
        assertEquals(first, fingerprint("guide.md", document.content(), KnowledgeUnit.HEADING));
        assertNotEquals(first, fingerprint("guide.md", document.content() + "More.", KnowledgeUnit.HEADING));
        assertNotEquals(first, fingerprint("guide.md", document.content(), KnowledgeUnit.LINE));
    }

    @Test
    void unitsMustFitTheFormat() throws Exception {
        Path text = Files.writeString(base.resolve("a.txt"), "one\ntwo\n");
        // A plain text file has no headings to split on.
        assertThrows(KnowledgeUnitFormatException.class,
                () -> NormalizedDocumentChunker.chunk(extract(text, "a.txt"), KnowledgeUnit.HEADING));
        assertThrows(KnowledgeUnitFormatException.class,
                () -> NormalizedDocumentChunker.validateUnit(KnowledgeUnit.LINE, DocumentFormat.CSV));
        // The config constructor checks the unit against the PDF format and refuses LINE.
        assertThrows(KnowledgeUnitFormatException.class, () -> new KnowledgeSourceConfig("t",
                com.zalsavan.annotations.Knowledge.Type.FILE, DocumentFormat.PDF, "a.pdf", "", "", true, "",
                List.of(), List.of(), KnowledgeUnit.LINE, ChunkContext.NONE, "", java.util.Optional.empty()));
    }

    @Test
    void extractionRefusesFormatsWithoutAnExtractor() throws Exception {
        Path json = Files.writeString(base.resolve("a.json"), "{}");
        // JSON is a known format with no extractor, so extraction fails at the UNSUPPORTED_FORMAT
        // stage.
        var failure = assertThrows(DocumentProcessingException.class, () -> extract(json, "a.json"));
        assertEquals(DocumentProcessingException.Stage.UNSUPPORTED_FORMAT, failure.stage());
    }
}
