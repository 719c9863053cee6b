package com.zalsavan.actions;

import com.zalsavan.enums.AuthType;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pre-dispatch checks of an action invocation: the parameters against the declared
 * {@link ParamSpec}s, and the web-service auth configuration. Both run outside the executor's
 * main error mapping, so they throw a final {@link ActionExecutionException}.
 */
final class ActionValidator {

    /** Targets whose text or number conversion {@link TypeConverter} can fail. */
    private static final Set<Class<?>> CHECKED_TARGETS =
            Set.of(Integer.class, Long.class, Double.class, Float.class, Boolean.class);
    /**
     * A letter or underscore, then letters, digits or underscores. "API_TOKEN" passes; a value
     * with a dash, dot or space fails.
     */
    private static final Pattern ENV_VAR_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private ActionValidator() {
    }

    /**
     * Every required parameter must be present and non-null, and every scalar or enum value must
     * convert to its declared type.
     *
     * @throws ActionExecutionException of category PARAMETER
     */
    static void validateParameters(ActionMetadata action, Map<String, Object> parameters) {
        List<ParamSpec> specs = action.getParameters();
        // A single non-simple parameter is rebuilt from the flattened map, so its own name need
        // not be present.
        boolean flattenedPojo = specs.size() == 1 && !TypeConverter.isSimpleType(specs.get(0).getType());
        for (ParamSpec spec : specs) {
            Object value = parameters.get(spec.getName());
            // A key present with a null value counts as missing.
            if (value == null) {
                if (!spec.isOptional() && !flattenedPojo) {
                    throw invalid(action, "required parameter '" + spec.getName() + "' is missing");
                }
            } else if (!convertible(value, spec.getType())) {
                throw invalid(action, "parameter '" + spec.getName() + "' expects "
                        + spec.getSimpleTypeName() + " but got " + value.getClass().getSimpleName());
            }
        }
    }

    /**
     * For WEB_SERVICE actions: the endpoint must be set, and the credentials the auth type needs
     * must be named by environment variables.
     *
     * @throws ActionExecutionException of category VALIDATION
     */
    static void validateAuthConfiguration(ActionMetadata action) {
        if (!action.isWebService()) {
            return;
        }
        List<String> problems = new ArrayList<>();
        if (action.getEndpoint() == null || action.getEndpoint().isBlank()) {
            problems.add("endpoint is not set");
        }
        // A null auth type means NO_AUTH, so only the endpoint is checked.
        AuthType auth = action.getAuth() == null ? AuthType.NO_AUTH : action.getAuth();
        switch (auth) {
            case BEARER, API_KEY -> requireEnvName(problems, auth, "authToken", action.getAuthToken());
            case BASIC -> {
                requireEnvName(problems, auth, "authUsername", action.getAuthUsername());
                requireEnvName(problems, auth, "authPassword", action.getAuthPassword());
            }
            case NO_AUTH -> { }
        }
        // Every problem is reported in one exception, joined by "; ".
        if (!problems.isEmpty()) {
            throw new ActionExecutionException(
                    "Invalid web-service configuration for action '" + action.getName() + "': "
                            + String.join("; ", problems),
                    null, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
        }
    }

    private static boolean convertible(Object value, Class<?> type) {
        // Primitives are boxed, e.g. int to Integer, so an int parameter is checked as an Integer.
        // Reference types pass through unchanged.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        // Only enum and the five boxed targets are checked, and only for String or Number values.
        // Everything else passes here, e.g. a Map for a POJO parameter. "42" converts to Integer;
        // "abc" does not.
        if (!(boxed.isEnum() || CHECKED_TARGETS.contains(boxed))
                || !(value instanceof String || value instanceof Number)) {
            return true;
        }
        // TypeConverter hands back the raw value when it cannot convert it.
        return boxed.isInstance(TypeConverter.convert(value, type));
    }

    private static void requireEnvName(List<String> problems, AuthType auth, String member, String value) {
        // The value itself is never put in the message: it may be a secret pasted by mistake.
        if (value == null || value.isBlank()) {
            problems.add(auth + " auth requires " + member);
        } else if (!ENV_VAR_NAME.matcher(value).matches()) {
            problems.add(member + " must be the name of an environment variable");
        }
    }

    private static ActionExecutionException invalid(ActionMetadata action, String details) {
        return ActionExecutionException.fromParameterError(
                action.getName(), action.getType(), details, null);
    }
}
