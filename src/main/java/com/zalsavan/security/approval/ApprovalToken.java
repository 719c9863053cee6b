package com.zalsavan.security.approval;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents an approval token for high-risk agent actions.
 * 
 * <ul>
 *   <li>Single-use tokens bound to a specific agent + action</li>
 *   <li>5-minute default expiration time</li>
 *   <li>Cannot be reused once consumed</li>
 * </ul>
 */
public final class ApprovalToken {

    /**
     * Approval token status.
     */
    public enum Status {
        /** Token is pending approval */
        PENDING,
        /** Token has been approved */
        APPROVED,
        /** Token has been rejected */
        REJECTED,
        /** Token has expired */
        EXPIRED,
        /** Token has been consumed (single-use) */
        CONSUMED
    }

    private final String tokenId;
    private final String agentId;
    private final String actionName;
    private final Map<String, Object> parameters;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final boolean singleUse;
    private final String requestedBy;
    private final String reason;
    
    // Mutable state
    private volatile Status status;
    private volatile String approvedBy;
    private volatile Instant approvedAt;
    private volatile String rejectedBy;
    private volatile String rejectionReason;

    /**
     * Expiry is fixed once here from the builder TTL; a null TTL fails in plus, so create(...)
     * with a null ttl throws instead of falling back to the five-minute default.
     */
    private ApprovalToken(Builder builder) {
        this.tokenId = builder.tokenId != null ? builder.tokenId : UUID.randomUUID().toString();
        this.agentId = Objects.requireNonNull(builder.agentId, "agentId required");
        this.actionName = Objects.requireNonNull(builder.actionName, "actionName required");
        // Map.copyOf takes a snapshot and throws on null keys or values, so later changes to the
        // caller's map never reach the token.
        this.parameters = builder.parameters != null ? Map.copyOf(builder.parameters) : Map.of();
        this.createdAt = Instant.now();
        this.expiresAt = createdAt.plus(builder.timeToLive);
        this.singleUse = builder.singleUse;
        this.requestedBy = builder.requestedBy;
        this.reason = builder.reason;
        this.status = Status.PENDING;
    }

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a simple approval token with the given TTL.
     */
    public static ApprovalToken create(String agentId, String actionName, Duration ttl) {
        return builder()
                .agentId(agentId)
                .actionName(actionName)
                .timeToLive(ttl)
                .build();
    }

    // Getters
    public String getTokenId() { return tokenId; }
    public String getAgentId() { return agentId; }
    public String getActionName() { return actionName; }
    public Map<String, Object> getParameters() { return parameters; }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getExpiresAt() { return expiresAt; }
    public boolean isSingleUse() { return singleUse; }
    public String getRequestedBy() { return requestedBy; }
    public String getReason() { return reason; }
    /**
     * Synchronized so the lazy PENDING/APPROVED to EXPIRED transition and the read happen together
     * with approve, reject and consume.
     */
    public synchronized Status getStatus() {
        expireIfDue();
        return status;
    }
    public String getApprovedBy() { return approvedBy; }
    public Instant getApprovedAt() { return approvedAt; }
    public String getRejectionReason() { return rejectionReason; }
    public String getRejectedBy() { return rejectedBy; }

    /**
     * Checks if the token is approved.
     */
    public boolean isApproved() {
        return getStatus() == Status.APPROVED;
    }

    /**
     * Checks if the token is pending.
     */
    public boolean isPending() {
        return getStatus() == Status.PENDING;
    }

    /**
     * Checks if the token is rejected.
     */
    public boolean isRejected() {
        return getStatus() == Status.REJECTED;
    }

    /**
     * Checks if the token has expired.
     */
    public boolean isExpired() {
        // Checks only the clock, not the status, so a consumed or rejected token past its deadline
        // also reports expired.
        return Instant.now().isAfter(expiresAt);
    }

    /**
     * Checks if the token has been consumed.
     */
    public boolean isConsumed() {
        // Reads the field directly without expireIfDue, because expiry never overwrites CONSUMED.
        return status == Status.CONSUMED;
    }

