package com.zalsavan.prompt;

import java.util.Set;

/**
 * Specification of a {@link PromptTemplate}: the variables a render needs.
 *
 * @param requiredVariables names that must be supplied; never null
 */
public record PromptSpec(Set<String> requiredVariables) {

    public PromptSpec {
        // A null set means no required variables. Set.copyOf also detaches the set from the
        // caller's and rejects null names.
        requiredVariables = requiredVariables == null ? Set.of() : Set.copyOf(requiredVariables);
    }
}
