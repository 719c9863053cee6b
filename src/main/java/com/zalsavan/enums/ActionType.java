package com.zalsavan.enums;

/**
 * Types of actions an agent can perform.
 */
public enum ActionType {
    /** Local operation within the system */
    LOCAL,

    /** External web service call */
    WEB_SERVICE,

    /** LLM inference call */
    LLM,

    /** MCP tool invocation */
    MCP_TOOL
}
