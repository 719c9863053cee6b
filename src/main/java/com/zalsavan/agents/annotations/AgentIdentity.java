package com.zalsavan.agents.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the identity and metadata of an AI agent at the class level.
 *
 * <p>This annotation provides identity information that is shared across
 * all instances of the agent type.</p>
 *
 * <p><b>Example usage:</b></p>
 * <pre>
 * &#64;AgentIdentity(
 *     name = "MyAssistant",
 *     description = "A helpful assistant agent",
 *     version = "1.0.0",
 *     tags = {"assistant", "general"}
 * )
 * public class MyAgent {
 *     // ...
 * }
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AgentIdentity {

    /** The agent type name. */
    String name() default "";

    /** Human-readable description of the agent. */
    String description() default "";

    /** Agent type version for compatibility tracking. */
    String version() default "1.0.0";

    /** Tags for categorization and discovery. */
    String[] tags() default {};

    /** Whether this agent type should be a singleton. */
    boolean singleton() default false;

    /** Primary language of the agent. */
    String language() default "en";

    /** Owner/creator of this agent type. */
    String owner() default "";

    /** Contact information for the agent owner. */
    String contact() default "";
}