    /**
     * Checks if the token is valid (not expired, not consumed and not rejected).
     */
    public boolean isValid() {
        // A token that is still PENDING counts as valid here; callers that need an approval must
        // check isApproved as well.
        return !isExpired() && !isConsumed() && !isRejected();
    }

    /**
     * Gets the remaining time until expiration.
     */
    public Duration getRemainingTime() {
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // Clamped so callers never see a negative duration after the deadline has passed.
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    /**
     * Approves the token.
     * 
     * @param approver the identity of the approver
     * @return true if approval succeeded
     */
    public synchronized boolean approve(String approver) {
        // Expire first so a token past its deadline cannot be approved.
        expireIfDue();
        // Re-approving an APPROVED token succeeds and overwrites approvedBy and approvedAt with
        // the latest approver.
        if (status != Status.PENDING && status != Status.APPROVED) {
            return false;
        }
        
        this.status = Status.APPROVED;
        this.approvedBy = approver;
        this.approvedAt = Instant.now();
        return true;
    }

    /**
     * Rejects the token.
     * 
     * @param rejector the identity of the rejector
     * @param reason the rejection reason
     * @return true if rejection succeeded
     */
    public synchronized boolean reject(String rejector, String reason) {
        expireIfDue();
        // Only PENDING can be rejected; an approved token cannot be revoked this way.
        if (status != Status.PENDING) {
            return false;
        }
        
        this.status = Status.REJECTED;
        this.rejectedBy = rejector;
        this.rejectionReason = reason;
        return true;
    }

    /**
     * Consumes a single-use token.
     * 
     * @return true if consumption succeeded
     */
    public synchronized boolean consume() {
        expireIfDue();
        // Only an APPROVED token within its TTL authorizes an action; PENDING, REJECTED, EXPIRED
        // and CONSUMED all return false.
        if (status != Status.APPROVED) {
            return false;
        }

        // A multi-use token stays APPROVED and can be consumed repeatedly until it expires.
        if (singleUse) {
            this.status = Status.CONSUMED;
        }
        return true;
    }

    /**
     * Caller must hold the monitor; only the two live states move to EXPIRED, so terminal states
     * are preserved.
     */
    private void expireIfDue() {
        if ((status == Status.PENDING || status == Status.APPROVED) && Instant.now().isAfter(expiresAt)) {
            this.status = Status.EXPIRED;
        }
    }

    /**
     * Checks if this token matches the specified agent and action.
     */
    public boolean matches(String agentId, String actionName) {
        // Exact, case-sensitive match on both fields; a null argument yields false because the
        // stored values are non-null.
        return this.agentId.equals(agentId) && this.actionName.equals(actionName);
    }

    @Override
    public String toString() {
        return String.format("ApprovalToken[id=%s, agent=%s, action=%s, status=%s, expires=%s]",
                truncateId(tokenId), agentId, actionName, getStatus(), expiresAt);
    }

    /**
     * Returns at most the first 8 characters for log output, e.g. a 36-character UUID becomes its
     * first 8; shorter ids are returned whole.
     */
    static String truncateId(String tokenId) {
        return tokenId.substring(0, Math.min(8, tokenId.length()));
    }

    /**
     * Builder for ApprovalToken.
     */
    public static class Builder {
        private String tokenId;
        private String agentId;
        private String actionName;
        private Map<String, Object> parameters;
        /**
         * Defaults apply when the caller does not set them: five-minute TTL and single use.
         */
        private Duration timeToLive = Duration.ofMinutes(5);
        private boolean singleUse = true;
        private String requestedBy;
        private String reason;

        public Builder tokenId(String tokenId) {
            this.tokenId = tokenId;
            return this;
        }

        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        public Builder actionName(String actionName) {
            this.actionName = actionName;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder timeToLive(Duration ttl) {
            this.timeToLive = ttl;
            return this;
        }

        public Builder singleUse(boolean singleUse) {
            this.singleUse = singleUse;
            return this;
        }

        public Builder requestedBy(String requestedBy) {
            this.requestedBy = requestedBy;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public ApprovalToken build() {
            return new ApprovalToken(this);
        }
    }
}
