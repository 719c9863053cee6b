/*
 * Immutable group rules: member-count bounds, two timeouts, whether membership may change at
 * runtime, and which failure, selection and election strategies apply. Values are set through the
 * Builder, whose defaults make up DEFAULT; build() passes them to the compact constructor, where
 * they are checked, and toBuilder() lets a caller copy a policy and change only some fields.
 */
package com.zalsavan.agents.groups;

import java.time.Duration;
import java.util.Objects;

/**
 * Policy configuration for group behavior and constraints.
 */
public record GroupPolicy(
        int minMembers,
        int maxMembers,
        Duration memberTimeout,
        Duration scatterTimeout,
        boolean allowDynamicMembership,
        FailurePolicy failurePolicy,
        MemberSelectionStrategy selectionStrategy,
        LeaderElectionStrategy electionStrategy
) {
    public enum FailurePolicy {
        /** Remove failed member from group */
        REMOVE_FAILED,
        /** Restart failed member */
        RESTART_FAILED,
        /** Continue with remaining members */
        IGNORE,
        /** Stop the group */
        STOP_GROUP
    }

    public enum MemberSelectionStrategy {
        /** Select members in round-robin order */
        ROUND_ROBIN,
        /** Select random available member */
        RANDOM,
        /** Select member with least load */
        LEAST_LOADED,
        /** Select based on capabilities match */
        CAPABILITY_MATCH,
        /** Select only the leader */
        LEADER_ONLY,
        /** Select based on priority */
        PRIORITY
    }

    /**
     * Compact constructor with validation.
     */
    public GroupPolicy {
        // Count bounds are checked first, so a negative minimum is reported before the max/min
        // comparison; min 0 with max 0 is accepted and canAddMember then refuses every count.
        if (minMembers < 0) {
            throw new IllegalArgumentException("minMembers must be non-negative");
        }
        if (maxMembers < minMembers) {
            throw new IllegalArgumentException("maxMembers must be >= minMembers");
        }
        // Every timeout and strategy must be non-null; a Builder setter given null only fails
        // here, at build(), with the message passed to requireNonNull.
        Objects.requireNonNull(memberTimeout, "memberTimeout required");
        Objects.requireNonNull(scatterTimeout, "scatterTimeout required");
        Objects.requireNonNull(failurePolicy, "failurePolicy required");
        Objects.requireNonNull(selectionStrategy, "selectionStrategy required");
        Objects.requireNonNull(electionStrategy, "electionStrategy required");
    }

    /**
     * Check if a new member can be added.
     */
    public boolean canAddMember(int currentCount) {
        // Exclusive upper bound: with maxMembers 3, counts 0 to 2 allow one more and 3 does not;
        // under the default of Integer.MAX_VALUE every smaller count passes.
        return currentCount < maxMembers;
    }

    /**
     * Check if group has minimum members for operation.
     */
    public boolean hasMinimumMembers(int currentCount) {
        // Inclusive lower bound: with minMembers 2, a count of 2 already qualifies; the default
        // minimum of 1 makes a count of 0 fail.
        return currentCount >= minMembers;
    }

    /**
     * Default policy for general use.
     */
    public static final GroupPolicy DEFAULT = builder().build();

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a builder from this policy.
     */
    public Builder toBuilder() {
        // Copies all eight components into a fresh Builder, so calling build() on it unchanged
        // yields an equal policy.
        return new Builder()
                .minMembers(minMembers)
                .maxMembers(maxMembers)
                .memberTimeout(memberTimeout)
                .scatterTimeout(scatterTimeout)
                .allowDynamicMembership(allowDynamicMembership)
                .failurePolicy(failurePolicy)
                .selectionStrategy(selectionStrategy)
                .electionStrategy(electionStrategy);
    }

    /**
     * Builder for GroupPolicy.
     */
    public static final class Builder {
        /**
         * Defaults are at least one member, upper limit Integer.MAX_VALUE, 30 s member timeout, 60
         * s scatter timeout, dynamic membership on, REMOVE_FAILED, ROUND_ROBIN selection and
         * RANDOM election; DEFAULT is exactly these.
         */
        private int minMembers = 1;
        private int maxMembers = Integer.MAX_VALUE;
        private Duration memberTimeout = Duration.ofSeconds(30);
        private Duration scatterTimeout = Duration.ofSeconds(60);
        private boolean allowDynamicMembership = true;
        private FailurePolicy failurePolicy = FailurePolicy.REMOVE_FAILED;
        private MemberSelectionStrategy selectionStrategy = MemberSelectionStrategy.ROUND_ROBIN;
        /**
         * This holds a LeaderElectionStrategy function rather than an enum constant; RANDOM is
         * that interface's shared random-pick instance.
         */
        private LeaderElectionStrategy electionStrategy = LeaderElectionStrategy.RANDOM;

        private Builder() {}

        public Builder minMembers(int minMembers) {
            this.minMembers = minMembers;
            return this;
        }

        /**
         * Setters store values unchecked, so lowering the maximum alone can fail: maxMembers(0)
         * with the default minimum 1 throws at build(), so set minMembers(0) too.
         */
        public Builder maxMembers(int maxMembers) {
            this.maxMembers = maxMembers;
            return this;
        }

        public Builder memberTimeout(Duration memberTimeout) {
            this.memberTimeout = memberTimeout;
            return this;
        }

        public Builder scatterTimeout(Duration scatterTimeout) {
            this.scatterTimeout = scatterTimeout;
            return this;
        }

        public Builder allowDynamicMembership(boolean allow) {
            this.allowDynamicMembership = allow;
            return this;
        }

        public Builder failurePolicy(FailurePolicy policy) {
            this.failurePolicy = policy;
            return this;
        }

        public Builder selectionStrategy(MemberSelectionStrategy strategy) {
            this.selectionStrategy = strategy;
            return this;
        }

        public Builder electionStrategy(LeaderElectionStrategy strategy) {
            this.electionStrategy = strategy;
            return this;
        }

        public GroupPolicy build() {
            return new GroupPolicy(
                    minMembers,
                    maxMembers,
                    memberTimeout,
                    scatterTimeout,
                    allowDynamicMembership,
                    failurePolicy,
                    selectionStrategy,
                    electionStrategy
            );
        }
    }
}
