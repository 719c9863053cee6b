package com.zalsavan.hooks.external;

/**
 * Per-script failure policy.
 *
 * <p>A "hook failure" is one of:
 *
 * <ul>
 *   <li>Timeout ({@link ExternalScriptHook#timeout()} exceeded).
 *   <li>Non-zero exit code other than the documented {@code exit 2}
 *       intentional-block sentinel.
 *   <li>JSON parse error on the response body.
 * </ul>
 *
 * <p>An <b>intentional block</b> (the script exits 2) is NOT a hook
 * failure. The script ran correctly and chose to block; the framework
 * returns {@link com.zalsavan.hooks.HookResult.Block} and this policy is
 * irrelevant.
 */
public enum ScriptFailurePolicy {
    /**
     * Hook failure lets the lifecycle continue with
     * {@link com.zalsavan.hooks.HookResult.Allow}.
     *
     * <p><b>Use when:</b> the hook is best-effort observability or
     * non-critical policy.
     */
    FAIL_OPEN,

    /**
     * Hook failure produces a {@link com.zalsavan.hooks.HookResult.Block}
     * with reason {@code "external-script-failure:<cause>"} and severity
     * {@code HIGH}.
     *
     * <p><b>Use when:</b> the hook is a security control and a timeout
     * shouldn't be treated as a permissible operation.
     */
    FAIL_CLOSED,

    /**
     * Behaves like {@link #FAIL_OPEN}; makes the operator's intent
     * explicit at the call site ("we know this might fail and that's
     * fine"). Default for {@link ExternalScriptHook.Builder}.
     *
     * <p><b>Use when:</b> the hook is non-blocking (e.g., a background
     * audit logger).
     */
    LOG_AND_ALLOW
}
