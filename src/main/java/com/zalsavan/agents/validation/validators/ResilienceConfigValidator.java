/*
 * Reflects over each role's class and its declared methods, reads any Resilience annotation found,
 * and checks its numeric settings, reporting each problem as an AGENT-V009 issue. validate walks
 * the roles in order, checking the class-level annotation first and then each annotated declared
 * method. checkResilience runs every rule independently, so one annotation can yield several
 * issues. Negative values, an out-of-range failure rate, a shrinking multiplier and a non-positive
 * window are errors; a breaker that never trips, a rate limit that rejects everything and a
 * configured-but-disabled retry are warnings.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;
import com.zalsavan.annotations.Resilience;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates {@link Resilience} annotations declared on role classes
 * and on individual methods. Catches authoring mistakes such as:
 *
 * <ul>
 *   <li>Negative {@code timeout} / {@code maxConcurrent} / retry attempt
 *       counts / backoff values.</li>
 *   <li>{@code @CircuitBreaker.failureThreshold <= 0} — the breaker would
 *       never trip, defeating its own purpose.</li>
 *   <li>{@code @CircuitBreaker.failureRateThreshold} outside 0–100.</li>
 *   <li>{@code @RateLimit.maxRequests <= 0} or
 *       {@code @RateLimit.windowMs <= 0}.</li>
 *   <li>{@code @Retry.multiplier < 1.0} — backoff would shrink across
 *       retries instead of growing.</li>
 *   <li>A non-default {@code @Retry} with {@code maxAttempts == 0}.</li>
 * </ul>
 *
 * <p>All findings use code {@code AGENT-V009}, as errors or warnings
 * depending on the check; each carries a narrower subcode under the
 * {@code "subcode"} issue-context key.
 */
public final class ResilienceConfigValidator implements Validator {

    @Override
    public String id() {
        return "resilience-config";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        // No roles means there is nothing to reflect on.
        if (ctx.roles().isEmpty()) {
            return List.of();
        }
        List<ValidationIssue> issues = new ArrayList<>();
        for (Role role : ctx.roles()) {
            Class<?> roleClass = role.getClass();
            Resilience typeAnnotation = safeAnnotation(roleClass);
            if (typeAnnotation != null) {
                checkResilience(typeAnnotation, roleClass.getName(), null, issues);
            }
            // getDeclaredMethods lists only the class's own methods, including private ones, so
            // annotations on inherited methods are not checked here.
            for (Method method : safeDeclaredMethods(roleClass)) {
                Resilience methodAnnotation = method.getAnnotation(Resilience.class);
                if (methodAnnotation != null) {
                    // Method-level findings pass the method name, which gives an action location
                    // and a "Class#method" site instead of role-level ones.
                    checkResilience(methodAnnotation, roleClass.getName(), method.getName(), issues);
                }
            }
        }
        return issues;
    }

