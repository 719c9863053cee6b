package com.zalsavan.security.approval;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for approval token storage and management.
 * 
 * <ul>
 *   <li>Store approval tokens for high-risk operations</li>
 *   <li>Validate and consume tokens</li>
 *   <li>Track approval status</li>
 * </ul>
 */
public interface ApprovalTokenStore {

    /**
     * Creates a token with no parameters, stores it and returns it.
     */
    ApprovalToken createToken(String agentId, String actionName, Duration timeToLive);

    ApprovalToken createToken(String agentId, String actionName, Map<String, Object> parameters,
                              Duration timeToLive);

    void save(ApprovalToken token);

    Optional<ApprovalToken> getToken(String tokenId);

    /**
     * Returns true only when the token exists, is bound to this agent and action, and could be
     * consumed.
     */
    boolean validateAndConsume(String tokenId, String agentId, String actionName);

    boolean approve(String tokenId, String approver);

    boolean reject(String tokenId, String rejector, String reason);

    List<ApprovalToken> listPending();

    List<ApprovalToken> listPendingForAgent(String agentId);

    boolean delete(String tokenId);

    /**
     * Returns how many tokens were removed.
     */
    int cleanupExpired();

    int count();
}
