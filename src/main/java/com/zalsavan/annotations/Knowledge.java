package com.zalsavan.annotations;

import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeUnit;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A knowledge source declared on {@link RoleSpec#knowledge()} or {@link AgentSpec#knowledge()},
 * or picked by name on {@link ActionSpec#knowledge()}.
 *
 * <p>Every member but {@code name} has a default, because {@link ClassConfig} layers config-file
 * values over a declaration by building instances reflectively. The single-value members
 * {@code use}, {@code maxTokens} and {@code search} are arrays so that an empty array can mean
 * "not set"; they take at most one value.
 *
 * <pre>{@code
 * @RoleSpec(knowledge = @Knowledge(name = "faq", path = "docs/faq.md", use = Knowledge.Use.DIRECT))
 * }</pre>
 *
 * @see com.zalsavan.rag.KnowledgeDeclarations
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Knowledge {

    /** The source name, unique per level; actions pick sources by it. */
    String name();

    // Kind of source; FILE unless set. A GRAPH source is read through connection and query rather
    // than path, and MEMORY is allowed only at agent level.
    Type type() default Type.FILE;

    // Document format; AUTO unless set.
    DocumentFormat format() default DocumentFormat.AUTO;

    /** File or directory path (FILE) or address (URL). */
    String path() default "";

    /** Connection string of a GRAPH source. */
    String connection() default "";

    /** Query run against a GRAPH source. */
    String query() default "";

    // A disabled source keeps its declaration. The default keeps it active unless a config-file
    // value layered over it turns it off.
    boolean enabled() default true;

    /** A {@code $...} selector within the document; empty means the whole document. */
    String select() default "";

    /** Path globs a directory source takes. */
    String[] include() default {};

    /** Path globs a directory source skips. */
    String[] exclude() default {};

    // How the source splits into units; AUTO unless set. SEQUENTIAL use hands out these units one
    // per request.
    KnowledgeUnit unit() default KnowledgeUnit.AUTO;

    // Context written for each chunk; NONE unless set. The chunkContextModel member names the
    // model that writes it.
    ChunkContext chunkContext() default ChunkContext.NONE;

    /** Model that writes chunk context; empty means the default. */
    String chunkContextModel() default "";

    /** Refresh interval; empty means the source is read once. */
    String refresh() default "";

    /** How the source reaches the prompt; empty means SEARCH. */
    Use[] use() default {};

    /** Token budget of a DIRECT source; empty means its default share. */
    int[] maxTokens() default {};

    /** Retrieval settings of a SEARCH source; empty means the defaults. */
    Search[] search() default {};

    /** The kind of source. */
    enum Type {
        /** A local file or directory. */
        FILE,
        /** A document fetched from a URL. */
        URL,
        /** A knowledge graph, searched only with the GRAPH strategy. */
        GRAPH,
        /** The agent's chat memory; agent-level only. */
        MEMORY
    }

    /** How a source's content reaches the prompt. */
    enum Use {
        /** Retrieved passages per request. */
        SEARCH,
        /** The whole document, within a token budget. */
        DIRECT,
        /** One unit per request, in order. */
        SEQUENTIAL
    }
}
