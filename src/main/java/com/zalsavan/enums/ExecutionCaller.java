package com.zalsavan.enums;

/**
 * Identity that triggered a tool invocation.
 *
 * <p>{@code SELF} = the agent itself. {@code USER} = a human user.
 * {@code OTHER_AGENT} = another agent.
 */
public enum ExecutionCaller { SELF, USER, OTHER_AGENT }
