package com.zalsavan.actions.contracts;

import com.zalsavan.metadata.ContractSpec;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative DbC enforcement: {@code @ActionParams} record values are exposed to JEXL as
 * <strong>maps of their components</strong> (so {@code booking.status}, {@code input.age} resolve), and
 * {@code old(<expr>)} postconditions are evaluated against pre-execution snapshots.
 */
public final class ContractValidator {

	private static final Logger logger = LoggerFactory.getLogger(ContractValidator.class);

	private final ContractEvaluator evaluator = new ContractEvaluator();

	public ContractEvaluator evaluator() {
		return evaluator;
	}

	// --- preconditions -------------------------------------------------------

	public void validatePreconditions(ContractSpec spec, Map<String, Object> params) {
		if (!enforced(spec)) {
			return;
		}
		Map<String, Object> bindings = expandRecordComponents(params);
		for (String expr : spec.preconditions()) {
			if (!evaluateGate(expr, bindings, "precondition")) {
				throw violation(spec, "precondition", expr, bindings);
			}
		}
	}

	// --- postconditions ------------------------------------------------------

	/**
	 * Evaluates every {@code old(<expr>)} in the spec's postconditions against the pre-execution bindings and returns
	 * them keyed by the synthesized name the postcondition is rewritten to. If a referenced expression can't be
	 * evaluated (e.g. {@code old(account.balance)} when {@code account} is absent/null), the diagnostic names the
	 * offending expression rather than leaking a bare JEXL property error.
	 */
	public Map<String, Object> snapshotOldValues(ContractSpec spec, Map<String, Object> params) {
		if (!enforced(spec)) {
			return Map.of();
		}
		Map<String, Object> bindings = expandRecordComponents(params);
		Map<String, Object> snapshot = new HashMap<>();
		for (String post : spec.postconditions()) {
			for (OldMatch m : findOldMatches(post)) {
				String var = oldVarName(m.inner());
				// containsKey rather than computeIfAbsent so a null old value is still bound
				if (!snapshot.containsKey(var)) {
					Object value;
					try {
						value = evaluator.evaluateValue(m.inner(), bindings);
					} catch (RuntimeException e) {
						String path = nullComponentPath(m.inner(), bindings);
						String detail = path != null ? "nested component '" + path + "' is null" : e.getMessage();
						throw new ContractViolationException("postcondition", m.inner(),
								"old(...) could not be evaluated: " + m.inner() + " (" + detail + ")", bindings);
					}
					snapshot.put(var, value);
				}
			}
		}
		return snapshot;
	}

	/**
	 * Evaluates postconditions. Bindings = params (record components expanded) + the action {@code result} + pre-snapshot
	 * ({@code old} values). Respects {@link ContractSpec#strict()}: with {@code strict=false} a violated or
	 * unevaluable postcondition is logged and skipped; in a strict spec either becomes a
	 * {@link ContractViolationException}.
	 */
	public void validatePostconditions(ContractSpec spec, Map<String, Object> params, Object result,
			Map<String, Object> oldValues) {
		if (!enforced(spec)) {
			return;
		}
		Map<String, Object> ctx = expandRecordComponents(params);
		// "result" is put before the record components so that a parameter or component named
		// "result" cannot shadow it; the same applies to the expansion below.
		ctx.put("result", result);
		if (result != null && result.getClass().isRecord()) {
			expandRecordInto(ctx, result); // result.status / result.total as well
		}
		// putAll overwrites, but the __old_ prefix keeps these names apart from ordinary bindings.
		ctx.putAll(oldValues);
		for (String post : spec.postconditions()) {
			String rewritten = rewriteOld(post);
			boolean ok;
			try {
				ok = evaluator.evaluateBoolean(rewritten, ctx);
			} catch (RuntimeException e) {
				// Non-strict mode forgives only postconditions; failing preconditions and
				// invariants always throw.
				if (!spec.strict()) {
					logger.warn("Postcondition could not be evaluated (non-strict, ignored): {} — {}", post,
							e.getMessage());
					continue;
				}
				throw violation(spec, "postcondition", post, ctx);
			}
			if (!ok) {
				if (!spec.strict()) {
					logger.warn("Postcondition violated (non-strict, ignored): {}", post);
					continue;
				}
				throw violation(spec, "postcondition", post, ctx);
			}
		}
	}

