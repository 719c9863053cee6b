package com.zalsavan.stubs.rag;

import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEngineProvider;

import java.util.List;

/**
 * STAND-IN RetrievalEngineProvider of the separate retrieval runtime module: builds a
 * {@link StandInKnowledgeIndex} (BM25 over the chunked files) over an agent's chat SEARCH sources.
 */
public final class StandInRetrievalEngineProvider implements RetrievalEngineProvider {

    @Override
    public RetrievalEngine create(List<KnowledgeSourceConfig> sources) {
        return new StandInKnowledgeIndex(sources);
    }
}
