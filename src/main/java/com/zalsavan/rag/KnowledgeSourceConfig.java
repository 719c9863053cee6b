package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One knowledge source as declared: where its documents come from and how they are cut.
 * How a request receives it is the {@link KnowledgeEntry}'s business.
 *
 * @param name the stripped, non-blank name actions and chat refer to
 * @param type where the documents come from
 * @param format the document format; {@link DocumentFormat#AUTO} detects it per file
 * @param path the file, folder or URL of a FILE or URL source, as written
 * @param connection the connection of a GRAPH (or other connected) source
 * @param query the query a connected source is read with
 * @param enabled whether the source is used at all
 * @param select the {@link StructuralPath} slice of each document to keep; blank keeps all
 * @param include path selectors a file must match, empty for all
 * @param exclude path selectors that leave a file out
 * @param unit the unit documents are cut into
 * @param chunkContext whether chunks are enriched with a situating context
 * @param chunkContextModel the model that writes the chunk context; blank for the default
 * @param refresh how often the source is re-read; empty when it is read once
 */
public record KnowledgeSourceConfig(String name,
                                    Knowledge.Type type,
                                    DocumentFormat format,
                                    String path,
                                    String connection,
                                    String query,
                                    boolean enabled,
                                    String select,
                                    List<String> include,
                                    List<String> exclude,
                                    KnowledgeUnit unit,
                                    ChunkContext chunkContext,
                                    String chunkContextModel,
                                    Optional<Duration> refresh) {

    /**
     * Checks what the declaration alone decides; whether the path or connection reaches
     * anything is the retrieval runtime's check.
     */
    public KnowledgeSourceConfig {
        // The name is stripped before the blank check, so a name of only spaces is rejected and
        // the stripped form is stored.
        name = Objects.requireNonNull(name, "name").strip();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Knowledge name must not be blank");
        }
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(format, "format");
        // These are stripped but may be empty; whether they suit the type is checked elsewhere.
        path = Objects.requireNonNull(path, "path").strip();
        connection = Objects.requireNonNull(connection, "connection").strip();
        query = Objects.requireNonNull(query, "query").strip();
        select = Objects.requireNonNull(select, "select").strip();
        // Messages name the stripped knowledge name.
        include = selectors(include, "include", name);
        exclude = selectors(exclude, "exclude", name);
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(chunkContext, "chunkContext");
        // A blank model strips to empty, which means the default model.
        chunkContextModel = Objects.requireNonNull(chunkContextModel, "chunkContextModel").strip();
        Objects.requireNonNull(refresh, "refresh");
        // Throws KnowledgeUnitFormatException; AUTO on either side passes.
        NormalizedDocumentChunker.validateUnit(unit, format);
        // DOCUMENT with an empty model is allowed and uses the default. NONE with any model is
        // rejected.
        if (chunkContext == ChunkContext.NONE && !chunkContextModel.isEmpty()) {
            throw new IllegalArgumentException("Knowledge '" + name
                    + "' sets chunkContextModel but its chunkContext is NONE");
        }
    }

    /**
     * The source a {@link Knowledge} declaration describes, after configuration layering.
     *
     * @throws IllegalArgumentException when the declaration is invalid
     */
    public static KnowledgeSourceConfig from(Knowledge declaration) {
        Objects.requireNonNull(declaration, "declaration");
        return new KnowledgeSourceConfig(
                declaration.name(),
                declaration.type(),
                declaration.format(),
                declaration.path(),
                declaration.connection(),
                declaration.query(),
                declaration.enabled(),
                declaration.select(),
                List.of(declaration.include()),
                List.of(declaration.exclude()),
                declaration.unit(),
                declaration.chunkContext(),
                declaration.chunkContextModel(),
                KnowledgeRefresh.parse(declaration.refresh()));
    }

    /** Each selector compiled once to reject a malformed glob now, and kept stripped. */
    private static List<String> selectors(List<String> given, String member, String name) {
        return Objects.requireNonNull(given, member).stream()
                .map(glob -> {
                    try {
                        // The compiled selector is discarded; the call only rejects a malformed
                        // glob while the declaration is built.
                        IngestionPathSelector.compile(glob);
                    } catch (IllegalArgumentException invalid) {
                        throw new IllegalArgumentException("Knowledge '" + name + "' has an invalid "
                                + member + " selector: " + invalid.getMessage(), invalid);
                    }
                    return glob.strip();
                })
                .toList();
    }
}
