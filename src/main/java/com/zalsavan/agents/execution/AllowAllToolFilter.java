package com.zalsavan.agents.execution;

import java.util.Map;

/**
 * Default filter that allows all tool calls.
 */
public final class AllowAllToolFilter implements ToolCallFilter {

    /**
     * Returns true for every tool and argument set, including null ones.
     */
    @Override
    public boolean isAllowed(String toolName, Map<String, Object> arguments) {
        return true;
    }
}
