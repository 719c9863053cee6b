package com.zalsavan.spi;

import com.zalsavan.flags.EnvFeatureFlag;

import java.util.Objects;
import java.util.ServiceLoader;

/**
 * Loader for {@link FeatureFlag}.
 *
 * <p>Resolution order:</p>
 * <ol>
 *   <li>{@link #install(FeatureFlag)} override — wins if set</li>
 *   <li>{@link ServiceLoader} — first provider wins</li>
 *   <li>{@link EnvFeatureFlag}</li>
 * </ol>
 */
public final class FeatureFlags {

    private static volatile FeatureFlag installed;

    private FeatureFlags() {
        // static utility
    }

    /** Get the resolved feature flag implementation. Never null. */
    public static FeatureFlag get() {
        // Read once into a local so a concurrent install(null) cannot null it between the check
        // and the return.
        FeatureFlag override = installed;
        if (override != null) {
            return override;
        }
        // With no override, every call runs a fresh ServiceLoader lookup and may create a new
        // instance each time.
        return ServiceLoader.load(FeatureFlag.class)
                .findFirst()
                .orElseGet(EnvFeatureFlag::new);
    }

    /**
     * Install an explicit feature flag that takes precedence over discovered
     * implementations; pass {@code null} to clear it.
     */
    public static void install(FeatureFlag flag) {
        installed = flag;
    }

    /**
     * Shortcut for the GOAP auto-discover gate.
     *
     * <p>When the resolved implementation is {@link EnvFeatureFlag}, it is
     * queried with a fallback of {@code true}.</p>
     *
     * @param context routing context; must not be null
     */
    public static boolean allowGoapAutoDiscover(FlagContext context) {
        Objects.requireNonNull(context, "context");
        FeatureFlag flag = get();
        // EnvFeatureFlag gets an explicit default of true, so GOAP auto-discovery stays on when
        // nothing configures the flag; other implementations decide their own default.
        if (flag instanceof EnvFeatureFlag env) {
            return env.isEnabled(FeatureFlag.GOAP, context, true);
        }
        return flag.isEnabled(FeatureFlag.GOAP, context);
    }
}
