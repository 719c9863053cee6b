package com.zalsavan.actions.contracts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Evaluates contract expressions (pre/post/invariant) against a plain name→value binding map using Apache Commons
 * JEXL 3 with {@code strict=true} (referencing an unbound variable is an error, not a silent null → false).
 * Compiled expressions are cached. Bindings are passed as a {@link MapContext}.
 *
 */
public final class ContractEvaluator {

	private final JexlEngine jexl;
	private final ConcurrentHashMap<String, JexlExpression> cache = new ConcurrentHashMap<>();

	public ContractEvaluator() {
		// Unrestricted permissions keep map property access (m.total) and `instanceof` working; expressions are
		// expected to come from the action code itself.
		this.jexl = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).strict(true).silent(false).create();
	}

	private JexlExpression compile(String expression) {
		// Each distinct source string is compiled only once and kept for the evaluator's lifetime;
		// the cache has no bound or eviction, so unique expressions accumulate.
		return cache.computeIfAbsent(expression, jexl::createExpression);
	}

	/** The cached compiled expression for a source string, or null if it hasn't been compiled. Visible for tests. */
	JexlExpression compiledFor(String expression) {
		return cache.get(expression);
	}

	/** Evaluates a boolean expression. A non-boolean result is an error (surfaces as an evaluation failure). */
	public boolean evaluateBoolean(String expression, Map<String, Object> bindings) {
		// A fresh MapContext per call keeps evaluations from sharing variable state, so one
		// instance can serve several threads.
		Object value = compile(expression).evaluate(new MapContext(bindings));
		if (value instanceof Boolean b) {
			return b;
		}
		// A null result, for example from an unbound-safe navigation, is reported here rather than
		// being read as false.
		throw new IllegalStateException("Contract expression must evaluate to a boolean, got "
				+ (value == null ? "null" : value.getClass().getSimpleName()) + ": " + expression);
	}

	/** Evaluates an expression for a value (postconditions using {@code old(x)} compare two of these). */
	public Object evaluateValue(String expression, Map<String, Object> bindings) {
		return compile(expression).evaluate(new MapContext(bindings));
	}

	/** Validates that an expression is syntactically valid, without evaluating it. */
	public void checkSyntax(String expression) {
		// This bypasses the cache, so a syntax check never leaves a compiled entry behind.
		jexl.createExpression(expression); // throws JexlException if malformed
	}
}
