package com.zalsavan.guardrails;

import com.zalsavan.annotations.InputGuardrail;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.roles.Role;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input-stage guardrail enforcement.
 *
 * <p>This enforcer evaluates the inbound parameter map of an action before the
 * action body executes.</p>
 *
 * <h3>Checks performed (in order)</h3>
 * <ol>
 *   <li>For each {@link String} <strong>value</strong> in the parameter map:
 *       <ul>
 *         <li><b>minLength</b> &mdash; {@code < minLength} triggers failure,</li>
 *         <li><b>maxLength</b> &mdash; {@code > maxLength} triggers failure,</li>
 *         <li><b>blockPatterns</b> &mdash; any matching pattern triggers failure,</li>
 *         <li><b>allowPatterns</b> &mdash; when non-empty, all values must match at least one.</li>
 *       </ul>
 *   </li>
 * </ol>
 * Declared {@link InputValidator SPI validators} run before the built-in checks and
 * again on the resulting value; declared {@link InputSanitizer sanitizers} are applied
 * when a validator fails under SANITIZE. Non-string values are checked against the
 * declared validators through a stable textual rendering, or rejected when no such
 * rendering exists.
 *
 * <h3>Failure handling</h3>
 * Behaviour on failure is governed by {@link InputGuardrail#onFailure()}:
 * <ul>
 *   <li>{@link InputGuardrail.FailureAction#REJECT} &mdash; throw
 *       {@link GuardrailViolationException}.</li>
 *   <li>{@link InputGuardrail.FailureAction#WARN} &mdash; log and continue with the
 *       original parameter.</li>
 *   <li>{@link InputGuardrail.FailureAction#SANITIZE} &mdash; substitute a sanitised
 *       version of the value (built-in checks strip ASCII control characters and
 *       truncate to {@code maxLength}; validator failures run the declared sanitizers
 *       and re-validate against all declared SPI validators, throwing if the value
 *       still does not satisfy one).</li>
 *   <li>{@link InputGuardrail.FailureAction#REVIEW} &mdash; throw a
 *       {@link GuardrailViolationException} marked
 *       {@link GuardrailViolationException.Cause#NEEDS_REVIEW}.</li>
 * </ul>
 *
 * <h3>Resolution order</h3>
 * The enforcer locates an {@link InputGuardrail} source in the order below;
 * the first non-null result wins:
 * <ol>
 *   <li>Method-level annotation on the target method
 *       ({@code actionMetadata.getMethod().getAnnotation(InputGuardrail.class)}).</li>
 *   <li>Action-level rule on {@link ActionMetadata#getInputGuardrailConfig()}.</li>
 *   <li>Builder-configured rule on the target object, consulted only when the
 *       target is a {@link Role}.</li>
 *   <li>Class-level annotation on the target object's class
 *       ({@code target.getClass().getAnnotation(InputGuardrail.class)}).</li>
 * </ol>
 *
 * <p>If no step returns a non-null source, enforcement is a no-op pass-through.</p>
 *
 * <h3>Security</h3>
 * Logged violation messages never include the offending value &mdash; only the
 * action name, the violated rule and the matched pattern.
 *
 * <h3>Parameter-name validation</h3>
 * Declared {@link InputValidator} SPI validators whose {@link InputValidator#validatesParameterNames()}
 * returns {@code true} are additionally applied to every key in the parameter map.
 *
 * <p>The built-in {@code minLength}, {@code maxLength}, {@code allowPatterns}, and
 * {@code blockPatterns} checks apply to <em>values</em> only &mdash; parameter names
 * are checked only when a {@code validatesParameterNames=true} validator is declared.</p>
 *
 * @see InputGuardrail
 * @see InputValidator
 * @see InputSanitizer
 * @see InputGuardrailConfig
 */
public final class InputGuardrailEnforcer {

    private static final Logger logger = LoggerFactory.getLogger(InputGuardrailEnforcer.class);
    // Declared patterns are length-checked and structurally validated before
    // Pattern.compile; inputs handed to the regex engine are bounded as well.
    private static final int MAX_REGEX_PATTERN_CHARS = 1024;
    /**
     * This bounds every input handed to the regex engine. Longer values trigger the failure action
     * before any pattern runs.
     */
    private static final int MAX_REGEX_INPUT_CHARS = 1024;

    private InputGuardrailEnforcer() { /* utility class */ }

    /**
     * Enforce the input guardrail for an action dispatched on the given {@link Role}.
     * Delegates to {@link #enforceForTarget(ActionMetadata, Object, Map)}.
     */
    public static Map<String, Object> enforce(ActionMetadata actionMetadata,
                                              Role role,
                                              Map<String, Object> params) {
        return enforceForTarget(actionMetadata, role, params);
    }

    /**
     * Resolve the <em>most specific</em> {@link InputGuardrail} source visible to the
     * resolution chain and enforce it. Declared {@link InputValidator} and
     * {@link InputSanitizer} types come from an annotation source; a
     * {@link InputGuardrailConfig} source declares none.
     *
     * <p>Resolution order (first non-null wins): method-level → action-level →
     * builder-configured (when {@code target} is a {@link Role}) → class-level.</p>
     *
     * @param actionMetadata metadata for the action being executed (must not be null)
     * @param target the object the action dispatches on (the {@link Role} for in-Role
     *               actions); may be {@code null}
     * @param params inbound parameter map (may be {@code null} or empty)
     * @return the parameter map to pass to the action — either the original map or a copy
     *         with the checked (and possibly sanitised) values
     * @throws GuardrailViolationException with {@link GuardrailViolationException.Stage#INPUT}
     *         when a constraint is violated and the failure-action is {@code REJECT} or {@code REVIEW}
     */
    public static Map<String, Object> enforceForTarget(ActionMetadata actionMetadata,
                                              Object target,
                                              Map<String, Object> params) {
        ResolvedInputGuardrail resolved = resolve(actionMetadata, target);
        // With no guardrail source the caller's map is returned as the same instance, unchanged.
        if (resolved == null) return params;
        return enforce(resolved, actionMetadata, params);
    }

    /**
     * Direct enforcement entry-point that takes an already-resolved
     * {@link InputGuardrail}, bypassing resolution.
     *
     * @param guardrail validation rule set (must not be null)
     * @param actionMetadata metadata for error messages
     * @param params inbound parameter map (may be {@code null} or empty)
     * @return the (possibly-sanitised) parameter map
     * @throws GuardrailViolationException when enforcement fails
     */
    static Map<String, Object> enforce(InputGuardrail guardrail,
                                       ActionMetadata actionMetadata,
                                       Map<String, Object> params) {
        return enforce(ResolvedInputGuardrail.from(guardrail), actionMetadata, params);
    }

    /**
     * Direct enforcement entry-point for a builder-configured rule. No
     * {@link InputValidator} or {@link InputSanitizer} types are declared through
     * this overload.
     *
     * @param guardrail builder-configured rule (must not be null)
     * @param actionMetadata metadata for error messages
     * @param params inbound parameter map (may be {@code null} or empty)
     * @return the (possibly-sanitised) parameter map
     * @throws GuardrailViolationException when enforcement fails
     */
    static Map<String, Object> enforce(InputGuardrailConfig guardrail,
                                       ActionMetadata actionMetadata,
                                       Map<String, Object> params) {
        return enforce(ResolvedInputGuardrail.from(guardrail), actionMetadata, params);
    }

    /**
     * Core enforcement. Applies each declared constraint to the String-typed entries in
     * {@code params}; non-String values are checked by {@link #enforceNonStringValue}.
     */
    private static Map<String, Object> enforce(ResolvedInputGuardrail resolved,
                                               ActionMetadata actionMetadata,
                                               Map<String, Object> params) {
        // A null or empty map is returned as is. Validators are not instantiated and patterns are
        // not compiled, so invalid declarations go unreported for such calls.
        if (params == null || params.isEmpty()) return params;
        InputGuardrailConfig g = resolved.config();
        List<InputValidator> validators = instantiate(
                resolved.validatorTypes(), InputValidator.class, "validator", actionMetadata);
        List<InputSanitizer> sanitizers = instantiate(
                resolved.sanitizerTypes(), InputSanitizer.class, "sanitizer", actionMetadata);

        List<String> blocks = g.blockPatterns();
        List<String> allows = g.allowPatterns();
        Pattern[] blockPatterns = compileSafe(blocks, "blockPatterns", actionMetadata);
        Pattern[] allowPatterns = compileSafe(allows, "allowPatterns", actionMetadata);

        // The copy keeps the caller's key order and is the only map written to; the loop reads the
        // original, so replacing values never disturbs the iteration and the caller's map is left
        // as it was.
        Map<String, Object> mutated = new LinkedHashMap<>(params);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Validate parameter names with SPI validators that opt in
            // (validatesParameterNames=true).
            validateParameterName(g, actionMetadata, entry.getKey(), validators);

            Object value = entry.getValue();
            if (!(value instanceof String s)) {
                mutated.put(entry.getKey(), enforceNonStringValue(
                        g, actionMetadata, entry.getKey(), value, validators, sanitizers));
                continue;
            }

            ParamSpec spec = findParamSpec(actionMetadata, entry.getKey());
            // A parameter with no ParamSpec is treated as a plain string, so the length and regex
            // checks apply and the value may be replaced with a sanitised String.
            boolean applyStringBounds = spec == null || spec.isString();
            boolean canReplaceWithString = spec == null
                    || spec.getType().isAssignableFrom(String.class);

            // Declared validators run twice: here on the raw string, and again below on the value
            // left after the built-in checks. A built-in SANITIZE can trim, strip or truncate the
            // value, so the second pass makes sure the value handed to the action still satisfies
            // every validator.
            String candidate = applyDeclaredValidators(
                    g, actionMetadata, entry.getKey(), s, validators, sanitizers,
                    canReplaceWithString);
            // This is kept apart from applyStringBounds so that WARN on an oversized input turns
            // off only the regex checks. The length results above still stand.
            boolean applyRegexChecks = applyStringBounds;

            // 1. minLength
            int min = g.minLength();
            if (applyStringBounds && min > 0 && candidate.length() < min) {
                candidate = applyFailureAction(g.onFailure(), g, actionMetadata, entry.getKey(),
                        GuardrailViolationException.Cause.UNDER_MIN_LENGTH,
                        "value length " + candidate.length() + " < minLength " + min, candidate);
            }
            // 2. maxLength
            int max = g.maxLength();
            if (applyStringBounds && max > 0 && candidate.length() > max) {
                candidate = applyFailureAction(g.onFailure(), g, actionMetadata, entry.getKey(),
                        GuardrailViolationException.Cause.OVER_MAX_LENGTH,
                        "value length " + candidate.length() + " > maxLength " + max, candidate);
            }
            // 3. blockPatterns
            // Regex checks inspect the value produced by the steps above rather than
            // the raw input. The regex engine's input is bounded as well.
            if (applyRegexChecks && (blockPatterns.length > 0 || allowPatterns.length > 0)
                    && candidate.length() > MAX_REGEX_INPUT_CHARS) {
                // Inputs longer than MAX_REGEX_INPUT_CHARS are never matched whole. REJECT and
                // REVIEW throw, WARN logs and skips both pattern lists for this value, and
                // SANITIZE cuts the value down so the patterns still run.
                switch (g.onFailure()) {
                    case REJECT -> throw regexInputViolation(
                            g, actionMetadata, entry.getKey(), candidate.length());
                    case REVIEW -> throw reviewViolation(
                            actionMetadata, entry.getKey(), "regex input exceeded safe inspection limit");
                    case WARN -> {
                        logger.warn(
                                "Input guardrail regex checks skipped on action '{}': "
                                        + "input exceeded safe inspection limit",
                                actionMetadata.getName());
                        applyRegexChecks = false;
                    }
                    // For example, a 5000-char value becomes its first 1024 chars. This runs after
                    // the maxLength step, so it only matters when maxLength is 0 or above 1024.
                    case SANITIZE -> candidate =
                            candidate.substring(0, MAX_REGEX_INPUT_CHARS);
                }
            }
            // The loop condition includes applyRegexChecks, so a WARN skip above bypasses every
            // block pattern.
            for (int i = 0; applyRegexChecks && i < blockPatterns.length; i++) {
                if (blockPatterns[i].matcher(candidate).find()) {
                    // case BLOCK_PATTERN_MATCH
                    candidate = applyFailureAction(g.onFailure(), g, actionMetadata, entry.getKey(),
                            GuardrailViolationException.Cause.BLOCK_PATTERN_MATCH,
                            "value matched blockPatterns[" + i + "]: '" + blocks.get(i) + "'", candidate);
                    // Only the first matching block pattern is reported. Under SANITIZE or WARN
                    // the remaining block patterns are not tried against the value.
                    break;
                }
            }
            // 4. allowPatterns (all values must match at least one allowed pattern)
            if (applyRegexChecks && allowPatterns.length > 0) {
                boolean anyMatch = false;
                for (Pattern p : allowPatterns) {
                    // find() accepts a match anywhere in the value. An allow pattern must be
                    // anchored with ^ and $ to constrain the whole value.
                    if (p.matcher(candidate).find()) { anyMatch = true; break; }
                }
                if (!anyMatch) {
                    // case ALLOW_PATTERN_MISS
                    candidate = applyFailureAction(g.onFailure(), g, actionMetadata, entry.getKey(),
                            GuardrailViolationException.Cause.ALLOW_PATTERN_MISS,
                            "value matched none of " + allowPatterns.length + " allowPatterns",
                            candidate);
                }
            }
            // Under SANITIZE, a value that fails this second pass is sanitised and re-validated
            // again. If it still fails, an exception is thrown.
            candidate = applyDeclaredValidators(
                    g, actionMetadata, entry.getKey(), candidate, validators, sanitizers,
                    canReplaceWithString);
            mutated.put(entry.getKey(), candidate);
        }
        return mutated;
    }

    /**
     * Runs the declared validator chain and applies the failure action on the first
     * rejection. SANITIZE is refused when the declared parameter type cannot hold a
     * String.
     */
    private static String applyDeclaredValidators(InputGuardrailConfig config,
                                                  ActionMetadata action,
                                                  String key,
                                                  String candidate,
                                                  List<InputValidator> validators,
                                                  List<InputSanitizer> sanitizers,
                                                  boolean canReplaceWithString) {
        for (InputValidator validator : validators) {
            if (!validator.isValid(candidate)) {
                // Sanitising would put a String where the action declares another type, so
                // SANITIZE becomes a rejection here. Other failure actions go through
                // applyValidatorFailure as usual.
                if (config.onFailure() == InputGuardrail.FailureAction.SANITIZE
                        && !canReplaceWithString) {
                    throw validatorViolation(config, action, key,
                            "declared parameter type cannot hold a sanitized string");
                }
                return applyValidatorFailure(
                        config, action, key, candidate, validator, validators, sanitizers);
            }
        }
        return candidate;
    }

    /**
     * Validates an inbound parameter key against all declared validators that opt in via
     * {@link InputValidator#validatesParameterNames()}.
     */
    private static void validateParameterName(InputGuardrailConfig config,
                                              ActionMetadata action,
                                              String key,
                                              List<InputValidator> validators) {
        // A null key or an empty validator list skips name validation entirely.
        if (key == null || validators.isEmpty()) return;
        for (InputValidator validator : validators) {
            // Only validators that opt in see keys. For the others, keys are never passed to
            // isValid.
            if (!validator.validatesParameterNames() || validator.isValid(key)) continue;
            if (config.logFailures()) {
                logger.warn("Input guardrail [{}] on action '{}': parameter name rejected by {}",
                        GuardrailViolationException.Cause.INPUT_VALIDATOR_REJECTED, action.getName(),
                        validator.getClass().getSimpleName());
            }
            // Under WARN the first rejecting validator ends the check for this key, so later
            // validators are neither run nor logged for it.
            if (config.onFailure() == InputGuardrail.FailureAction.WARN) return;
            throw new GuardrailViolationException(
                    GuardrailViolationException.Stage.INPUT,
                    config.onFailure() == InputGuardrail.FailureAction.REVIEW
                            ? GuardrailViolationException.Cause.NEEDS_REVIEW
                            : GuardrailViolationException.Cause.INPUT_VALIDATOR_REJECTED,
                    action.getName(), null,
                    "parameter name rejected by " + validator.getClass().getSimpleName());
        }
    }

    /**
     * Applies the declared SPI contract to non-string action inputs. Values whose
     * textual representation can be produced deterministically are fully validated.
     * Other shapes are rejected unless WARN was requested.
     */
    private static Object enforceNonStringValue(InputGuardrailConfig config,
                                                ActionMetadata action,
                                                String key,
                                                Object value,
                                                List<InputValidator> validators,
                                                List<InputSanitizer> sanitizers) {
        // With no declared validators, every non-string value passes through unchanged, including
        // maps, arrays and arbitrary objects. The shape rejections below apply only when at least
        // one validator exists.
        if (value == null || validators.isEmpty()) return value;
        if (value instanceof Enum<?> enumValue) {
            // Enums are checked by name; an overridden toString() means the rendered
            // value may differ from what the validators see.
            if (hasCustomEnumRendering(enumValue)) {
                rejectUnsupportedShape(config, action, key, "enum with custom rendering");
                return value;
            }
            // Non-string values are never sanitised. A validator failure can only throw or, under
            // WARN, pass the original value through.
            String rendered = enumValue.name();
            for (InputValidator validator : validators) {
                if (!validator.isValid(rendered)) {
                    rejectUnsanitizableValue(config, action, key, validator);
                    return value;
                }
            }
            return value;
        }
        if (value instanceof Boolean) {
            String rendered = value.toString();
            for (InputValidator validator : validators) {
                if (!validator.isValid(rendered)) {
                    rejectUnsanitizableValue(config, action, key, validator);
                    return value;
                }
            }
            return value;
        }
        // The type test is exact, so other Number types such as AtomicInteger or custom subclasses
        // fall through to the generic "object" rejection.
        if (isStableNumber(value)) {
            String rendered = value.toString();
            for (InputValidator validator : validators) {
                if (!validator.isValid(rendered)) {
                    rejectUnsanitizableValue(config, action, key, validator);
                    return value;
                }
            }
            return value;
        }
        if (value instanceof CharSequence) {
            ParamSpec spec = findParamSpec(action, key);
            // A CharSequence can only be replaced with its String snapshot when the declared type
            // can hold a String. Otherwise it is refused.
            if (spec != null && !spec.getType().isAssignableFrom(String.class)) {
                rejectUnsupportedShape(config, action, key, "mutable character sequence");
                return value;
            }
            String snapshot;
            try {
                // toString() is taken once, and the validators check that snapshot. The returned
                // value is the snapshot, not the original sequence, so later changes to the
                // sequence cannot reach the action.
                snapshot = value.toString();
            } catch (RuntimeException renderingFailure) {
                // Only the exception type is logged, never its message, which might echo the
                // value.
                logger.warn("Input guardrail could not safely render a character sequence"
                        + " on action '{}' ({})", action.getName(),
                        renderingFailure.getClass().getSimpleName());
                throw new GuardrailViolationException(
                        GuardrailViolationException.Stage.INPUT,
                        config.onFailure() == InputGuardrail.FailureAction.REVIEW
                                ? GuardrailViolationException.Cause.NEEDS_REVIEW
                                : GuardrailViolationException.Cause.INPUT_VALIDATOR_REJECTED,
                        action.getName(), null,
                        "value could not be rendered safely");
            }
            // true is safe here because the ParamSpec check above has already refused types that
            // cannot hold a String.
            return applyDeclaredValidators(
                    config, action, key, snapshot, validators, sanitizers, true);
        }
        if (value instanceof Map || value instanceof java.lang.Iterable
                || value.getClass().isArray()) {
            rejectUnsupportedShape(config, action, key,
                    value.getClass().isArray() ? "array"
                            : value instanceof Map ? "map" : "iterable");
            return value;
        }
        rejectUnsupportedShape(config, action, key, "object");
        return value;
    }

    private static boolean isStableNumber(Object value) {
        Class<?> type = value.getClass();
        return type == Byte.class || type == Short.class || type == Integer.class
                || type == Long.class || type == Float.class || type == Double.class
                || type == BigInteger.class || type == BigDecimal.class;
    }

    private static boolean hasCustomEnumRendering(Enum<?> value) {
        try {
            // Every class has a public toString(), so the catch never runs in practice. If it did,
            // returning true treats the enum as custom and refuses it.
            return value.getClass().getMethod("toString").getDeclaringClass() != Enum.class;
        } catch (NoSuchMethodException impossible) {
            return true;
        }
    }

    private static void rejectUnsanitizableValue(InputGuardrailConfig config,
                                                 ActionMetadata action,
                                                 String key,
                                                 InputValidator validator) {
        // WARN returns silently. Unlike the string path, nothing is logged for non-string
        // rejections.
        if (config.onFailure() == InputGuardrail.FailureAction.WARN) return;
        if (config.onFailure() == InputGuardrail.FailureAction.REVIEW) {
            throw reviewViolation(action, key,
                    "non-string value rejected by " + validator.getClass().getSimpleName());
        }
        throw validatorViolation(config, action, key,
                "non-string value rejected by " + validator.getClass().getSimpleName());
    }

    private static void rejectUnsupportedShape(InputGuardrailConfig config,
                                               ActionMetadata action,
                                               String key,
                                               String shape) {
        if (config.onFailure() == InputGuardrail.FailureAction.WARN) return;
        if (config.onFailure() == InputGuardrail.FailureAction.REVIEW) {
            throw reviewViolation(action, key,
                    shape + " values cannot be safely inspected by declared input validators");
        }
        throw validatorViolation(config, action, key,
                shape + " values cannot be safely inspected by declared input validators");
    }

    /**
     * Built without the configured errorMessage prefix, unlike validatorViolation.
     */
    private static GuardrailViolationException reviewViolation(ActionMetadata action,
                                                               String key,
                                                               String detail) {
        return new GuardrailViolationException(
                GuardrailViolationException.Stage.INPUT,
                GuardrailViolationException.Cause.NEEDS_REVIEW,
                action.getName(), key,
                "human review requested (INPUT_VALIDATOR_REJECTED): " + detail);
    }

    private static GuardrailViolationException regexInputViolation(InputGuardrailConfig config,
                                                                   ActionMetadata action,
                                                                   String key,
                                                                   int length) {
        // An oversized regex input is reported as OVER_MAX_LENGTH even when maxLength itself was
        // met.
        return new GuardrailViolationException(
                GuardrailViolationException.Stage.INPUT,
                GuardrailViolationException.Cause.OVER_MAX_LENGTH,
                action.getName(), key,
                errorMessagePrefix(config) + "regex input length " + length
                        + " exceeded safe inspection limit " + MAX_REGEX_INPUT_CHARS);
    }

    private static String applyValidatorFailure(InputGuardrailConfig config,
                                                ActionMetadata action,
                                                String key,
                                                String value,
                                                InputValidator failed,
                                                List<InputValidator> validators,
                                                List<InputSanitizer> sanitizers) {
        String reason = "value rejected by " + failed.getClass().getSimpleName();
        if (config.logFailures()) {
            logger.warn("Input guardrail [{}] on action '{}': {}{}",
                    GuardrailViolationException.Cause.INPUT_VALIDATOR_REJECTED, action.getName(), reason,
                    config.errorMessage().isEmpty() ? "" : " — " + config.errorMessage());
        }
        return switch (config.onFailure()) {
            case REJECT ->
                    throw validatorViolation(config, action, key, reason);
            case REVIEW -> throw new GuardrailViolationException(
                    GuardrailViolationException.Stage.INPUT,
                    GuardrailViolationException.Cause.NEEDS_REVIEW,
                    action.getName(), key,
                    "human review requested (INPUT_VALIDATOR_REJECTED): " + reason);
            // SANITIZE may still throw from sanitizeAndRevalidate, as INPUT_VALIDATOR_REJECTED
            // rather than NEEDS_REVIEW.
            case SANITIZE ->
                    sanitizeAndRevalidate(config, action, key, value, validators, sanitizers);
            case WARN -> value;
        };
    }

    private static String sanitizeAndRevalidate(InputGuardrailConfig config,
                                                ActionMetadata action,
                                                String key,
                                                String value,
                                                List<InputValidator> validators,
                                                List<InputSanitizer> sanitizers) {
        String sanitized = value;
        // Sanitizers run in declaration order, each on the previous one's output. With none
        // declared, the value is re-validated unchanged and so fails again.
        for (InputSanitizer sanitizer : sanitizers) {
            // A sanitizer returning null raises NullPointerException naming its class, not a
            // GuardrailViolationException.
            sanitized = Objects.requireNonNull(
                    sanitizer.sanitize(sanitized),
                    sanitizer.getClass().getName() + " returned null");
        }
        // Every validator is re-checked, not only the one that failed, because a sanitizer can
        // break a rule that previously held.
        for (InputValidator validator : validators) {
            if (!validator.isValid(sanitized)) {
                throw validatorViolation(config, action, key,
                        "sanitization did not satisfy " + validator.getClass().getSimpleName());
            }
        }
        return sanitized;
    }

    private static GuardrailViolationException validatorViolation(InputGuardrailConfig config,
                                                                  ActionMetadata action,
                                                                  String key,
                                                                  String reason) {
        return new GuardrailViolationException(
                GuardrailViolationException.Stage.INPUT,
                GuardrailViolationException.Cause.INPUT_VALIDATOR_REJECTED,
                action.getName(), key,
                errorMessagePrefix(config) + reason);
    }

    /**
     * Applies the configured failure action.
     * <ul>
     *   <li>{@code cause} &mdash; the typed {@link GuardrailViolationException.Cause} recorded
     *       on the thrown exception (e.g.
     *       {@link GuardrailViolationException.Cause#BLOCK_PATTERN_MATCH}).</li>
     *   <li>{@code reasonDetail} &mdash; a <em>safe</em> description of which constraint
     *       fired (the rule, never the value &mdash; logging-injection guard). Used in the
     *       log line and the exception message.</li>
     * </ul>
     */
    private static String applyFailureAction(InputGuardrail.FailureAction action,
                                             InputGuardrailConfig guardrail,
                                             ActionMetadata am,
                                             String key,
                                             GuardrailViolationException.Cause cause,
                                             String reasonDetail,
                                             String value) {
        // The configured errorMessage may be null here. errorMessagePrefix handles that case as well.
        if (guardrail.logFailures()) {
            String msg = guardrail.errorMessage();
            // reasonDetail is a structural, value-free description ("value length 300 > maxLength 256",
            // "value matched blockPatterns[0]: '...'"). Safe to log on WARN.
            logger.warn("Input guardrail [{}] on action '{}': {}{}",
                    cause, am.getName(), reasonDetail, msg == null || msg.isEmpty() ? "" : " — " + msg);
        }
        switch (action) {
            case REJECT -> throw new GuardrailViolationException(
                    GuardrailViolationException.Stage.INPUT, cause, am.getName(), key, errorMessagePrefix(guardrail) + reasonDetail);
            // The built-in sanitiser ignores which rule fired. It always strips, removes control
            // characters and truncates, so a block or allow pattern miss under SANITIZE can still
            // leave the matching text in place.
            case SANITIZE -> { return sanitize(value, guardrail); }
            case WARN -> { return value; }
            case REVIEW -> throw new GuardrailViolationException(
                    GuardrailViolationException.Stage.INPUT,
                    GuardrailViolationException.Cause.NEEDS_REVIEW,
                    am.getName(), key,
                    "human review requested (" + cause + "): " + reasonDetail);
        }
        // unreachable
        throw new MatchException(null, null);
    }

    /**
     * Naïve sanitisation: trim whitespace, strip ASCII control characters, truncate to
     * {@code maxLength} when exceeding it.
     */
    private static String sanitize(String input, InputGuardrailConfig g) {
        if (input == null) return null;
        // strip() removes Unicode whitespace at both ends before truncation. For example, with
        // maxLength 5, "  abcdefg " becomes "abcde".
        String trimmed = input.strip();
        StringBuilder sb = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Drop ASCII control characters below 0x20 except for \t \n \r retained for readability.
            if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
        }
        int max = g.maxLength();
        // A maxLength of 0 or below means no truncation.
        if (max > 0 && sb.length() > max) sb.setLength(max);
        return sb.toString();
    }

    /**
     * Locate the most specific non-null {@link InputGuardrail} source visible to the
     * resolution chain. Order: method-level annotation → action-level builder-configured
     * rule → target-Role builder-configured rule (when {@code target} is a
     * {@link Role}) → class-level annotation on the target object.
     */
    private static ResolvedInputGuardrail resolve(ActionMetadata actionMetadata, Object target) {
        // The first source found wins outright. Rules from different levels are never merged, so a
        // method annotation hides any action, role or class rule.
        Method m = actionMetadata.getMethod();
        if (m != null) {
            InputGuardrail onMethod = m.getAnnotation(InputGuardrail.class);
            if (onMethod != null) return ResolvedInputGuardrail.from(onMethod); // most specific
        }
        InputGuardrailConfig onAction = actionMetadata.getInputGuardrailConfig();
        if (onAction != null) return ResolvedInputGuardrail.from(onAction);
        // A role's builder rule is consulted only when the target is a Role. Other targets go
        // straight to their class annotation.
        if (target instanceof Role role) {
            InputGuardrailConfig perRole = role.getInputGuardrailConfig();
            if (perRole != null) return ResolvedInputGuardrail.from(perRole);
        }
        if (target != null) {
            InputGuardrail onClass = target.getClass().getAnnotation(InputGuardrail.class);
            if (onClass != null) return ResolvedInputGuardrail.from(onClass); // least specific
        }
        return null;
    }

    /**
     * Instantiates SPI implementations while preserving the declared order. Every
     * implementation must have a public no-argument constructor.
     */
    private static <T> List<T> instantiate(List<Class<?>> declarations,
                                           Class<T> contract,
                                           String kind,
                                           ActionMetadata action) {
        // Validators and sanitizers are created fresh on every enforce call, so instances never
        // carry state from one call to the next.
        if (declarations.isEmpty()) return List.of();
        List<T> instances = new ArrayList<>(declarations.size());
        for (Class<?> declaration : declarations) {
            // The type is checked before construction, so a wrong declaration fails without
            // running its constructor.
            if (!contract.isAssignableFrom(declaration)) {
                throw invalidExtension(action, kind, declaration,
                        "does not implement " + contract.getName(), null);
            }
            try {
                Object instance = declaration.getConstructor().newInstance();
                instances.add(contract.cast(instance));
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                     | InvocationTargetException exception) {
                // An exception thrown by the constructor itself arrives as
                // InvocationTargetException and is reported with the same message. The original is
                // kept as the cause.
                throw invalidExtension(action, kind, declaration,
                        "must expose a public no-argument constructor", exception);
            }
        }
        // The returned list is immutable and keeps the declaration order, which fixes the order in
        // which validators run and sanitizers chain.
        return List.copyOf(instances);
    }

    private static IllegalArgumentException invalidExtension(ActionMetadata action,
                                                             String kind,
                                                             Class<?> declaration,
                                                             String problem,
                                                             Exception cause) {
        String message = "Invalid input guardrail " + kind + " '" + declaration.getName()
                + "' on action '" + action.getName() + "': " + problem;
        return cause == null
                ? new IllegalArgumentException(message)
                : new IllegalArgumentException(message, cause);
    }

    /** Resolve the optional {@link ParamSpec} for the given parameter key (nullable). */
    private static ParamSpec findParamSpec(ActionMetadata actionMetadata, String key) {
        if (actionMetadata.getParameters() == null) return null;
        for (ParamSpec p : actionMetadata.getParameters()) {
            // Parameter names are matched exactly and case-sensitively. The first spec with the
            // name wins.
            if (p.getName().equals(key)) return p;
        }
        return null;
    }

    /** Compile a list of regex strings, escalating unsafe or malformed patterns to {@link IllegalArgumentException}. */
    private static Pattern[] compileSafe(List<String> regexes, String field, ActionMetadata am) {
        // Patterns are compiled on every enforce call, with no caching between calls.
        if (regexes == null || regexes.isEmpty()) return new Pattern[0];
        Pattern[] out = new Pattern[regexes.size()];
        for (int i = 0; i < regexes.size(); i++) {
            try {
                // The structural check runs before compile, so an unsafe pattern is never
                // compiled. PatternSyntaxException extends IllegalArgumentException, so syntax
                // errors are wrapped with the field and index as well.
                validateRegexSafety(regexes.get(i));
                out[i] = Pattern.compile(regexes.get(i));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        "Invalid input guardrail " + field + "[" + i + "] on action '"
                                + am.getName() + "'", e);
            }
        }
        return out;
    }

    /**
     * Rejects regex constructs that cannot be proven bounded without a regex timeout.
     * Nested quantifiers, more than one backtracking quantifier and more than one
     * alternation group are rejected as sources of catastrophic backtracking.
     * Backreferences are rejected outright because they require backtracking.
     */
    private static void validateRegexSafety(String regex) {
        if (regex.length() > MAX_REGEX_PATTERN_CHARS) {
            throw new IllegalArgumentException("regex exceeds safe pattern length");
        }
        // A leading flag group such as "(?i)" is skipped entirely and contributes no atoms or
        // groups.
        int start = leadingFlagGroupEnd(regex);
        RegexGroupState root = new RegexGroupState();
        List<RegexGroupState> groups = new ArrayList<>();
        int alternationGroupCount = 0;
        int backtrackingQuantifierCount = 0;
        boolean closedComplexGroup = false;
        for (int i = start; i < regex.length(); i++) {
            char c = regex.charAt(i);
            // current is the innermost open group, or the root when none is open. Atoms and
            // quantifiers are tracked per level.
            RegexGroupState current = groups.isEmpty() ? root : groups.get(groups.size() - 1);
            if (c == '\\') {
                // A trailing lone backslash ends the scan. Pattern.compile then rejects it as a
                // syntax error.
                if (i + 1 >= regex.length()) return;
                char next = regex.charAt(++i);
                // Escapes \1 to \9 are rejected as backreferences.
                if (next >= '1' && next <= '9') {
                    throw new IllegalArgumentException("backreferences are not permitted");
                }
                if ("0xucQpPkN".indexOf(next) >= 0) {
                    throw new IllegalArgumentException("multi-token regex escapes are not permitted");
                }
                // Boundary escapes are zero-width and give a following quantifier no atom, so
                // "\b+" is rejected. All other escapes count as one atom.
                if ("bBAGZz".indexOf(next) >= 0) closedComplexGroup = false;
                else { current.startAtom(); closedComplexGroup = false; }
                continue;
            }
            if (c == '[') {
                // A character class is one token. Its content must never
                // influence quantifier or nesting analysis.
                boolean escaped = false;
                // The class content is skipped: "[a*+]" holds no quantifiers, and "[a-z]+" is one
                // atom followed by one quantifier. A backslash escapes the next char, so "[\]]"
                // ends at the second ].
                while (++i < regex.length()) {
                    char classChar = regex.charAt(i);
                    if (!escaped && classChar == ']') break;
                    escaped = !escaped && classChar == '\\';
                    if (classChar != '\\') escaped = false;
                }
                current.startAtom();
                closedComplexGroup = false;
                continue;
            }
            if (c == '(') {
                // A standalone flag group such as "(?s)" inside the pattern is skipped as if
                // absent.
                int inlineEnd = inlineFlagGroupEnd(regex, i);
                if (inlineEnd > i) {
                    i = inlineEnd;
                    closedComplexGroup = false;
                    continue;
                }
                int specialEnd = specialGroupPrefixEnd(regex, i);
                RegexGroupState group = new RegexGroupState();
                // Lookarounds are marked zero-width. A quantifier directly after one is rejected,
                // and they never count as an atom of the parent.
                group.zeroWidth = specialEnd > i && isZeroWidthGroup(regex, i);
                groups.add(group);
                // Skips the "(?:", "(?=" or similar prefix so its characters are not read as a
                // quantifier or atom.
                i = Math.max(i, specialEnd);
                closedComplexGroup = false;
                continue;
            }
            if (c == '|') {
                current.hasAlternation = true;
                current.startBranch();
                closedComplexGroup = false;
                continue;
            }
            if (c == ')') {
                if (!groups.isEmpty()) {
                    RegexGroupState closed = groups.remove(groups.size() - 1);
                    // The count covers the whole pattern, so "(a|b)c" is accepted but "(a|b)(c|d)"
                    // is rejected. A top-level "|" outside any group is never counted.
                    if (closed.hasAlternation && ++alternationGroupCount > 1) {
                        throw new IllegalArgumentException("multiple alternation groups are not permitted");
                    }
                    // A quantifier directly after a group that was quantified, had alternation or
                    // was zero-width is rejected. "(a+)+" and "(a|b)*" fail, while "(ab)+" passes.
                    if (closed.hasAlternation) groups.forEach(group -> group.nestedAlternation = true);
                    closedComplexGroup = closed.zeroWidth || closed.hasQuantifier
                            || closed.hasAlternation || closed.nestedAlternation;
                    // A closed non-empty group becomes one atom of its parent, so a single
                    // quantifier may follow it. "()+" is rejected because an empty group adds no
                    // atom.
                    if (!closed.zeroWidth && closed.sawAtom) {
                        RegexGroupState parent = groups.isEmpty() ? root : groups.get(groups.size() - 1);
                        parent.startOpaqueAtom();
                    }
                }
                continue;
            }
            boolean quantifier = c == '*' || c == '+' || c == '?' || c == '{';
            if (quantifier) {
                // The quantifier needs a fresh atom in this group. "a**", "+a", "(|a)" followed by
                // a quantifier after a branch, and a quantifier after "^" all fail.
                if (!current.pendingAtom || closedComplexGroup) {
                    throw new IllegalArgumentException("nested or repeated quantifiers are not permitted");
                }
                boolean fixedRepetition = false;
                if (c == '{') {
                    int checkedStart = i;
                    // For "{", the parse resumes after the closing brace. "a{2,5}" consumes up to
                    // the }.
                    i = quantifierEnd(regex, i);
                    fixedRepetition = isFixedRepetition(regex, checkedStart, i);
                }
                // Possessive and lazy suffixes are consumed here so the trailing + or ? is not
                // seen as a second quantifier.
                boolean possessive = i + 1 < regex.length() && regex.charAt(i + 1) == '+';
                boolean lazy = i + 1 < regex.length() && regex.charAt(i + 1) == '?';
                if (possessive || lazy) i++;
                // A fixed {n} repetition does not introduce backtracking. Bounded
                // ranges are tracked because multiple ranges in one alternative can
                // compose into superlinear behavior. Possessive plus does not retry.
                if (!fixedRepetition && !possessive
                        && ++backtrackingQuantifierCount > 1) {
                    // Only one backtracking quantifier is allowed per pattern. "a+b*" and
                    // "a{1,3}b?" are rejected, while "a{3}b+" and "a++b+" pass, because fixed {n}
                    // and possessive quantifiers are not counted. A lazy quantifier still counts.
                    throw new IllegalArgumentException("multiple backtracking quantifiers are not permitted");
                }
                // Every open group, not only the innermost, is marked as containing a quantifier.
                // "((a+)b)+" is therefore rejected when the outer group closes.
                groups.forEach(group -> group.hasQuantifier = true);
                current.pendingAtom = false;
            } else if (c != '^' && c != '$') {
                // Every literal and dot is one atom; anchors are not.
                current.startAtom();
                closedComplexGroup = false;
            } else {
                closedComplexGroup = false;
            }
        }
    }

    private static int specialGroupPrefixEnd(String regex, int opening) {
        if (opening + 1 >= regex.length() || regex.charAt(opening + 1) != '?') {
            return opening;
        }
        int marker = opening + 2;
        // "(?" at the very end of the pattern is passed back unchanged, and Pattern.compile later
        // rejects it.
        if (marker >= regex.length()) return opening;
        char group = regex.charAt(marker);
        if (group == ':' || group == '>' || group == '=' || group == '!') {
            return marker;
        }
        // Only the "(?<=" and "(?<!" lookbehinds are accepted. A named group "(?<name>...)" falls
        // through and is rejected below.
        if (group == '<' && marker + 1 < regex.length()
                && (regex.charAt(marker + 1) == '=' || regex.charAt(marker + 1) == '!')) {
            return marker + 1;
        }
        int flag = marker;
        // Accepts a scoped flag group such as "(?i:...)". Flag letters without the colon are
        // handled by inlineFlagGroupEnd before this point.
        while (flag < regex.length() && "idmsuxU-".indexOf(regex.charAt(flag)) >= 0) {
            if (regex.charAt(flag) == 'x') {
                throw new IllegalArgumentException("comments-mode regexes are not permitted");
            }
            flag++;
        }
        if (flag < regex.length() && regex.charAt(flag) == ':') return flag;
        throw new IllegalArgumentException("unsupported special regex group");
    }

    private static int inlineFlagGroupEnd(String regex, int opening) {
        // At least "(?i)" must fit, which is four characters from the opening parenthesis.
        if (opening + 3 >= regex.length() || regex.charAt(opening + 1) != '?') return opening;
        int flag = opening + 2;
        boolean seenFlag = false;
        while (flag < regex.length() && "idmsuxU-".indexOf(regex.charAt(flag)) >= 0) {
            if (regex.charAt(flag) == 'x') {
                throw new IllegalArgumentException("comments-mode regexes are not permitted");
            }
            seenFlag = true;
            flag++;
        }
        // "(?)" with no flag letters is not treated as a flag group and falls through to
        // specialGroupPrefixEnd, which rejects it.
        return seenFlag && flag < regex.length() && regex.charAt(flag) == ')' ? flag : opening;
    }

    private static boolean isZeroWidthGroup(String regex, int opening) {
        int marker = opening + 2;
        return marker < regex.length()
                && (regex.charAt(marker) == '=' || regex.charAt(marker) == '!'
                || regex.startsWith("?<=", opening + 1)
                || regex.startsWith("?<!", opening + 1));
    }

    private static int quantifierEnd(String regex, int start) {
        // The first } after the brace ends the quantifier. Its content is not otherwise parsed
        // here, and Pattern.compile rejects malformed bounds.
        int end = regex.indexOf('}', start + 1);
        if (end < 0) throw new IllegalArgumentException("unterminated bounded quantifier");
        return end;
    }

    private static boolean isFixedRepetition(String regex, int openBrace, int closeBrace) {
        // "{3}" is fixed, "{2,5}" and "{3,}" are not, and "{}" is never fixed.
        if (closeBrace <= openBrace + 1) return false;
        for (int i = openBrace + 1; i < closeBrace; i++) {
            if (!Character.isDigit(regex.charAt(i))) return false;
        }
        return true;
    }

    private static int leadingFlagGroupEnd(String regex) {
        if (!regex.startsWith("(?")) return 0;
        // "(?)" gives close == 2 and is not skipped. Only the first ")" in the pattern is
        // considered.
        int close = regex.indexOf(')');
        if (close < 3) return 0;
        for (int i = 2; i < close; i++) {
            char flag = regex.charAt(i);
            // Any non-flag character means this is not a pure flag group, so scanning starts at 0
            // instead.
            if ("idmsuxU-".indexOf(flag) < 0) return 0;
            if (flag == 'x') {
                throw new IllegalArgumentException("comments-mode regexes are not permitted");
            }
        }
        return close + 1;
    }


    /**
     * Per-group scan state. pendingAtom means a quantifier may follow, and sawAtom means the group
     * contains at least one atom, so it counts as an atom of its parent once closed.
     */
    private static final class RegexGroupState {
        private boolean hasQuantifier;

        private boolean hasAlternation;

        private boolean nestedAlternation;

        private boolean zeroWidth;

        private boolean pendingAtom;

        private boolean sawAtom;


        private void startAtom() { pendingAtom = true; sawAtom = true; }
        /**
         * This currently behaves exactly like startAtom. It is used for a closed group becoming an
         * atom of its parent.
         */
        private void startOpaqueAtom() { pendingAtom = true; sawAtom = true; }

        /**
         * After "|" no atom is pending, so a quantifier right after the bar is rejected.
         */
        private void startBranch() { pendingAtom = false; }
    }

    /** Convenience: prepend the configured {@code errorMessage} (or empty) to a reason string. */
    private static String errorMessagePrefix(InputGuardrailConfig g) {
        String msg = g.errorMessage();
        // For example, errorMessage "Bad input" turns reason "x" into "Bad input — x". An empty or
        // null message adds nothing.
        return msg == null || msg.isEmpty() ? "" : msg + " — ";
    }

    /** Source-neutral enforcement inputs. */
    private record ResolvedInputGuardrail(InputGuardrailConfig config,
                                          List<Class<?>> validatorTypes,
                                          List<Class<?>> sanitizerTypes) {
        /**
         * Copies make the type lists immutable. A null list or null element throws
         * NullPointerException here.
         */
        private ResolvedInputGuardrail {
            validatorTypes = List.copyOf(validatorTypes);
            sanitizerTypes = List.copyOf(sanitizerTypes);
        }

        private static ResolvedInputGuardrail from(InputGuardrail annotation) {
            return new ResolvedInputGuardrail(
                    InputGuardrailConfig.from(annotation),
                    List.of(annotation.validators()),
                    List.of(annotation.sanitizers()));
        }

        private static ResolvedInputGuardrail from(InputGuardrailConfig config) {
            // A builder-configured rule never declares validators or sanitizers, so only the
            // built-in checks apply to it.
            return new ResolvedInputGuardrail(config, List.of(), List.of());
        }
    }
}