    private static void checkResilience(Resilience r,
                                        String roleClass,
                                        String methodName,
                                        List<ValidationIssue> out) {
        // Example: role class com.a.MyRole with method fetch gives Location.action("com.a.MyRole",
        // "fetch") and site "com.a.MyRole#fetch"; with no method, the site is just "com.a.MyRole".
        Location loc = methodName != null
                ? Location.action(roleClass, methodName)
                : Location.role(roleClass);
        String site = methodName != null
                ? roleClass + "#" + methodName
                : roleClass;

        // Numeric bounds — catch obvious typos.
        if (r.timeout() < 0) {
            // None of the checks returns early, so an annotation with both a negative timeout and
            // a negative maxConcurrent produces two separate errors.
            out.add(error("negative-timeout",
                    "Negative timeout (" + r.timeout() + " ms) on " + site
                            + " is invalid; resilience executor will reject it at runtime.",
                    "Set timeout >= 0 (0 means \"use default\").",
                    loc, Map.of("site", site, "field", "timeout", "value", r.timeout())));
        }
        if (r.maxConcurrent() < 0) {
            out.add(error("negative-max-concurrent",
                    "Negative maxConcurrent (" + r.maxConcurrent() + ") on " + site
                            + " is invalid; bulkhead capacity must be >= 0.",
                    "Set maxConcurrent >= 0 (or remove bulkhead=true).",
                    loc, Map.of("site", site, "field", "maxConcurrent",
                            "value", r.maxConcurrent())));
        }

        // Retry bounds are checked whether or not retries are active, so a negative backoff is
        // reported even when maxAttempts is 0.
        Resilience.Retry retry = r.retry();
        if (retry.maxAttempts() < 0) {
            out.add(error("negative-retry-max-attempts",
                    "Negative @Retry.maxAttempts (" + retry.maxAttempts()
                            + ") on " + site + " is invalid.",
                    "Set retry.maxAttempts >= 0 (0 disables retry).",
                    loc, Map.of("site", site, "field", "retry.maxAttempts",
                            "value", retry.maxAttempts())));
        }
        if (retry.backoffMs() < 0) {
            out.add(error("negative-retry-backoff",
                    "Negative @Retry.backoffMs (" + retry.backoffMs() + " ms) "
                            + "on " + site + " is invalid.",
                    "Set retry.backoffMs >= 0.",
                    loc, Map.of("site", site, "field", "retry.backoffMs",
                            "value", retry.backoffMs())));
        }
        if (retry.maxBackoffMs() < 0) {
            out.add(error("negative-retry-max-backoff",
                    "Negative @Retry.maxBackoffMs (" + retry.maxBackoffMs() + " ms) "
                            + "on " + site + " is invalid.",
                    "Set retry.maxBackoffMs >= 0.",
                    loc, Map.of("site", site, "field", "retry.maxBackoffMs",
                            "value", retry.maxBackoffMs())));
        }
        // Exactly 1.0 passes, while any value below it, such as 0.5, is reported as an error.
        if (retry.multiplier() < 1.0d) {
            out.add(error("retry-multiplier-shrinks",
                    "@Retry.multiplier (" + retry.multiplier() + ") on " + site
                            + " is < 1.0; backoff would shrink across retries instead of grow.",
                    "Set retry.multiplier >= 1.0 (1.0 = constant backoff, > 1.0 = exponential).",
                    loc, Map.of("site", site, "field", "retry.multiplier",
                            "value", retry.multiplier())));
        }

        Resilience.CircuitBreaker breaker = r.circuitBreaker();
        // Breaker settings are judged only when the breaker is enabled, so a disabled breaker may
        // hold any values.
        if (breaker.enabled()) {
            if (breaker.failureThreshold() <= 0) {
                // Reported as a warning, unlike the rate-range check below, which is an error.
                out.add(warning("breaker-never-trips",
                        "@CircuitBreaker on " + site + " is enabled but failureThreshold ("
                                + breaker.failureThreshold() + ") is non-positive — the "
                                + "breaker will never open, defeating its own purpose.",
                        "Set circuitBreaker.failureThreshold > 0 — or disable the breaker.",
                        loc, Map.of("site", site, "field",
                                "circuitBreaker.failureThreshold",
                                "value", breaker.failureThreshold())));
            }
            int rate = breaker.failureRateThreshold();
            // Both ends are inclusive: 0 and 100 pass, while -1 and 101 are errors.
            if (rate < 0 || rate > 100) {
                out.add(error("breaker-invalid-rate",
                        "@CircuitBreaker.failureRateThreshold (" + rate + ") on " + site
                                + " is outside the 0–100 range; it's a percentage.",
                        "Set circuitBreaker.failureRateThreshold between 0 and 100 inclusive.",
                        loc, Map.of("site", site, "field",
                                "circuitBreaker.failureRateThreshold", "value", rate)));
            }
        }

        Resilience.RateLimit limit = r.rateLimit();
        // As with the breaker, rate-limit values are checked only while the limiter is enabled.
        if (limit.enabled()) {
            if (limit.maxRequests() <= 0) {
                out.add(warning("rate-limit-blocks-everything",
                        "@RateLimit on " + site + " is enabled but maxRequests ("
                                + limit.maxRequests() + ") is non-positive — every call will be rejected.",
                        "Set rateLimit.maxRequests > 0 — or disable the rate limiter.",
                        loc, Map.of("site", site, "field", "rateLimit.maxRequests",
                                "value", limit.maxRequests())));
            }
            if (limit.windowMs() <= 0) {
                out.add(error("rate-limit-zero-window",
                        "@RateLimit on " + site + " has windowMs (" + limit.windowMs()
                                + ") <= 0; the time window must be positive.",
                        "Set rateLimit.windowMs > 0.",
                        loc, Map.of("site", site, "field", "rateLimit.windowMs",
                                "value", limit.windowMs())));
            }
        }
        // A Retry with non-default fields but maxAttempts == 0 has no effect;
        // flag it so the author either enables retries or removes the configuration.
        if (retry.maxAttempts() == 0 && hasNonDefaultRetryFields(retry)) {
            // Example: maxAttempts 0 with backoffMs 500 triggers this warning, while maxAttempts 0
            // with every other field at the values hasNonDefaultRetryFields treats as defaults
            // produces nothing. The context value is the literal 0 because this branch runs only
            // when maxAttempts is 0.
            out.add(warning("retry-configured-but-disabled",
                    "@Retry on " + site + " has non-default fields (backoffMs, multiplier, etc.) "
                            + "but maxAttempts is 0; the configuration has no effect at runtime — "
                            + "every call goes through with zero retries.",
                    "Set retry.maxAttempts > 0 to enable retries — or remove the unused "
                            + "Retry configuration to make the intent explicit.",
                    loc, Map.of("site", site, "field", "retry.maxAttempts", "value", 0)));
        }
    }

