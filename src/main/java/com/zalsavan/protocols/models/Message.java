package com.zalsavan.protocols.models;

import java.util.Map;

import lombok.Value;

/**
 * Message produced by the protocol runtime and dispatched to {@code @OnMessageReceived}
 * callbacks.
 */
@Value
public class Message {
    /** The sending agent; may be null when the sender is unknown. */
    AgentRef sender;
    /** Structured message content. */
    Map<String, Object> content;
    /** Textual result carried by the message; may be null. */
    String result;

    /**
     * Reference to an agent taking part in a protocol.
     */
    @Value
    public static class AgentRef {
        String agentId;
        String agentName;
    }
}
