/*
 * Transport a session uses, required as SessionStart's protocol field.
 */
package com.zalsavan.hooks.events;

public enum SessionProtocol {
    WEBSOCKET,
    HTTP_SSE,
    HTTP_POLLING
}
