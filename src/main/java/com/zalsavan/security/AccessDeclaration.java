package com.zalsavan.security;

import com.zalsavan.annotations.Security;

import java.lang.reflect.Method;

/**
 * The access policy an action callable declares: {@code @Security} on the method, its declaring
 * class or the target type, or a programmatic {@link ExecutionRule}.
 *
 * <p>Declared access makes {@link AccessGate#check} fail closed when no principal or authority
 * scope is wired, and tells {@link SecurityEnforcerHandle#requireHonored} that protections must be
 * enforced.
 */
public final class AccessDeclaration {

    /**
     * A single shared instance for every undeclared resolution; it holds no state that changes.
     */
    private static final AccessDeclaration UNDECLARED = new AccessDeclaration(null, false);

    private final Security security;
    private final boolean declared;

    private AccessDeclaration(Security security, boolean declared) {
        this.security = security;
        this.declared = declared;
    }

    /**
     * Resolves the declaration for an action bound to {@code target}.
     *
     * @param target action owner; may be null
     * @param method action method; null for programmatic actions, which then only see the
     *               class-level declaration
     * @param rule   programmatic execution rule; may be null
     */
    public static AccessDeclaration resolve(Object target, Method method, ExecutionRule rule) {
        // Uses the runtime class, so @Security on a subclass of the target is found.
        return forType(target == null ? null : target.getClass(), method, rule);
    }

    /**
     * Resolves the declaration for an action of {@code type} without an instance at hand.
     * Method-level {@code @Security} wins over the declaring class, which wins over {@code type}.
     */
    public static AccessDeclaration forType(Class<?> type, Method method, ExecutionRule rule) {
        Security security = method == null ? null : method.getAnnotation(Security.class);
        // Method first, then its declaring class, which may be a superclass of the type when the
        // method is inherited, then the type itself.
        if (security == null && method != null) {
            security = method.getDeclaringClass().getAnnotation(Security.class);
        }
        if (security == null && type != null) {
            security = type.getAnnotation(Security.class);
        }
        // A rule alone counts as declared, with no annotation.
        if (security == null && rule == null) {
            return UNDECLARED;
        }
        return new AccessDeclaration(security, true);
    }

    /** True when {@code @Security} or an execution rule applies. */
    public boolean declared() {
        return declared;
    }

    /** The effective {@code @Security} annotation, or null when none applies. */
    Security security() {
        return security;
    }
}
