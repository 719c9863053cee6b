/*
 * Validates one knowledge source's delivery settings as the record is built, so a constructed
 * entry has a use, budget and search settings that fit its source. The compact constructor runs
 * the GRAPH and MEMORY checks first. It then applies the general rules: maxTokens only with DIRECT
 * and positive, search settings only with SEARCH, and DIRECT only for whole sources. Each
 * violation throws IllegalArgumentException naming the source.
 */
package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * One knowledge source as the runtime uses it: the {@linkplain
 * KnowledgeSourceConfig source}, how each request is to receive it, the input
 * budget for direct use and the SEARCH-time search settings.
 *
 * @param source the configured source
 * @param use how each request receives it
 * @param maxTokens input-token budget for direct use ({@link OptionalInt#empty()}
 *        shares {@linkplain KnowledgeSelection#DEFAULT_DIRECT_SHARE_PERCENT the
 *        default direct share} of the model window)
 * @param search SEARCH-time retrieval settings; absent outside SEARCH
 */
public record KnowledgeEntry(KnowledgeSourceConfig source,
                             Knowledge.Use use,
                             OptionalInt maxTokens,
                             Optional<SearchSettings> search) {

    /**
     * Type-specific checks come first, so GRAPH and MEMORY sources get messages about their type
     * before the general use and maxTokens rules below could fire.
     */
    public KnowledgeEntry {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(use, "use");
        Objects.requireNonNull(maxTokens, "maxTokens");
        Objects.requireNonNull(search, "search");
        if (source.type() == Knowledge.Type.GRAPH) {
            requireGraphSearch(source, use, maxTokens, search);
        }
        if (source.type() == Knowledge.Type.MEMORY) {
            requireMemorySearch(source, use, maxTokens, search);
        }
        if (maxTokens.isPresent() && use != Knowledge.Use.DIRECT) {
            throw new IllegalArgumentException("Knowledge '" + source.name() +
                    "' sets maxTokens but its use is " + use +
                    "; maxTokens applies only to use = DIRECT");
        }
        // Runs after the DIRECT-only rule, so a non-DIRECT entry with maxTokens 0 gets the use
        // message, not this one.
        if (maxTokens.isPresent() && maxTokens.getAsInt() <= 0) {
            throw new IllegalArgumentException("Knowledge '" + source.name() +
                    "' sets maxTokens = " + maxTokens.getAsInt() +
                    "; it must be positive");
        }
        // Any present search value counts here, even one that sets nothing.
        if (search.isPresent() && use != Knowledge.Use.SEARCH) {
            throw new IllegalArgumentException("Knowledge '" + source.name() +
                    "' sets search but its use is " + use +
                    "; search applies only to use = SEARCH");
        }
        // Runs last, so a DIRECT entry that also breaks the maxTokens or search rules reports
        // those first.
        if (use == Knowledge.Use.DIRECT) {
            requireWhole(source);
        }
    }

    /**
     * Only SEARCH is allowed; an absent strategy is accepted, and only an explicit non-GRAPH
     * strategy fails.
     */
    private static void requireGraphSearch(KnowledgeSourceConfig source, Knowledge.Use use,
                                           OptionalInt maxTokens,
                                           Optional<SearchSettings> search) {
        if (use != Knowledge.Use.SEARCH) {
            throw new IllegalArgumentException("knowledge '" + source.name()
                    + "' has type GRAPH, which has no documents to give "
                    + (use == Knowledge.Use.DIRECT ? "whole (DIRECT)"
                                                   : "one unit per request (SEQUENTIAL)")
                    + "; use SEARCH");
        }
        if (maxTokens.isPresent()) {
            throw new IllegalArgumentException("knowledge '" + source.name()
                    + "' has type GRAPH, which takes no maxTokens");
        }
        // Empty both when search settings are absent and when they leave strategy unset.
        var strategy = search.flatMap(SearchSettings::strategy);
        if (strategy.isPresent() && strategy.get() != Search.Strategy.GRAPH) {
            throw new IllegalArgumentException("knowledge '" + source.name()
                    + "' has type GRAPH and must search with strategy = GRAPH, found "
                    + strategy.get());
        }
    }

    /**
     * Same use and maxTokens rules as GRAPH, with messages worded for MEMORY.
     */
    private static void requireMemorySearch(KnowledgeSourceConfig source, Knowledge.Use use,
                                            OptionalInt maxTokens,
                                            Optional<SearchSettings> search) {
        if (use != Knowledge.Use.SEARCH) {
            throw new IllegalArgumentException("knowledge '" + source.name()
                    + "' has type MEMORY, which is searched through its runtime binding"
                    + " and has no documents to give "
                    + (use == Knowledge.Use.DIRECT ? "whole (DIRECT)"
                                                   : "one unit per request (SEQUENTIAL)")
                    + "; use SEARCH");
        }
        if (maxTokens.isPresent()) {
            throw new IllegalArgumentException("knowledge '" + source.name()
                    + "' has type MEMORY, which takes no maxTokens");
        }
        // topK is the only honoured member; every other SearchSettings member is
        // rejected rather than silently ignored.
        var other = search.map(SearchSettings::members).orElse(Set.of()).stream()
                .filter(member -> !member.equals("topK"))
                .toList();
        // Example: members topK, a and b leave [a, b], and the message reads "sets search.a,
        // search.b".
        if (!other.isEmpty()) {
            throw new IllegalArgumentException("knowledge '" + source.name()
                    + "' has type MEMORY and sets search." + String.join(", search.", other)
                    + "; a MEMORY search sets topK only");
        }
    }

    /** DIRECT means the whole thing enters the prompt, so it must be one whole source. */
    private static void requireWhole(KnowledgeSourceConfig source) {
        // Checks run in the order type, unit, chunkContext, and only the first failing one is
        // reported; a URL source with unit DOCUMENT and chunkContext NONE passes.
        String reason = null;
        if (source.type() != Knowledge.Type.FILE && source.type() != Knowledge.Type.URL) {
            reason = "type " + source.type() + "; DIRECT needs FILE or URL";
        } else if (source.unit() != KnowledgeUnit.AUTO && source.unit() != KnowledgeUnit.DOCUMENT) {
            reason = "unit " + source.unit() + "; DIRECT needs AUTO or DOCUMENT";
        } else if (source.chunkContext() != ChunkContext.NONE) {
            reason = "chunkContext " + source.chunkContext() + "; DIRECT needs NONE";
        }
        if (reason != null) {
            throw new IllegalArgumentException("Knowledge '" + source.name() +
                    "' uses DIRECT but has " + reason);
        }
    }

    /** A search entry with its defaults, for callers that declare knowledge in code. */
    public static KnowledgeEntry search(KnowledgeSourceConfig source) {
        // Goes through the constructor, so every check still applies; with no maxTokens and no
        // search it also passes for GRAPH and MEMORY sources.
        return new KnowledgeEntry(source, Knowledge.Use.SEARCH, OptionalInt.empty(), Optional.empty());
    }

    /**
     * Delegates to the source; KnowledgeSelection looks up measured tokens by this name.
     */
    public String name() {
        return source.name();
    }
}