	// --- invariants ----------------------------------------------------------

	/** Evaluates class-level {@code @Invariant} assertions against the supplied state bindings. */
	public void validateInvariants(ContractSpec spec, Map<String, Object> bindings) {
		if (!enforced(spec)) {
			return;
		}
		Map<String, Object> expanded = expandRecordComponents(bindings);
		for (String expr : spec.invariants()) {
			if (!evaluateGate(expr, expanded, "invariant")) {
				throw violation(spec, "invariant", expr, expanded);
			}
		}
	}

	// --- helpers -------------------------------------------------------------

	private boolean enforced(ContractSpec spec) {
		return spec != null && spec.validate();
	}

	/** Evaluates a gate (precondition/invariant) and turns any unevaluable expression into a clean
	 *  {@link ContractViolationException} naming the offending expression. */
	private boolean evaluateGate(String expr, Map<String, Object> bindings, String kind) {
		try {
			return evaluator.evaluateBoolean(expr, bindings);
		} catch (RuntimeException e) {
			String path = nullComponentPath(expr, bindings);
			String detail = path != null ? "nested component '" + path + "' is null" : e.getMessage();
			throw new ContractViolationException(kind, expr,
					kind + " could not be evaluated: " + expr + " (" + detail + ")", bindings);
		}
	}

	/**
	 * Builds the JEXL bindings: each top-level record value is exposed as a Map of its components (JEXL maps give
	 * {@code x.foo.bar} property access), other values stay as they are (so a primitive binding is still referenceable
	 * for invariants like {@code balance >= 0}). The components of map values are also added as top-level names;
	 * existing top-level names are preserved on collision.
	 */
	static Map<String, Object> expandRecordComponents(Map<String, Object> bindings) {
		Map<String, Object> expanded = new HashMap<>();
		for (Map.Entry<String, Object> e : bindings.entrySet()) {
			expanded.put(e.getKey(), asJexlValue(e.getValue()));
		}
		// The values are copied first because expandMapInto adds keys to the same map during the
		// loop. Only one level is flattened: component Maps of components are not lifted further.
		for (Object value : new ArrayList<>(expanded.values())) {
			if (value instanceof Map<?, ?> components) {
				expandMapInto(expanded, components);
			}
		}
		return expanded;
	}

	private static void expandRecordInto(Map<String, Object> target, Object record) {
		Object asMap = asJexlValue(record);
		if (asMap instanceof Map<?, ?> components) {
			expandMapInto(target, components);
		}
	}

	private static void expandMapInto(Map<String, Object> target, Map<?, ?> components) {
		for (Map.Entry<?, ?> e : components.entrySet()) {
			String name = String.valueOf(e.getKey());
			// The first name seen wins; with HashMap iteration, which of two colliding component
			// names is kept is unspecified.
			if (!target.containsKey(name)) {
				target.put(name, e.getValue());
			}
		}
	}

	/** Converts a value to its JEXL form: a record becomes a Map of components (record-valued components become Maps
	 *  too), everything else as-is. */
	private static Object asJexlValue(Object value) {
		if (value != null && value.getClass().isRecord()) {
			Map<String, Object> components = new HashMap<>();
			for (RecordComponent component : value.getClass().getRecordComponents()) {
				Object raw = readComponent(component, value);
				// Records are converted to Maps two levels deep only; a record three levels down
				// stays a record object.
				components.put(component.getName(), recordAsMap(raw));
			}
			return components;
		}
		return value;
	}

	private static Object recordAsMap(Object value) {
		if (value != null && value.getClass().isRecord()) {
			Map<String, Object> components = new HashMap<>();
			for (RecordComponent component : value.getClass().getRecordComponents()) {
				components.put(component.getName(), readComponent(component, value));
			}
			return components;
		}
		return value;
	}

