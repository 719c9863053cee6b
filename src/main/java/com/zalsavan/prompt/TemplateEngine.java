package com.zalsavan.prompt;

import java.util.Map;
import java.util.Set;

/**
 * Renders prompt strings with variable substitution.
 */
public interface TemplateEngine {

    /**
     * Render {@code template} by substituting variables from {@code variables}.
     *
     * @param template   the prompt template string
     * @param variables  key/value pairs to substitute
     * @return           the rendered prompt string
     */
    String render(String template, Map<String, Object> variables);

    /**
     * Extract variable names referenced in the template.
     *
     * @param template  the prompt template string
     * @return          set of variable names found in the template
     */
    Set<String> extractVariables(String template);

    /**
     * Name of this engine.
     */
    String getName();
}
