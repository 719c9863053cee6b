package com.zalsavan.rag;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * SPI of the retrieval runtime (such as zalsavan-rag). Without one, chat DIRECT knowledge
 * fails init and actions run without retrieval.
 */
public interface RetrievalSpi {

    /**
     * An empty result is the case the interface note covers: chat DIRECT knowledge fails init and
     * actions run without retrieval. Callers must handle it rather than assume a runtime is
     * installed.
     */
    static Optional<RetrievalSpi> find() {
        // Returns the first provider found by SpiLoader, empty when none is registered.
        return SpiLoader.findFirst(RetrievalSpi.class);
    }

    /** Runtime checks of a role's knowledge, e.g. that its paths exist. */
    void validateConfiguration(Class<?> roleClass);

    /**
     * Runtime checks of a host's knowledge with the agent's entries and configured action
     * knowledge, e.g. that DIRECT sources fit {@link KnowledgeSelection#requireDirectBudget}
     * for {@code model}.
     */
    void validateConfiguration(Class<?> host, List<KnowledgeEntry> outer, LLMClient model,
                               Map<String, List<String>> actionKnowledge);

    /**
     * Loads the agent's DIRECT chat knowledge, checked against {@code llm}'s input window.
     *
     * @param chatEntries every chat-scope entry, in declaration order
     * @return the per-turn context; never null
     */
    ChatKnowledgeContext prepareChatKnowledge(Agent agent, List<KnowledgeEntry> chatEntries, LLMClient llm);

    /**
     * Retrieves an action's knowledge into {@code context} ({@code _rag_context},
     * {@code _rag_document_count}, {@code _rag_stale_fallback}, {@code _rag_context_truncated},
     * {@code _rag_knowledge_usage}), reading {@code _rag_knowledge_scope},
     * {@code _rag_resolved_source_paths} and the {@link ChatRetrievalContext}.
     *
     * @throws IllegalArgumentException when the knowledge policy denies the action
     */
    void enforce(ActionMetadata action, Object target, Map<String, Object> params, Map<String, Object> context);
}
