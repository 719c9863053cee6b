package com.zalsavan.annotations;

import com.zalsavan.enums.ActionType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a role or agent method as an action. The action name is the method name.
 *
 * <pre>{@code
 * @ActionSpec(type = ActionType.LLM, description = "Summarise a ticket",
 *         mustNever = "reveal customer e-mail addresses",
 *         knowledge = @Knowledge(name = "faq"))
 * public String summarise(String ticket) { ... }
 * }</pre>
 *
 * @see com.zalsavan.actions.ActionDiscovery
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionSpec {

    /** How the action runs; a method without this annotation counts as LOCAL. */
    ActionType type() default ActionType.LOCAL;

    /** What the action does, shown to the LLM and in exports. */
    String description() default "";

    /** Keeps the action out of the tool list and intentions offered to the LLM. */
    boolean excludeFromLLM() default false;

    /** Things the action must never do; they become safety constraints in the role prompt. */
    String[] mustNever() default {};

    /** Things the action must always do. */
    String[] mustAlways() default {};

    /**
     * Declared knowledge sources this action uses, picked by name; only {@code use},
     * {@code maxTokens} and {@code search} may be overridden here. Empty means none.
     */
    Knowledge[] knowledge() default {};

    /** System prompt for an LLM action; empty means the client default. */
    String llmSystemPrompt() default "";

    /** Temperature for an LLM action; a negative value means the client default. */
    float llmTemperature() default -1f;

    /** Good and bad usage examples shown with the tool. */
    ToolExample[] examples() default {};

    /** Server of an MCP_TOOL action. */
    MCPTool mcp() default @MCPTool;

    /** Endpoint of a WEB_SERVICE action. */
    WebService webService() default @WebService;
}
