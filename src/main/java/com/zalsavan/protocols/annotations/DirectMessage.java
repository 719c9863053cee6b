package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declarative direct messaging on an agent class.
 *
 * <pre>
 * &#64;Agent(role = "coordinator", goal = "Coordinate tasks")
 * &#64;DirectMessage(transport = TransportMode.ZMQ)
 * public class TaskCoordinator { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DirectMessage {

    /** Endpoint URI/address for direct message communication */
    String endpoint() default "";

    /** Transport mode, {@link TransportMode#AUTO} = let resolver pick */
    TransportMode transport() default TransportMode.AUTO;

    /** Whether to auto-start this channel at Agent.start() */
    boolean autoStart() default true;
}
