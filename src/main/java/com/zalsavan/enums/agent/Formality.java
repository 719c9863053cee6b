/*
 * Three formality levels, from formal to casual, each with a fixed description returned by the
 * Lombok-generated getDescription.
 */
package com.zalsavan.enums.agent;

import lombok.Getter;

@Getter
public enum Formality {
    FORMAL("Formal language and structure"),
    NEUTRAL("Balanced formality"),
    CASUAL("Relaxed and informal");
    
    private final String description;
    
    Formality(String description) {
        this.description = description;
    }
    
}
