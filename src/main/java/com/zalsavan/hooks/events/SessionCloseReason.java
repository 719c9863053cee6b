/*
 * Reason a session ended; SessionEnd requires a cause when this is ERROR.
 */
package com.zalsavan.hooks.events;

public enum SessionCloseReason {
    CLIENT_DISCONNECT,
    SERVER_SHUTDOWN,
    IDLE_TIMEOUT,
    AUTH_REVOKED,
    ERROR
}
