package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * Misconfiguration that prevents a tool from running, such as a missing
 * env var or configuration key.
 */
public class ToolConfigurationException extends ToolException {

    private final String missingEnvVar;
    private final String configKey;

    /**
     * @param toolName       Name of the tool that failed.
     * @param missingEnvVar  The env var name that should be set.
     */
    public ToolConfigurationException(String toolName, String missingEnvVar) {
        // The generated message names the env var, and no config key is set.
        this(toolName,
            "Tool '" + toolName + "' configuration error: missing env var "
                + missingEnvVar,
            missingEnvVar,
            null);
    }

    /**
     * @param toolName       Name of the tool that failed.
     * @param message        The error description.
     * @param missingEnvVar  The env var name, if applicable.
     * @param configKey      The config key (for non-env-var
     *                       configuration), if applicable.
     */
    public ToolConfigurationException(String toolName, String message,
                                      String missingEnvVar, String configKey) {
        // A status of 0 means no HTTP status applies; getDetailedMessage omits it.
        super(message, null, ErrorType.CONFIGURATION, toolName, 0, false,
            buildAttrs(missingEnvVar, configKey));
        this.missingEnvVar = missingEnvVar;
        this.configKey = configKey;
    }

    /** The missing env var name, if this exception came from an env-var miss. */
    public java.util.Optional<String> getMissingEnvVar() {
        return java.util.Optional.ofNullable(missingEnvVar);
    }

    /** The configuration key, if this exception came from a non-env-var config miss. */
    public java.util.Optional<String> getConfigKey() {
        return java.util.Optional.ofNullable(configKey);
    }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-CONFIG"; }

    /**
     * Only non-null values are added, so the attribute map can be empty. Map.copyOf in the parent
     * would reject null values.
     */
    private static Map<String, Object> buildAttrs(String missingEnvVar, String configKey) {
        Map<String, Object> m = new java.util.HashMap<>();
        if (missingEnvVar != null) m.put("envVar", missingEnvVar);
        if (configKey != null) m.put("configKey", configKey);
        return m;
    }
}
