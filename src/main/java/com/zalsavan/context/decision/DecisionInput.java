/*
 * Immutable bundle of everything feeding a decision: beliefs, entities, keyed context data, a
 * query string, and lists of constraint and precedent text. The mutable Builder accumulates
 * values, skipping null arguments and, for single constraints and precedents, blank strings.
 * build() copies everything into unmodifiable collections. The getters return those collections
 * directly. Helper methods filter the beliefs by source or confidence, and read context data with
 * an optional type check.
 */
package com.zalsavan.context.decision;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.models.agent.Belief;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Represents the complete input context for a decision.
 * Gathers all relevant beliefs, entities, and data that
 * inform a decision or action.
 */
public final class DecisionInput {

    private final List<Belief> relevantBeliefs;
    private final List<Entity> relevantEntities;
    private final Map<String, Object> contextData;
    private final String query;
    private final List<String> constraints;
    private final List<String> precedents;

    private DecisionInput(Builder builder) {
        // List.copyOf throws NullPointerException on null elements. The single-item adders skip
        // nulls, but the list adders add every element as given, so a null inside a passed list
        // fails here at build().
        this.relevantBeliefs = List.copyOf(builder.relevantBeliefs);
        this.relevantEntities = List.copyOf(builder.relevantEntities);
        // Map.copyOf rejects null keys and values, so a data(key, null) call is accepted by the
        // builder but makes build() throw. Because nulls cannot be stored, getData never finds a
        // key mapped to null.
        this.contextData = Map.copyOf(builder.contextData);
        // The query is not validated and may be null.
        this.query = builder.query;
        this.constraints = List.copyOf(builder.constraints);
        this.precedents = List.copyOf(builder.precedents);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a simple input from just a query.
     */
    public static DecisionInput ofQuery(String query) {
        return builder().query(query).build();
    }

    public List<Belief> getRelevantBeliefs() {
        return relevantBeliefs;
    }

    public List<Entity> getRelevantEntities() {
        return relevantEntities;
    }

    public Map<String, Object> getContextData() {
        return contextData;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getConstraints() {
        return constraints;
    }

    public List<String> getPrecedents() {
        return precedents;
    }

    /**
     * Get data by key.
     */
    public Optional<Object> getData(String key) {
        // Returns empty when the key is absent.
        return Optional.ofNullable(contextData.get(key));
    }

    /**
     * Get data as specific type.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getData(String key, Class<T> type) {
        // A value of a different type yields empty instead of a ClassCastException. For example,
        // an Integer stored under "count" gives empty for String.class and the value for
        // Integer.class.
        return getData(key)
            .filter(type::isInstance)
            .map(v -> (T) v);
    }

    /**
     * Get beliefs by source.
     */
    public List<Belief> getBeliefsBySource(String source) {
        // Keeps beliefs whose getSource() equals the argument under equals, in their original
        // order.
        return relevantBeliefs.stream()
            .filter(b -> b.getSource().equals(source))
            .toList();
    }

    /**
     * Get high-confidence beliefs.
     */
    public List<Belief> getHighConfidenceBeliefs() {
        // What counts as high confidence is decided by Belief.isHighConfidence.
        return relevantBeliefs.stream()
            .filter(Belief::isHighConfidence)
            .toList();
    }

    /**
     * Count of total inputs.
     */
    public int getInputCount() {
        // Counts beliefs, entities and context-data entries only; the query, constraints and
        // precedents are not counted. For example, 2 beliefs, 1 entity and 3 data entries give 6.
        return relevantBeliefs.size() + relevantEntities.size() + contextData.size();
    }

    public boolean hasBeliefs() {
        return !relevantBeliefs.isEmpty();
    }

    public boolean hasEntities() {
        return !relevantEntities.isEmpty();
    }

    public boolean hasConstraints() {
        return !constraints.isEmpty();
    }

    public boolean hasPrecedents() {
        return !precedents.isEmpty();
    }

    @Override
    public String toString() {
        // Shows only sizes, apart from the query, which is printed in full.
        return "DecisionInput{" +
            "beliefs=" + relevantBeliefs.size() +
            ", entities=" + relevantEntities.size() +
            ", contextData=" + contextData.size() +
            ", query='" + query + '\'' +
            ", constraints=" + constraints.size() +
            ", precedents=" + precedents.size() +
            '}';
    }

    /**
     * Builder for DecisionInput.
     */
    public static class Builder {
        /**
         * The builder's collections keep growing across calls. Reusing a builder after build()
         * carries earlier values into the next instance, while each built instance holds its own
         * copy.
         */
        private final List<Belief> relevantBeliefs = new ArrayList<>();
        private final List<Entity> relevantEntities = new ArrayList<>();
        private final Map<String, Object> contextData = new HashMap<>();
        private String query;
        private final List<String> constraints = new ArrayList<>();
        private final List<String> precedents = new ArrayList<>();

        public Builder belief(Belief belief) {
            if (belief != null) {
                this.relevantBeliefs.add(belief);
            }
            return this;
        }

        public Builder beliefs(List<Belief> beliefs) {
            if (beliefs != null) {
                this.relevantBeliefs.addAll(beliefs);
            }
            return this;
        }

        public Builder entity(Entity entity) {
            if (entity != null) {
                this.relevantEntities.add(entity);
            }
            return this;
        }

        public Builder entities(List<Entity> entities) {
            if (entities != null) {
                this.relevantEntities.addAll(entities);
            }
            return this;
        }

        public Builder data(String key, Object value) {
            // A duplicate key overwrites the earlier value.
            this.contextData.put(key, value);
            return this;
        }

        public Builder contextData(Map<String, Object> data) {
            if (data != null) {
                // Entries from the map overwrite existing values for the same keys.
                this.contextData.putAll(data);
            }
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder constraint(String constraint) {
            // Null and blank strings are dropped here, but constraints(List) adds every element as
            // given.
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

        public Builder precedent(String precedent) {
            // Null and blank strings are dropped here, but precedents(List) adds every element as
            // given.
            if (precedent != null && !precedent.isBlank()) {
                this.precedents.add(precedent);
            }
            return this;
        }

        public Builder precedents(List<String> precedents) {
            if (precedents != null) {
                this.precedents.addAll(precedents);
            }
            return this;
        }

        public DecisionInput build() {
            return new DecisionInput(this);
        }
    }
}
