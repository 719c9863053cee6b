package com.zalsavan.hooks.events;

/** Action-domain events. */
public sealed interface ActionHookEvent extends HookEvent
    permits PreAction, PostAction, OnActionError {
}
