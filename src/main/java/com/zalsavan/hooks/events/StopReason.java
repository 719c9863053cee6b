/*
 * How an agent stopped; AgentStop requires a cause for CRASHED.
 */
package com.zalsavan.hooks.events;

public enum StopReason {
    GRACEFUL,
    CRASHED,
    TIMEOUT,
    USER_ABORTED
}
