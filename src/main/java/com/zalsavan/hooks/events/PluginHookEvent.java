package com.zalsavan.hooks.events;

/** Plugin SPI load events. */
public sealed interface PluginHookEvent extends HookEvent
    permits OnSPILoad {
}
