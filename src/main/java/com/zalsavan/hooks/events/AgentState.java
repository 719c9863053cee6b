/*
 * Agent lifecycle states, used by OnStateTransition as its from and to values.
 */
package com.zalsavan.hooks.events;

public enum AgentState {
    CREATED,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    FAILED
}
