package com.zalsavan.hooks;

/**
 * Severity of a hook {@link HookResult.Block}, from least to most serious.
 */
public enum Severity {
    /**
     * Declaration order ranks severity for compareTo, so add new values in their place.
     */
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
