/*
 * Holds an immutable record of the rules, guidelines, constraints, applied and overridden rule
 * ids, and named parameters that governed a decision. Callers fill a mutable Builder through
 * chained calls and then call build, which copies each builder collection into an unmodifiable
 * one, so later builder changes do not reach a built policy. The query helpers only read those
 * copies: they filter rules by category, test for overrides or constraints, and count entries.
 */
package com.zalsavan.context.decision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Policy that governed a decision including explicit rules, guidelines, and constraints.
 *
 * <p>Captures the "rules of the game" that were active when the decision was made:
 * <ul>
 *   <li>Explicit rules - specific, actionable policies</li>
 *   <li>Guidelines - general principles and preferences</li>
 *   <li>Constraints - hard limits and boundaries</li>
 *   <li>Applied policies - which rules were actually used</li>
 * </ul>
 */
public final class DecisionPolicy {

    /**
     * Immutable copies taken at construction; the getters hand out these same lists and map, and
     * any attempt to modify them throws.
     */
    private final List<PolicyRule> rules;
    private final List<String> guidelines;
    private final List<String> constraints;
    private final List<String> appliedRules;
    private final List<String> overriddenRules;
    private final Map<String, Object> parameters;

    private DecisionPolicy(Builder builder) {
        this.rules = List.copyOf(builder.rules);
        this.guidelines = List.copyOf(builder.guidelines);
        this.constraints = List.copyOf(builder.constraints);
        this.appliedRules = List.copyOf(builder.appliedRules);
        this.overriddenRules = List.copyOf(builder.overriddenRules);
        // Map.copyOf rejects null keys and values, so a parameter added with a null key or value
        // makes build throw NullPointerException; List.copyOf above does the same for a null
        // element passed in through the list-taking builder methods.
        this.parameters = Map.copyOf(builder.parameters);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Empty policy with no rules or constraints.
     */
    public static DecisionPolicy empty() {
        // Each call builds a fresh instance with every list empty and no parameters, so
        // getPolicyCount is 0 and hasOverrides and hasConstraints are false.
        return builder().build();
    }

    public List<PolicyRule> getRules() {
        return rules;
    }

    public List<String> getGuidelines() {
        return guidelines;
    }

    public List<String> getConstraints() {
        return constraints;
    }

    public List<String> getAppliedRules() {
        return appliedRules;
    }

    public List<String> getOverriddenRules() {
        return overriddenRules;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Optional<Object> getParameter(String key) {
        // An absent key yields an empty Optional; because Map.copyOf forbids null values, a
        // present key always maps to a non-null value.
        return Optional.ofNullable(parameters.get(key));
    }

    /**
     * Get rules by category.
     */
    public List<PolicyRule> getRulesByCategory(String category) {
        // Exact, case-sensitive match on category; the record constructor never leaves category
        // null, so a null argument matches nothing and yields an empty list. The result is
        // unmodifiable because it comes from Stream.toList.
        return rules.stream()
            .filter(r -> r.category().equals(category))
            .toList();
    }

    /**
     * Check if any rules were overridden.
     */
    public boolean hasOverrides() {
        return !overriddenRules.isEmpty();
    }

    /**
     * Check if there are any hard constraints.
     */
    public boolean hasConstraints() {
        return !constraints.isEmpty();
    }

    /**
     * Get the total number of policies (rules + guidelines + constraints).
     */
    public int getPolicyCount() {
        // Applied and overridden ids are not counted; for example 2 rules, 1 guideline and 0
        // constraints give 3, however many ids were marked applied.
        return rules.size() + guidelines.size() + constraints.size();
    }

    @Override
    public String toString() {
        return "DecisionPolicy{" +
               "rules=" + rules.size() +
               ", guidelines=" + guidelines.size() +
               ", constraints=" + constraints.size() +
               ", applied=" + appliedRules.size() +
               ", overridden=" + overriddenRules.size() +
               '}';
    }

    /**
     * Structured rule with metadata.
     */
    public record PolicyRule(
        String id,
        String description,
        String category,
        int priority,
        boolean mandatory
    ) {
        /**
         * Description is required; a null id is replaced with a random UUID string and a null
         * category with "general", so two rules built from the same text get different ids.
         * Priority is stored as given, with no range check.
         */
        public PolicyRule {
            Objects.requireNonNull(description, "Rule description cannot be null");
            id = id != null ? id : UUID.randomUUID().toString();
            category = category != null ? category : "general";
        }

        public static PolicyRule of(String description) {
            return new PolicyRule(null, description, "general", 0, false);
        }

        /**
         * A null category still ends up as "general" through the compact constructor.
         */
        public static PolicyRule mandatory(String description, String category) {
            return new PolicyRule(null, description, category, 0, true);
        }
    }

    /**
     * Builder for constructing DecisionPolicy instances.
     */
    public static class Builder {
        private final List<PolicyRule> rules = new ArrayList<>();
        private final List<String> guidelines = new ArrayList<>();
        private final List<String> constraints = new ArrayList<>();
        private final List<String> appliedRules = new ArrayList<>();
        private final List<String> overriddenRules = new ArrayList<>();
        private final Map<String, Object> parameters = new HashMap<>();

        /**
         * Null rules are dropped silently; duplicates are kept.
         */
        public Builder rule(PolicyRule rule) {
            if (rule != null) {
                this.rules.add(rule);
            }
            return this;
        }

        public Builder rule(String description) {
            return rule(PolicyRule.of(description));
        }

        public Builder rule(String description, String category) {
            return rule(new PolicyRule(null, description, category, 0, false));
        }

        /**
         * Appends the list as given, unlike the single-rule method: null elements are not filtered
         * here and make build fail.
         */
        public Builder rules(List<PolicyRule> rules) {
            if (rules != null) {
                this.rules.addAll(rules);
            }
            return this;
        }

        public Builder guideline(String guideline) {
            // Null or blank text, such as "   ", is skipped.
            if (guideline != null && !guideline.isBlank()) {
                this.guidelines.add(guideline);
            }
            return this;
        }

        public Builder guidelines(List<String> guidelines) {
            if (guidelines != null) {
                // Elements are not checked here, so blank strings are kept, and a null element
                // makes build throw.
                this.guidelines.addAll(guidelines);
            }
            return this;
        }

        public Builder constraint(String constraint) {
            if (constraint != null && !constraint.isBlank()) {
                this.constraints.add(constraint);
            }
            return this;
        }

        public Builder constraints(List<String> constraints) {
            if (constraints != null) {
                this.constraints.addAll(constraints);
            }
            return this;
        }

        /**
         * Stores a rule id string without checking that any added rule has that id; overridden
         * works the same way.
         */
        public Builder applied(String ruleId) {
            if (ruleId != null && !ruleId.isBlank()) {
                this.appliedRules.add(ruleId);
            }
            return this;
        }

        public Builder overridden(String ruleId) {
            if (ruleId != null && !ruleId.isBlank()) {
                this.overriddenRules.add(ruleId);
            }
            return this;
        }

        public Builder parameter(String key, Object value) {
            // No null check: a null key or value is accepted into the HashMap now but makes build
            // throw. A repeated key keeps the last value, and parameters(Map) overwrites in the
            // same way.
            this.parameters.put(key, value);
            return this;
        }

        public Builder parameters(Map<String, Object> params) {
            if (params != null) {
                this.parameters.putAll(params);
            }
            return this;
        }

        public DecisionPolicy build() {
            // Can be called repeatedly; each call snapshots the current builder state into a new
            // policy.
            return new DecisionPolicy(this);
        }
    }
}
