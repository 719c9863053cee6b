/*
 * Category of an OnNotification, held in its kind field, which must be non-null.
 */
package com.zalsavan.hooks.events;

public enum NotificationKind {
    CONFIRMATION_REQUIRED,
    LONG_RUNNING,
    ERROR,
    IDLE
}