    /**
     * Returns true if the {@link Resilience.Retry} configuration
     * declares any field that differs from its default.
     */
    private static boolean hasNonDefaultRetryFields(Resilience.Retry r) {
        // Treats backoffMs 1000, multiplier 2.0, maxBackoffMs 30000, jitter on and empty
        // retryOn/noRetryOn as the defaults, and any departure counts as configured. If Retry's
        // declared defaults change, these literals need to follow, or annotations left at their
        // defaults would be flagged.
        return r.backoffMs() != 1000
                || Double.compare(r.multiplier(), 2.0) != 0
                || r.maxBackoffMs() != 30_000
                || !r.jitter()
                || r.retryOn().length > 0
                || r.noRetryOn().length > 0;
    }

    private static Resilience safeAnnotation(Class<?> cls) {
        try {
            // Reflection failures yield null, so a class whose annotation cannot be read is
            // skipped rather than aborting the whole pass.
            return cls.getAnnotation(Resilience.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Method[] safeDeclaredMethods(Class<?> cls) {
        try {
            return cls.getDeclaredMethods();
        } catch (RuntimeException e) {
            // An empty array means a class whose methods cannot be listed is checked only at the
            // type level.
            return new Method[0];
        }
    }

    private static ValidationIssue error(String subcode,
                                         String message,
                                         String fix,
                                         Location loc,
                                         Map<String, Object> ctx) {
        // error and warning differ only in severity; both set the code to AGENT-V009 and attach
        // the subcode to the context.
        return ValidationIssue.error("AGENT-V009", message)
                .location(loc)
                .fix(fix)
                .context(withSubcode(ctx, subcode))
                .build();
    }

    private static ValidationIssue warning(String subcode,
                                           String message,
                                           String fix,
                                           Location loc,
                                           Map<String, Object> ctx) {
        return ValidationIssue.warning("AGENT-V009", message)
                .location(loc)
                .fix(fix)
                .context(withSubcode(ctx, subcode))
                .build();
    }

    private static Map<String, Object> withSubcode(Map<String, Object> ctx, String subcode) {
        // The subcode goes in first, so it is the first key when the context is iterated, and the
        // caller's entries follow. A fresh LinkedHashMap is needed because the Map.of maps passed
        // in are immutable and have no defined iteration order.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("subcode", subcode);
        out.putAll(ctx);
        return out;
    }
}
