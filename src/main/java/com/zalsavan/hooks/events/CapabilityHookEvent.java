package com.zalsavan.hooks.events;

/** Capability dispatch events. */
public sealed interface CapabilityHookEvent extends HookEvent
    permits OnCapabilityDispatch {
}
