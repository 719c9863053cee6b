/*
 * Holds approval tokens in one concurrent map keyed by token id and drives their lifecycle through
 * ApprovalToken's synchronized approve, reject and consume methods. createToken builds a
 * single-use token and saves it; approve and reject look the token up and delegate;
 * validateAndConsume checks the agent and action binding before consuming. Tokens stay in the map
 * after they expire, are rejected or are consumed, until delete or cleanupExpired removes them.
 */
package com.zalsavan.security.approval;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * In-memory implementation of {@link ApprovalTokenStore}.
 * 
 * <p>Thread-safe implementation using ConcurrentHashMap.
 * Suitable for single-instance deployments.</p>
 */
@Slf4j
public class InMemoryApprovalTokenStore implements ApprovalTokenStore {

    /**
     * Shared by every method; a ConcurrentHashMap rejects null keys, so a null tokenId makes get,
     * put or remove throw NullPointerException.
     */
    private final Map<String, ApprovalToken> tokens = new ConcurrentHashMap<>();

    @Override
    public ApprovalToken createToken(String agentId, String actionName, Duration ttl) {
        // A null parameters map becomes an empty immutable map in the ApprovalToken constructor.
        return createToken(agentId, actionName, null, ttl);
    }

    @Override
    public ApprovalToken createToken(String agentId, String actionName, 
                                      Map<String, Object> parameters, Duration ttl) {
        // A null agentId or actionName fails here in the constructor's requireNonNull, before
        // anything is stored.
        ApprovalToken token = ApprovalToken.builder()
                .agentId(agentId)
                .actionName(actionName)
                .parameters(parameters)
                .timeToLive(ttl)
                .singleUse(true)
                .build();
        
        save(token);
        
        log.info("Created approval token: {} for agent={}, action={}",
                ApprovalToken.truncateId(token.getTokenId()), agentId, actionName);
        
        return token;
    }

    @Override
    public void save(ApprovalToken token) {
        Objects.requireNonNull(token, "token required");
        // A token whose id is already present replaces the earlier one.
        tokens.put(token.getTokenId(), token);
    }

    @Override
    public Optional<ApprovalToken> getToken(String tokenId) {
        ApprovalToken token = tokens.get(tokenId);
        
        // Expiry is only logged; the expired token is still returned, and isExpired compares the
        // clock without changing its status.
        if (token != null && token.isExpired()) {
            log.debug("Token {} has expired", ApprovalToken.truncateId(tokenId));
        }
        
        return Optional.ofNullable(token);
    }

    @Override
    public boolean validateAndConsume(String tokenId, String agentId, String actionName) {
        ApprovalToken token = tokens.get(tokenId);
        
        if (token == null) {
            log.warn("Approval token not found");
            return false;
        }
        
        // The binding is checked before consume so that a caller naming the wrong agent or action
        // cannot use up the token.
        if (!token.matches(agentId, actionName)) {
            log.warn("Approval token binding rejected");
            return false;
        }
        
        // Succeeds only from APPROVED once the expiry check has run. For an approved single-use
        // token, the first call returns true and sets CONSUMED, so a second call returns false.
        boolean authorized = token.consume();
        
        if (!authorized) {
            log.warn("Approval token consume rejected");
            return false;
        }
        
        // Consumed single-use tokens stay in the store until deleted or cleaned up
        if (token.isSingleUse()) {
            log.info("Consumed single-use approval token");
        }
        
        return true;
    }

    @Override
    public boolean approve(String tokenId, String approver) {
        ApprovalToken token = tokens.get(tokenId);
        
        if (token == null) {
            log.warn("Cannot approve: token not found: {}", ApprovalToken.truncateId(tokenId));
            return false;
        }
        
        // Also returns true for a token that is already APPROVED, overwriting the approver and
        // approval time.
        boolean approved = token.approve(approver);
        
        if (approved) {
            log.info("Token approved: {} by {} for agent={}, action={}",
                    ApprovalToken.truncateId(tokenId), approver, token.getAgentId(), token.getActionName());
        } else {
            // getStatus may itself switch a due token to EXPIRED before it is logged.
            log.warn("Failed to approve token: {} (status={})",
                    ApprovalToken.truncateId(tokenId), token.getStatus());
        }
        
        return approved;
    }

    @Override
    public boolean reject(String tokenId, String rejector, String reason) {
        ApprovalToken token = tokens.get(tokenId);
        
        if (token == null) {
            log.warn("Cannot reject: token not found: {}", ApprovalToken.truncateId(tokenId));
            return false;
        }
        
        // Succeeds only from PENDING, so an approved token can no longer be rejected.
        boolean rejected = token.reject(rejector, reason);
        
        if (rejected) {
            log.info("Token rejected: {} by {} for agent={}, action={}, reason={}",
                    ApprovalToken.truncateId(tokenId), rejector, token.getAgentId(), 
                    token.getActionName(), reason);
        } else {
            log.warn("Failed to reject token: {} (status={})",
                    ApprovalToken.truncateId(tokenId), token.getStatus());
        }
        
        return rejected;
    }

    @Override
    public List<ApprovalToken> listPending() {
        // isPending goes through getStatus, so listing also marks due tokens EXPIRED; results are
        // ordered oldest first.
        return tokens.values().stream()
                .filter(ApprovalToken::isPending)
                .sorted(Comparator.comparing(ApprovalToken::getCreatedAt))
                .collect(Collectors.toList());
    }

    @Override
    public List<ApprovalToken> listPendingForAgent(String agentId) {
        // A null agentId matches nothing, because every stored token has a non-null agentId.
        return tokens.values().stream()
                .filter(t -> t.isPending() && t.getAgentId().equals(agentId))
                .sorted(Comparator.comparing(ApprovalToken::getCreatedAt))
                .collect(Collectors.toList());
    }

    @Override
    public boolean delete(String tokenId) {
        ApprovalToken removed = tokens.remove(tokenId);
        if (removed != null) {
            log.debug("Deleted token: {}", ApprovalToken.truncateId(tokenId));
            return true;
        }
        return false;
    }

    @Override
    public int cleanupExpired() {
        // Ids are collected first and removed afterwards. Selection is by clock only, so an
        // approved token past its expiry is removed, while consumed or rejected tokens stay until
        // their expiry time passes.
        List<String> expiredIds = tokens.values().stream()
                .filter(ApprovalToken::isExpired)
                .map(ApprovalToken::getTokenId)
                .toList();
        
        for (String id : expiredIds) {
            tokens.remove(id);
        }
        
        if (!expiredIds.isEmpty()) {
            log.debug("Cleaned up {} expired tokens", expiredIds.size());
        }
        
        return expiredIds.size();
    }

    @Override
    public int count() {
        // Counts every stored token, including expired, rejected and consumed ones that have not
        // yet been removed.
        return tokens.size();
    }

    /**
     * Clears all tokens.
     */
    public void clear() {
        tokens.clear();
    }

    /**
     * Gets a snapshot of all tokens.
     */
    public List<ApprovalToken> getAll() {
        // The list is a copy, but its elements are the same mutable token objects held in the map.
        return new ArrayList<>(tokens.values());
    }
}
