package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an instance method that handles agent events. The method takes no parameter or the
 * event.
 *
 * <pre>{@code
 * @EventHandler(event = "agent.*", pattern = true, async = true)
 * void onAgentEvent(ZalsaVanEvent event) { ... }
 * }</pre>
 *
 * @see com.zalsavan.events.handler.EventHandlerProcessor
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    /** The event name, or a glob when {@link #pattern()} is set; blank handlers are skipped. */
    String event();

    /** Whether {@link #event()} is a glob pattern. */
    boolean pattern() default false;

    /** Whether the handler runs on its own virtual thread. */
    boolean async() default false;

    /** Handlers of the same event run in ascending order. */
    int order() default 0;

    /** Whether the agent also receives the events it emits. */
    boolean receiveSelf() default false;

    /** Condition the event must meet; empty means always. */
    String condition() default "";

    /** Retries after a failure. */
    int maxRetries() default 0;

    /** Delay between retries in milliseconds. */
    int retryBackoffMs() default 1000;

    /** Handler timeout in milliseconds; 0 means none. */
    int timeout() default 0;
}
