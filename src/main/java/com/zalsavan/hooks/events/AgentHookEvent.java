package com.zalsavan.hooks.events;

/** Agent-lifecycle domain events. */
public sealed interface AgentHookEvent extends HookEvent
    permits AgentInit, AgentStart, AgentStop, OnStateTransition {
}
