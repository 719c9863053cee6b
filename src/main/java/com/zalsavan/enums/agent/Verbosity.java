/*
 * Three detail levels, from concise to detailed, each with a fixed description returned by the
 * Lombok-generated getDescription.
 */
package com.zalsavan.enums.agent;

import lombok.Getter;

@Getter
public enum Verbosity {
    CONCISE("Brief and to the point"),
    MODERATE("Balanced detail level"),
    DETAILED("Comprehensive and thorough");
    
    private final String description;
    
    Verbosity(String description) {
        this.description = description;
    }
    
}
