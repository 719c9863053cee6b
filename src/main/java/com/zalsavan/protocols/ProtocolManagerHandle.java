/*
 * Declares a handle to an agent's protocol runtime, with start/stop lifecycle, paradigm queries
 * and the owning agent, plus a Factory that builds one per Agent, located through SpiLoader.
 */
package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.spi.SpiLoader;

import java.util.Set;

/**
 * Type-only handle around the agent's protocol runtime.
 */
public interface ProtocolManagerHandle {

    void start() throws ZalsaVanException;

    void stop();

    boolean isStarted();

    boolean hasParadigm(String paradigm);

    Set<String> getParadigms();

    Agent getAgent();

    @FunctionalInterface
    interface Factory {
        ProtocolManagerHandle create(Agent agent);

        static Factory discover() {
            // Yields null rather than an empty Optional when SpiLoader finds no Factory, so
            // callers must null-check.
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }
}
