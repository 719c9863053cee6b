package com.zalsavan.protocols.transport;

/**
 * Transport of a protocol channel ({@code @PubSub}, {@code @RequestReply}, ...).
 */
public enum TransportMode {
    /** Let the resolver pick an available transport. */
    AUTO,
    /** In-process delivery between agents of one JVM. */
    LOCAL,
    /** ZeroMQ sockets. */
    ZMQ,
    /** An MQTT broker. */
    MQTT
}
