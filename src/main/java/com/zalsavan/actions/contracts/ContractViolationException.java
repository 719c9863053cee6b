package com.zalsavan.actions.contracts;

import java.util.Map;

/**
 * Thrown when a declarative Design-by-Contract precondition, postcondition, or invariant fails.
 * Carries structured context (the contract kind, the violated expression, and the evaluation
 * bindings) for logging/diagnostics; the (potentially non-serializable) bindings are marked {@code transient}.
 */
public class ContractViolationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String contractKind;
	private final String violatedExpression;
	/**
	 * Transient means the bindings are null after deserialization; getBindings() must then be
	 * expected to return null.
	 */
	private final transient Map<String, Object> bindings;

	public ContractViolationException(String contractKind, String violatedExpression, String message,
			Map<String, Object> bindings) {
		super(message);
		this.contractKind = contractKind;
		this.violatedExpression = violatedExpression;
		// The map is stored by reference, not copied, so later changes to it show through
		// getBindings().
		this.bindings = bindings;
	}

	/** "precondition", "postcondition", or "invariant". */
	public String getContractKind() {
		return contractKind;
	}

	/** The boolean expression that evaluated false (or could not be evaluated). */
	public String getViolatedExpression() {
		return violatedExpression;
	}

	public Map<String, Object> getBindings() {
		return bindings;
	}
}
