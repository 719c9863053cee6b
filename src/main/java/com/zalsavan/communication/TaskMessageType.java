package com.zalsavan.communication;

/**
 * Base task message type classification.
 */
public enum TaskMessageType implements MessageTypeMarker {
    /**
     * These are the base task message kinds, tagged through MessageTypeMarker.
     */
    REQUEST, RESPONSE, DELEGATE, CANCEL, STATUS, PROGRESS
}
