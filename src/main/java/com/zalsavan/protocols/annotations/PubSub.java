package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declarative pub/sub messaging on an agent class.
 *
 * <pre>
 * &#64;Agent(role = "sensor", goal = "Collect sensor data")
 * &#64;PubSub(topics = {"sensors/temperature", "sensors/humidity"}, transport = TransportMode.MQTT)
 * public class SensorAgent { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PubSub {

    /** Topics to subscribe to / publish on */
    String[] topics();

    /** Broker config ID, empty = default config */
    String broker() default "";

    /** Transport mode, {@link TransportMode#AUTO} = let resolver pick */
    TransportMode transport() default TransportMode.AUTO;

    /** Whether agent can publish */
    boolean canPublish() default true;

    /** Whether agent can subscribe */
    boolean canSubscribe() default true;

    /** Topic filter pattern for subscribe (e.g., "sensors/.*") */
    String filter() default "";
}
