package com.zalsavan.annotations;

import com.zalsavan.enums.LLMCapability;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime specification of a role class: its LLM, the capabilities it needs, whether agents
 * share it, and its knowledge.
 *
 * <pre>{@code
 * @RoleSpec(llm = @LLMSpec(model = "gpt-4o"),
 *         knowledge = @Knowledge(name = "policies", path = "docs/policies"),
 *         config = @Config(path = "support-role.yaml"))
 * public class SupportRole extends Role { ... }
 * }</pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RoleSpec {

    /** Role name; blank means the class simple name. */
    String name() default "";

    LLMSpec llm() default @LLMSpec;

    /** Capabilities the agent's model must support for this role. */
    LLMCapability[] requires() default {};

    /** Whether several agents may hold the role at once; false makes it exclusive. */
    boolean shared() default true;

    /** The role's documents; they reach only the actions that name them. */
    Knowledge[] knowledge() default {};

    /**
     * Each policy refers by name to a source in knowledge() on this same annotation, not to one
     * declared on an AgentSpec.
     */
    KnowledgePolicy[] knowledgePolicy() default {};

    /** The role's configuration file; none by default. */
    Config config() default @Config;
}
