/*
 * Event describing a service-provider class being loaded, with the SPI interface name, the
 * provider class name, its class loader, an optional jar and a boolean flag; the required fields
 * are checked on construction.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public record OnSPILoad(
    String eventId,
    Instant timestamp,
    HookContext context,
    String spiInterface,
    String providerClass,
    ClassLoader classLoader,
    Optional<String> providingJar,
    boolean trusted
) implements PluginHookEvent {

    public OnSPILoad {
        Objects.requireNonNull(eventId,        "eventId cannot be null");
        Objects.requireNonNull(timestamp,      "timestamp cannot be null");
        Objects.requireNonNull(context,        "context cannot be null");
        Objects.requireNonNull(spiInterface,   "spiInterface cannot be null");
        Objects.requireNonNull(providerClass,  "providerClass cannot be null");
        Objects.requireNonNull(classLoader,    "classLoader cannot be null");
        // A null providingJar becomes Optional.empty(), so the accessor never returns null; the
        // jar name itself is not checked for blankness.
        providingJar = Objects.requireNonNullElse(providingJar, Optional.empty());
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        // spiInterface and providerClass are held as strings, so only blankness is checked;
        // nothing here loads or resolves them.
        if (spiInterface.isBlank()) {
            throw new IllegalArgumentException("spiInterface cannot be blank");
        }
        if (providerClass.isBlank()) {
            throw new IllegalArgumentException("providerClass cannot be blank");
        }
    }

    @Override public String eventType() { return "OnSPILoad"; }
}
