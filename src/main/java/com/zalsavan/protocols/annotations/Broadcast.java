package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declarative broadcast messaging on an agent class.
 *
 * <pre>
 * &#64;Agent(role = "publisher", goal = "Publish events")
 * &#64;Broadcast(topic = "events.user", broker = "config-broadcast")
 * public class EventPublisher { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Broadcast {

    /** Topic/queue name for broadcast messages. */
    String topic();

    /** Broker config ID, empty = default config */
    String broker() default "";

    /** Transport mode, {@link TransportMode#AUTO} = let resolver pick */
    TransportMode transport() default TransportMode.AUTO;

    /** Whether agent can publish broadcasts */
    boolean canPublish() default true;

    /** Whether agent can subscribe to broadcasts */
    boolean canSubscribe() default true;
}
