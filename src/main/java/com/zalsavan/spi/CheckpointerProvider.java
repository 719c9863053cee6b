/*
 * Plugin contract for checkpointer backends; by default the description is the name plus '
 * checkpointer', the priority is 0 and every configuration passes validation.
 */
package com.zalsavan.spi;

import com.zalsavan.state.Checkpointer;

import java.util.Map;
import java.util.Optional;

public interface CheckpointerProvider {

    String name();

    default String description() {
        return name() + " checkpointer";
    }

    boolean isAvailable();

    Checkpointer create(Map<String, Object> config);

    default int priority() {
        return 0;
    }

    default Optional<String> validateSpec(Map<String, Object> config) {
        return Optional.empty();
    }
}
