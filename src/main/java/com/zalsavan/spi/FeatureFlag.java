package com.zalsavan.spi;

/**
 * Feature flag interface.
 *
 * <p>Flags gate subsystems such as GOAP. The default implementation
 * ({@code com.zalsavan.flags.EnvFeatureFlag}) is used when no other
 * implementation is installed or discovered via {@link java.util.ServiceLoader}.</p>
 *
 * <p>Naming convention: flag names are uppercase identifiers without prefix
 * (e.g. {@code "GOAP"}).</p>
 *
 * <p>Context: {@link FlagContext} carries routing attributes so
 * implementations can resolve per-context overrides.</p>
 */
public interface FeatureFlag {

    /** Canonical flag name for GOAP subsystem auto-discovery. */
    String GOAP = "GOAP";

    /**
     * Evaluate whether a flag is enabled in the given context.
     *
     * @param name    flag name (uppercase identifier)
     * @param context routing context
     * @return {@code true} if the flag resolves to an enabled value
     */
    boolean isEnabled(String name, FlagContext context);
}
