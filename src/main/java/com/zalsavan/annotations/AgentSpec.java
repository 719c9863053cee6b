package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime specification of an agent class: its manifest values, LLM, chat knowledge and
 * configuration file. Builder values override these.
 *
 * @see com.zalsavan.agents.init.AgentSpecExtractor
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AgentSpec {

    /** Agent name; blank means the class simple name. */
    String name() default "";

    /**
     * Description; blank means none and is read back as null.
     */
    String description() default "";

    /**
     * Version; blank means none and is read back as null.
     */
    String version() default "";

    /** Whether the agent starts as soon as it is initialised. */
    boolean autoStart() default false;

    /** Idle time in milliseconds after which the agent counts as idle; 0 means never. */
    int idleTimeoutMs() default 0;

    /** Agent-level LLM; an empty model means none. */
    LLMSpec llm() default @LLMSpec;

    /** Chat knowledge of the agent. */
    Knowledge[] knowledge() default {};

    /**
     * Knowledge policies of the agent; none by default.
     */
    KnowledgePolicy[] knowledgePolicy() default {};

    /** The agent's configuration file; none by default. */
    Config config() default @Config;
}
