/*
 * Health levels for an agent: healthy, degraded and recovering.
 */
package com.zalsavan.resilience.recovery;

public enum AgentHealthState {
    HEALTHY,
    DEGRADED,
    RECOVERING
}
