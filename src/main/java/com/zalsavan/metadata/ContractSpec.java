package com.zalsavan.metadata;

import com.zalsavan.annotations.Contract;

import java.util.ArrayList;
import java.util.List;

/**
 * Framework-native contract specification for an action - the record-side
 * view of {@code @Contract}, so the metadata model does not re-export the
 * annotation type.
 *
 * <p>Unlike {@link ContractConfig}, {@code ContractSpec} carries the
 * enforcement-control flags ({@code validate}/{@code strict}).
 */
public record ContractSpec(
    /** Precondition expressions (empty = none). */
    List<String> preconditions,
    /** Postcondition expressions. */
    List<String> postconditions,
    /** Invariants. */
    List<String> invariants,
    /** Master toggle for contract validation. */
    boolean validate,
    /** Whether violations are handled strictly. */
    boolean strict,
    /** Custom violation message. */
    String message) {

    /**
     * The flag values in NONE do not matter, because isEmpty ignores them and there is nothing to
     * enforce.
     */
    public static final ContractSpec NONE =
            new ContractSpec(List.of(), List.of(), List.of(), true, true, "");

    public ContractSpec {
        // Lists are copied, so a Builder can keep mutating its own lists after build. Null
        // elements make List.copyOf throw.
        preconditions = preconditions == null ? List.of() : List.copyOf(preconditions);
        postconditions = postconditions == null ? List.of() : List.copyOf(postconditions);
        invariants = invariants == null ? List.of() : List.copyOf(invariants);
        message = message == null ? "" : message;
    }

    /** Copies a {@code @Contract} annotation into the framework-native shape. */
    public static ContractSpec from(Contract contract) {
        if (contract == null) {
            return NONE;
        }
        return new ContractSpec(
                List.of(contract.preconditions()),
                List.of(contract.postconditions()),
                List.of(contract.invariants()),
                contract.validate(),
                contract.strict(),
                contract.message());
    }

    /** True when there is nothing to enforce (flag defaults don't matter). */
    public boolean isEmpty() {
        return preconditions.isEmpty() && postconditions.isEmpty() && invariants.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> preconditions = new ArrayList<>();
        private final List<String> postconditions = new ArrayList<>();
        private final List<String> invariants = new ArrayList<>();
        private boolean validate = true;
        private boolean strict = true;
        private String message = "";

        /**
         * The varargs array itself must not be null. Null elements are accepted here and only
         * rejected at build.
         */
        public Builder precondition(String... exprs) {
            for (String e : exprs) {
                preconditions.add(e);
            }
            return this;
        }

        public Builder postcondition(String... exprs) {
            for (String e : exprs) {
                postconditions.add(e);
            }
            return this;
        }

        public Builder invariant(String... exprs) {
            for (String e : exprs) {
                invariants.add(e);
            }
            return this;
        }

        public Builder validate(boolean validate) {
            this.validate = validate;
            return this;
        }

        public Builder strict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public ContractSpec build() {
            return new ContractSpec(preconditions, postconditions, invariants,
                    validate, strict, message);
        }
    }
}
