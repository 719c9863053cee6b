/*
 * Six tones, each paired with a fixed description string that Lombok's @Getter exposes through a
 * generated getDescription; the constants carry no other data.
 */
package com.zalsavan.enums.agent;

import lombok.Getter;

@Getter
public enum Tone {
    ANALYTICAL("Analytical and logical"),
    EMPATHETIC("Understanding and compassionate"),
    ASSERTIVE("Direct and confident"),
    FRIENDLY("Warm and approachable"),
    PROFESSIONAL("Formal and business-like"),
    CREATIVE("Imaginative and innovative");
    
    private final String description;
    
    Tone(String description) {
        this.description = description;
    }
    
}
