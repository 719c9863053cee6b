package com.zalsavan.communication;

/**
 * Query-related message types for information exchange.
 */
public enum QueryMessageType implements MessageTypeMarker {
    /** Request for information or data */
    ASK,
    /** Response to a query */
    ANSWER,
    /** Unsolicited information broadcast */
    INFORM,
    /** Subscribe to information updates */
    SUBSCRIBE,
    /** Unsubscribe from information updates */
    UNSUBSCRIBE
}
