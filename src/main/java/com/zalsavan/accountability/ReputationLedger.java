package com.zalsavan.accountability;

import java.time.Duration;
import java.util.List;

/**
 * Per-agent reputation derivation from a {@link LiabilitySink}.
 *
 * <p>A ledger implementation computes a score; it does not persist a ledger.
 */
public interface ReputationLedger {

    /** Current score for one agent. */
    ReputationScore scoreOf(String agentId);

    /** Full history within the given look-back window. */
    List<AgentLiabilityRecord> historyOf(String agentId, Duration window);
}
