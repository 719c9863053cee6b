package com.zalsavan.hooks.events;

/** Chat domain events. */
public sealed interface ChatHookEvent extends HookEvent
    permits PreChat, PostChat, OnChunk, OnNotification {
}
