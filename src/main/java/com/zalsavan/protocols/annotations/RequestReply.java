package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declarative request-reply messaging on an agent class.
 *
 * <pre>
 * &#64;Agent(role = "responder", goal = "Handle requests")
 * &#64;RequestReply(endpoint = "tcp://*:5555", transport = TransportMode.ZMQ, timeout = 5000)
 * public class RequestHandler { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestReply {

    /** Endpoint URI for request-reply communication */
    String endpoint() default "";

    /** Transport mode */
    TransportMode transport() default TransportMode.AUTO;

    /** Default timeout in milliseconds */
    long timeout() default 30_000L;

    /** Whether to auto-start this channel at Agent.start() */
    boolean autoStart() default true;
}
