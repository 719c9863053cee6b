/*
 * Service hook whose one method builds an LLMClient from model and sampling settings; discover()
 * returns the first implementation SpiLoader finds, if any.
 */
package com.zalsavan.llm;

import com.zalsavan.spi.SpiLoader;

import java.util.Optional;

/** SPI para crear {@link LLMClient}. */
@FunctionalInterface
public interface LLMClientProvider {
    LLMClient create(String model, String apiKey, float temperature, Integer maxTokens, Float topP);

    static Optional<LLMClientProvider> discover() {
        return SpiLoader.findFirst(LLMClientProvider.class);
    }
}