	private static Object readComponent(RecordComponent component, Object record) {
		try {
			// A record declared in an inaccessible class can make invoke throw
			// IllegalAccessException; that is rethrown as IllegalStateException.
			return component.getAccessor().invoke(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to read record component '" + component.getName() + "'", e);
		}
	}

	// --- old()/null diagnostics ---------------------------------------------

	/** Returns the root variable of the first {@code root.…} reference in {@code expr} whose bound value is null
	 *  (e.g. {@code "account"} for {@code account.balance} when {@code account} is null), or null if none. */
	private static String nullComponentPath(String expr, Map<String, Object> bindings) {
		for (Map.Entry<String, Object> e : bindings.entrySet()) {
			// This is a substring heuristic: for "xaccount.balance", a null "account" also
			// matches, and the first matching entry depends on map order.
			if (e.getValue() == null && expr.contains(e.getKey() + ".")) {
				return e.getKey();
			}
		}
		return null;
	}

	private ContractViolationException violation(ContractSpec spec, String kind, String expr,
			Map<String, Object> bindings) {
		// One custom message from the spec replaces the default text for every expression in it,
		// so it does not say which clause failed.
		String message = spec.message().isEmpty() ? kind + " violated: " + expr : spec.message();
		return new ContractViolationException(kind, expr, message, bindings);
	}

	// --- old(...) handling ---------------------------------------------------

	/** The synthesized binding name for an {@code old(<inner>)} target. Shared so snapshot and rewrite agree. */
	static String oldVarName(String inner) {
		// The name comes from the hash of the trimmed inner text, so "old(a.b)" and "old( a.b )"
		// share one binding. Two different inner expressions with colliding hashes would share a
		// name, and the first snapshot would win.
		return "__old_" + Integer.toHexString(inner.hashCode() & 0x7fffffff);
	}

	private record OldMatch(int start, int end, String inner) {
	}

	/** Finds balanced {@code old( … )} occurrences (handles nested parens, word-boundary aware). */
	private static List<OldMatch> findOldMatches(String expr) {
		List<OldMatch> matches = new ArrayList<>();
		int from = 0;
		// The scan resumes after each closing paren, so an old() nested inside another old() is
		// not matched separately; it becomes part of the outer inner text.
		for (int i; (i = indexOfOldToken(expr, from)) >= 0;) {
			// i + 3 is the index of '('; depth starts at 1 for that paren. Example: for "old(x)"
			// at i=0, open=3 and j ends at 6, so the inner text is substring(4,5) = "x".
			int open = i + 3, depth = 1, j = open + 1;
			for (; j < expr.length() && depth > 0; j++) {
				char c = expr.charAt(j);
				if (c == '(')
					depth++;
				else if (c == ')')
					depth--;
			}
			if (depth != 0) {
				// Everything before the unbalanced old( is still returned; that occurrence and
				// anything after it stay unrewritten.
				break; // unbalanced — stop scanning
			}
			matches.add(new OldMatch(i, j, expr.substring(open + 1, j - 1).trim()));
			from = j;
		}
		return matches;
	}

	/** Index of the next {@code old(} as a standalone token (not part of a longer identifier), or -1. */
	private static int indexOfOldToken(String expr, int from) {
		for (int i = from; (i = expr.indexOf("old(", i)) >= 0; i += 4) {
			// The word-boundary check keeps names like "bold(" or "my_old(" from being taken as
			// old().
			boolean wordStart = i == 0 || !Character.isJavaIdentifierPart(expr.charAt(i - 1));
			if (wordStart) {
				return i;
			}
		}
		return -1;
	}

	/** Replaces every matched {@code old(<inner>)} with its synthesized binding name. */
	private static String rewriteOld(String expr) {
		List<OldMatch> matches = findOldMatches(expr);
		if (matches.isEmpty()) {
			return expr;
		}
		StringBuilder sb = new StringBuilder();
		int last = 0;
		for (OldMatch m : matches) {
			sb.append(expr, last, m.start()).append(oldVarName(m.inner()));
			last = m.end();
		}
		// Text after the last match is kept verbatim, so spacing around the replaced calls is
		// preserved.
		sb.append(expr.substring(last));
		return sb.toString();
	}
}
