package com.zalsavan.stubs;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientProvider;

/**
 * STAND-IN LLM provider: registered in META-INF/services so that LLMClientProvider.discover() finds it on the
 * test and example classpath; every client it creates is a {@link StandInLLMClient}.
 */
public class StandInLLMClientProvider implements LLMClientProvider {
    @Override
    public LLMClient create(String model, String apiKey, float temperature, Integer maxTokens, Float topP) {
        return new StandInLLMClient(model, temperature, maxTokens, topP);
    }
}
