package com.zalsavan.communication;

/**
 * Message types for universal acknowledgment patterns in ZALSAVAN.
 * These messages enable reliable message delivery with confirmation semantics.
 */
public enum AckMessageType implements MessageTypeMarker {
    /**
     * Acknowledgment - positive confirmation that message was received and processed.
     * Sent in response to a message that requested acknowledgment.
     */
    ACK,

    /**
     * Negative acknowledgment - indicates message was received but could not be processed.
     * Contains error information in the content.
     */
    NACK,

    /**
     * Timeout notification - signals that an acknowledgment was not received within the timeout period.
     */
    TIMEOUT
}
