package com.zalsavan.enums.agent;

import lombok.Getter;

/**
 * Urgency of a desire. Values are consecutive, so {@code fromValue(p.getValue() + 1)} gives the
 * next higher priority; a higher value is more urgent.
 */
@Getter
public enum Priority {
    /**
     * Values must stay consecutive from 1. fromValue(LOW.getValue() + 1) gives MEDIUM, and
     * fromValue(CRITICAL.getValue() + 1) throws because no value 5 exists.
     */
    LOW(1, "Can wait"),
    MEDIUM(2, "Normal urgency"),
    HIGH(3, "Should be handled soon"),
    CRITICAL(4, "Must be handled first");

    private final int value;
    private final String description;

    Priority(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * @throws IllegalArgumentException if no priority has the value
     */
    public static Priority fromValue(int value) {
        for (Priority priority : values()) {
            if (priority.value == value) {
                return priority;
            }
        }
        throw new IllegalArgumentException("No priority with value " + value);
    }
}
