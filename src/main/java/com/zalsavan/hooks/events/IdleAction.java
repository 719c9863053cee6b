package com.zalsavan.hooks.events;

/**
 * Action suggested to handlers of OnSessionIdle. It can be replaced with withSuggestedAction.
 */
public enum IdleAction {
    /** Only warn. */
    WARN,
    /** Hint to suspend the session. */
    SUSPEND,
    /** Close the session. */
    CLOSE
}
