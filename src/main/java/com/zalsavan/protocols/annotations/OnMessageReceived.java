package com.zalsavan.protocols.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for inbound message callbacks.
 * Use: {@code @OnMessageReceived(type = MessageType.DIRECT, fromAgent = "worker-1")}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnMessageReceived {

    /** Type of message to handle (default: ALL) */
    MessageType type() default MessageType.ALL;

    /** Sender agent ID filter (optional) */
    String fromAgent() default "";

    /** Topic filter for pub/sub (optional) */
    String topic() default "";

    /** Custom message type filter (optional) */
    String messageType() default "";

    /** Priority for callback execution (higher = executed first) */
    int priority() default 0;
}
