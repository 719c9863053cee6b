package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exposes a public instance method of a plain object as a tool the agent's LLM can call.
 *
 * <pre>{@code
 * @Tool(description = "Look up an order", sideEffect = SideEffect.NONE)
 * public Order findOrder(@ToolParam(name = "id", description = "order id") String id) { ... }
 * }</pre>
 *
 * @see com.zalsavan.tools.method.ToolMethodRegistry
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    /** Tool name; blank means the method name. */
    String name() default "";

    /** What the tool does, shown to the LLM; must not be blank. */
    String description();

    /** Words that help select the tool. */
    String[] keywords() default {};

    /** Whether calling the tool twice with the same input is harmless. */
    boolean idempotent() default false;

    /** Whether a call must be confirmed (through a ToolCallFilter) before it runs. */
    boolean requiresConfirmation() default false;

    /** Call timeout in milliseconds; 0 means none. Negative values are rejected. */
    long timeoutMs() default 0;

    /** What the tool affects outside itself. */
    SideEffect sideEffect() default SideEffect.NONE;

    /** Whether retries of the tool need idempotency-key protection. */
    IdempotencyHint idempotencyHint() default IdempotencyHint.NONE;
}
