package com.zalsavan.protocols.annotations;

/**
 * ALL is a wildcard for filtering, not a real message kind, so a dispatcher should never tag an
 * actual message as ALL.
 */
public enum MessageType {
    /** Match all message types */
    ALL,
    /** Direct messaging (point-to-point) */
    DIRECT,
    /** Broadcast messaging (one-to-many) */
    BROADCAST,
    /** Pub/Sub messaging (topic-based) */
    PUBSUB,
    /** Request messaging (request-reply) */
    REQUEST,
    /** Reply messaging (response) */
    REPLY
}
