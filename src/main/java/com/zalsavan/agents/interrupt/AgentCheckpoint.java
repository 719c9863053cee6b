package com.zalsavan.agents.interrupt;

import lombok.Builder;

/**
 * Checkpoint taken when an agent session is interrupted (paused), used to resume it later.
 *
 * @param checkpointId the checkpoint id, unique per pause
 * @param agentId the agent whose session was paused
 */
@Builder
public record AgentCheckpoint(String checkpointId, String agentId) {
}
