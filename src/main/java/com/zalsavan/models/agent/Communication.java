package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalsavan.enums.agent.Formality;
import com.zalsavan.enums.agent.Tone;
import com.zalsavan.enums.agent.Verbosity;

/**
 * Represents the communication style of an agent.
 *
 * <p>Defines how an agent should communicate with users including
 * tone, formality, and verbosity preferences.
 *
 * <h3>Example usage:</h3>
 * <pre>{@code
 * Communication style = new Communication(
 *     Tone.TEACHING,
 *     Formality.INFORMAL_PROFESSIONAL,
 *     Verbosity.MODERATE
 * );
 *
 * // Generate prompt section
 * String prompt = style.generatePromptSection();
 * }</pre>
 *
 * @see Agent
 */
public record Communication(
    @JsonProperty("tone") Tone tone,
    @JsonProperty("formality") Formality formality,
    @JsonProperty("verbosity") Verbosity verbosity
) {

    /**
     * A null argument is replaced with its default, so tone, formality and verbosity are never
     * null. getDescription and generatePromptSection depend on that.
     */
    @JsonCreator
    public Communication(
            @JsonProperty("tone") Tone tone,
            @JsonProperty("formality") Formality formality,
            @JsonProperty("verbosity") Verbosity verbosity) {
        this.tone = tone != null ? tone : Tone.PROFESSIONAL;
        this.formality = formality != null ? formality : Formality.NEUTRAL;
        this.verbosity = verbosity != null ? verbosity : Verbosity.MODERATE;
    }

    /**
     * Creates a default communication style.
     *
     * @return default style (Professional, Neutral, Moderate)
     */
    public static Communication defaultStyle() {
        // These match the fallback values, so this gives the same result as passing three nulls.
        return new Communication(Tone.PROFESSIONAL, Formality.NEUTRAL, Verbosity.MODERATE);
    }

    /**
     * Gets a human-readable description of this style.
     *
     * @return style description
     */
    public String getDescription() {
        return String.format("Tone: %s, Formality: %s, Verbosity: %s",
            tone.getDescription(),
            formality.getDescription(),
            verbosity.getDescription());
    }

    /**
     * Generates a prompt section describing this communication style.
     *
     * @return formatted prompt section
     */
    public String generatePromptSection() {
        // The section ends with a blank line so that it can be joined directly to the next prompt
        // section.
        StringBuilder sb = new StringBuilder();
        sb.append("# Communication Style\n\n");
        sb.append("Adopt the following communication style:\n");
        sb.append("- Tone: ").append(tone.getDescription()).append("\n");
        sb.append("- Formality: ").append(formality.getDescription()).append("\n");
        sb.append("- Verbosity: ").append(verbosity.getDescription()).append("\n\n");
        return sb.toString();
    }
}
