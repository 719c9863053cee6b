package com.zalsavan.hooks.events;

/** Session-domain events. */
public sealed interface SessionHookEvent extends HookEvent
    permits SessionStart, SessionEnd, OnSessionIdle {
}
