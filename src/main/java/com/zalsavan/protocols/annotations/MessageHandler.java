package com.zalsavan.protocols.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a method on a {@code Role} class as the handler for incoming
 * protocol messages.
 *
 * <p>The annotation captures everything a dispatcher needs to decide
 * <em>whether</em> and <em>how</em> a method should be invoked, without
 * requiring the annotated method to do its own dispatch logic.
 *
 * <pre>{@code
 * @MessageHandler(types = {"order.created"}, priority = 100)
 * public void onOrderCreated(Map<String, Object> payload, String senderId) { ... }
 * }</pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MessageHandler {

    /**
     * Fully-qualified message types this handler subscribes to, e.g.
     * {@code "order.created"}. Empty = no type restriction.
     */
    String[] types() default {};

    /**
     * Transport channel ids this handler listens on. Empty = no channel
     * restriction.
     */
    String[] channels() default {};

    /**
     * Topic patterns for broadcast / pub-sub paradigms.
     */
    String[] topics() default {};

    /**
     * Free-form filter expression evaluated after type/channel/topic match.
     * Empty string means "no extra filter".
     */
    String filter() default "";

    /**
     * Dispatch priority — higher wins when two handlers match the same
     * message. Default 50.
     */
    int priority() default 50;

    /**
     * If {@code true}, the handler runs asynchronously; otherwise dispatch
     * blocks until the handler returns.
     */
    boolean async() default false;

    /**
     * Per-handler timeout in milliseconds. {@code 0} = no handler-specific
     * timeout.
     */
    int timeout() default 0;

    /**
     * If {@code true}, the delivery is acknowledged automatically once the
     * handler returns without throwing.
     */
    boolean autoAck() default true;

    /** Error strategy applied when the handler throws. */
    ErrorStrategy onError() default ErrorStrategy.LOG_AND_CONTINUE;

    /**
     * Optional allow-list of sender agent ids. Empty = no sender filtering.
     */
    String[] allowedSenders() default {};

    /**
     * Each handler picks one strategy via onError; the constants carry no retry count or
     * dead-letter topic, so those details come from the dispatcher.
     */
    enum ErrorStrategy {
        /** Log the error and continue dispatching. */
        LOG_AND_CONTINUE,
        /** Rethrow the error. */
        THROW,
        /** Emit an {@code error} reply back to the originator. */
        REPLY_ERROR,
        /** Forward the message to the dead-letter topic. */
        DEAD_LETTER,
        /** Retry the handler. */
        RETRY
    }
}
