package com.zalsavan.agents.groups;

import com.zalsavan.spi.SpiLoader;

/**
 * Factory for creating {@link AgentGroup} instances.
 *
 * <p>Discovered via {@link SpiLoader}.</p>
 */
@FunctionalInterface
public interface AgentGroupFactory {

    /** Create a new group with the given parameters. */
    AgentGroup create(String id, String name, String description, GroupPolicy policy);

    /** Discover the first available factory from the classpath. */
    static AgentGroupFactory discover() {
        // Uses the first factory found. If more than one is on the classpath, which one wins
        // depends on SpiLoader's order.
        return SpiLoader.findFirst(AgentGroupFactory.class)
            .orElseThrow(() -> new IllegalStateException(
                "No AgentGroupFactory found. Add zalsavan-coordination dependency."));
    }
}
