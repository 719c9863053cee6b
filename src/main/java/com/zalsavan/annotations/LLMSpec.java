package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * LLM settings of a {@link RoleSpec} or {@link AgentSpec}. An empty {@code model} means no
 * LLM is declared.
 *
 * <pre>{@code
 * @RoleSpec(llm = @LLMSpec(provider = LLMSpec.Provider.ANTHROPIC, model = "claude-sonnet-4"))
 * }</pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface LLMSpec {

    // OPENAI by default; its lower-case name selects the client, as for every Provider constant.
    Provider provider() default Provider.OPENAI;

    // Empty by default, so a bare @LLMSpec declares no LLM.
    String model() default "";

    float temperature() default 0.7f;

    /** 0 or less means the provider default. */
    int maxTokens() default 0;

    /** 1.0 means the provider default. */
    float topP() default 1.0f;

    float frequencyPenalty() default 0f;

    float presencePenalty() default 0f;

    /** Environment variable holding the API key; empty means {@code <PROVIDER>_API_KEY}. */
    String apiKeyEnv() default "";

    /** Base URL; empty means the provider's. */
    String endpoint() default "";

    // Client timeout in milliseconds; 60_000 is one minute.
    int timeoutMs() default 60_000;

    boolean streaming() default false;

    /** The LLM provider; its lower-case name selects the client. */
    enum Provider {
        /**
         * Renaming a constant changes the lower-case client name it selects.
         */
        OPENAI, ANTHROPIC, GEMINI, GROQ, OPENROUTER, MISTRAL, AZURE, OLLAMA
    }
}
