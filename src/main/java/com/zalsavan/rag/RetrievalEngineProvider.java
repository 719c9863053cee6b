package com.zalsavan.rag;

import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Optional;

/** SPI that builds the engine for an agent's chat SEARCH sources. */
@FunctionalInterface
public interface RetrievalEngineProvider {

    /** One engine over all the sources, in declaration order; never null. */
    RetrievalEngine create(List<KnowledgeSourceConfig> sources);

    /**
     * An empty result is the case RetrievalException.Reason.PROVIDER_UNAVAILABLE describes: no
     * engine can be built.
     */
    static Optional<RetrievalEngineProvider> discover() {
        // Returns the first provider found by SpiLoader, empty when none is registered.
        return SpiLoader.findFirst(RetrievalEngineProvider.class);
    }
}
