package com.zalsavan.stubs.rag;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.rag.ContentExtractorRegistry;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;
import com.zalsavan.rag.IngestionPathSelector;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.NormalizedDocumentChunker;
import com.zalsavan.rag.RetrievalDiagnostics;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalResult;
import com.zalsavan.rag.StructuralPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * STAND-IN retrieval engine of the separate retrieval runtime module: it reads the declared FILE
 * sources with the library's own pieces (KnowledgePaths, IngestionPathSelector,
 * ContentExtractorRegistry, StructuralPath, NormalizedDocumentChunker by the source's unit) and
 * searches their chunks with a BM25Index per source, best scores first.
 */
final class StandInKnowledgeIndex implements RetrievalEngine {

    private final Map<String, BM25Index> indexes = new LinkedHashMap<>();
    private final Map<String, String> locations = new HashMap<>();

    StandInKnowledgeIndex(List<KnowledgeSourceConfig> sources) {
        for (KnowledgeSourceConfig source : sources) {
            BM25Index index = new BM25Index();
            for (ExtractedDocument document : documents(source)) {
                for (var chunk : NormalizedDocumentChunker.chunk(document, source.unit())) {
                    index.add(new MemoryEntry(chunk.id(), chunk.content(), MemoryTier.SEMANTIC));
                    locations.put(chunk.id(), document.id());
                }
            }
            indexes.put(source.name(), index);
        }
    }

    /** The source's documents, extracted and narrowed to its select; FILE sources only. */
    static List<ExtractedDocument> documents(KnowledgeSourceConfig source) {
        if (source.type() != Knowledge.Type.FILE) {
            throw new IllegalArgumentException("The stand-in retrieval runtime reads FILE knowledge only: "
                    + source.name() + " is " + source.type());
        }
        Path root = KnowledgePaths.resolve(source.path());
        if (!Files.exists(root)) {
            throw new IllegalStateException("Knowledge '" + source.name() + "' path does not exist: " + root);
        }
        ContentExtractorRegistry registry = ContentExtractorRegistry.discover();
        List<ExtractedDocument> documents = new ArrayList<>();
        try (Stream<Path> files = Files.isDirectory(root) ? Files.walk(root) : Stream.of(root)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String key = Files.isDirectory(root)
                        ? IngestionPathSelector.relativeKey(root.relativize(file)) : file.getFileName().toString();
                DocumentFormat format = source.format() != DocumentFormat.AUTO ? source.format()
                        : DocumentFormat.fromFileName(key).orElse(null);
                if (format == null || !registry.registeredFormats().contains(format)
                        || !IngestionPathSelector.matches(key, source.include(), source.exclude())) {
                    continue;
                }
                var input = new DocumentInput(key, Files.readAllBytes(file), format,
                        format == DocumentFormat.MARKDOWN ? "text/markdown" : "text/plain", file.toUri(), Map.of());
                documents.add(StructuralPath.select(
                        registry.extract(input, ExtractionContext.forSource(source.name())), source.select()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return documents;
    }

    @Override
    public RetrievalResult retrieve(RetrievalRequest request) {
        long start = System.nanoTime();
        int topK = Math.max(request.config().topK(), 1);
        record Hit(String source, ScoredEntry entry) { }
        List<Hit> hits = new ArrayList<>();
        indexes.forEach((source, index) -> index.search(request.query(), topK)
                .forEach(entry -> hits.add(new Hit(source, entry))));
        request.throwIfAborted();
        hits.sort(Comparator.comparingDouble((Hit hit) -> hit.entry().score()).reversed());
        List<RetrievalEvidence> evidence = new ArrayList<>();
        for (Hit hit : hits.subList(0, Math.min(topK, hits.size()))) {
            String id = hit.entry().entry().id();
            evidence.add(new RetrievalEvidence(hit.entry().entry().content(),
                    new RetrievalEvidence.Provenance(hit.source(), id, locations.get(id), hit.entry().score(),
                            evidence.size() + 1, Search.Strategy.KEYWORD), Map.of()));
        }
        return new RetrievalResult(evidence, new RetrievalDiagnostics(Duration.ofNanos(System.nanoTime() - start),
                hits.size(), evidence.size(), RetrievalDiagnostics.CacheOutcome.BYPASSED, List.of(), Map.of()));
    }
}
