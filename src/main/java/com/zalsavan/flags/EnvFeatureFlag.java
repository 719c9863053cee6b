package com.zalsavan.flags;

import com.zalsavan.spi.FeatureFlag;
import com.zalsavan.spi.FlagContext;

import java.util.Locale;

/**
 * Default {@link FeatureFlag}: reads flags from system properties and environment variables.
 *
 * <p>Flag {@code NAME} is read from the key {@code ZALSAVAN_FLAG_NAME}; with a tenant in the
 * context, {@code ZALSAVAN_FLAG_NAME_<TENANT>} is tried first (the tenant upper-cased, characters
 * other than letters and digits turned into {@code _}). For each key a system property wins over
 * an environment variable. {@code true/1/yes/on} enable, {@code false/0/no/off} disable; an
 * unset or unrecognised value gives the default.
 */
public class EnvFeatureFlag implements FeatureFlag {

    private static final String PREFIX = "ZALSAVAN_FLAG_";

    @Override
    public boolean isEnabled(String name, FlagContext context) {
        // This overload treats an unset or unparsable flag as disabled.
        return isEnabled(name, context, false);
    }

    /**
     * Evaluates a flag with an explicit default for the unset case.
     *
     * @param name flag name (upper-case identifier)
     * @param context routing context; may be {@code null}
     * @param defaultValue result when the flag is unset or unparsable
     */
    public boolean isEnabled(String name, FlagContext context, boolean defaultValue) {
        // The flag name is normalised too, so "my.flag" reads ZALSAVAN_FLAG_MY_FLAG. A null name
        // throws NullPointerException.
        String key = PREFIX + normalize(name);
        // A blank tenant skips the per-tenant lookup, so whitespace never turns into a key suffix
        // of underscores.
        if (context != null && context.tenantId() != null && !context.tenantId().isBlank()) {
            Boolean perTenant = parse(read(key + "_" + normalize(context.tenantId())));
            // An unparsable per-tenant value falls through to the global key, not straight to the
            // default.
            if (perTenant != null) {
                return perTenant;
            }
        }
        Boolean global = parse(read(key));
        return global != null ? global : defaultValue;
    }

    private static String normalize(String part) {
        // Example: flag "beta" with tenant "acme-eu" gives ZALSAVAN_FLAG_BETA_ACME_EU. Locale.ROOT
        // keeps upper-casing independent of the default locale, and non-ASCII letters become _.
        return part.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_");
    }

    private static String read(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }

    private static Boolean parse(String value) {
        if (value == null) {
            return null;
        }
        // The value is trimmed and lower-cased before matching, so " Yes " enables and "ON"
        // enables.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "1", "yes", "on" -> Boolean.TRUE;
            case "false", "0", "no", "off" -> Boolean.FALSE;
            default -> null;
        };
    }
}
