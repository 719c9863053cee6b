package com.zalsavan.security;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.enums.ActionType;
import com.zalsavan.identity.AgentPrincipal;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access decision point for actions and tools.
 *
 * <p>{@link #check} tests the dispatch against the agent's {@link AuthorityScope} (expiry, action
 * type, target system) and the callable's {@link AccessDeclaration}; a denial is a
 * {@link SecurityException} of type {@link SecurityException.ViolationType#UNAUTHORIZED}. The
 * decision does not depend on argument values, so a preflight with empty parameters gives the
 * same answer as the real call.
 *
 * <p>Undeclared access without a principal or scope is not denied here: the executor reports that
 * wiring gap itself. Declared access fails closed.
 */
public final class AccessGate {

    private static final Logger logger = LoggerFactory.getLogger(AccessGate.class);

    /**
     * Volatile so that configure on one thread is seen by threads that call check.
     */
    private volatile AccessSubject subject;
    private volatile Function<Object, String> targetSystemResolver;

    /**
     * Binds every decision of this gate to one trusted agent subject.
     *
     * @param agent        trusted agent instance/version identity
     * @param targetSystem resolver from an action target to its target-system id; may be null
     */
    public void configure(AccessSubject agent, Function<Object, String> targetSystem) {
        this.subject = Objects.requireNonNull(agent, "agent");
        this.targetSystemResolver = targetSystem;
    }

    /**
     * Decides one action-callable binding.
     *
     * @return the decision bound to this transaction
     * @throws SecurityException (UNAUTHORIZED) when access is denied
     */
    public AccessRequest check(String actionName, ActionType type, Object target, Method method,
                               ExecutionRule rule, AgentPrincipal principal, AuthorityScope scope) {
        Objects.requireNonNull(actionName, "actionName");
        Objects.requireNonNull(type, "type");
        // A rule's action type overrides the given type, both for the scope check and in the
        // returned request.
        ActionType effectiveType = rule != null && rule.actionType() != null ? rule.actionType() : type;
        String targetSystem = resolveTargetSystem(target, rule);

        // Only declared access fails here without a principal or scope. Undeclared access
        // continues with null identity fields.
        if ((principal == null || scope == null)
                && AccessDeclaration.resolve(target, method, rule).declared()) {
            throw deny(actionName, "declared access requires a dispatch principal and an authority scope");
        }
        // Without a scope none of these checks run. With one they run in this order, and the first
        // failure is reported.
        if (scope != null) {
            if (scope.isExpired(Instant.now())) {
                throw deny(actionName, "authority scope expired at " + scope.expiresAt());
            }
            if (!scope.permits(effectiveType)) {
                throw deny(actionName, "action type " + effectiveType + " is outside the authority scope");
            }
            // An unresolved target system skips the target check.
            if (targetSystem != null && !scope.permitsTarget(targetSystem)) {
                throw deny(actionName, "target system '" + targetSystem + "' is outside the authority scope");
            }
        }
        // The subject is null when configure has never been called.
        return new AccessRequest(actionName, effectiveType, target, method, rule,
                principal == null ? null : principal.id(),
                principal == null ? null : principal.version(),
                scope, subject, targetSystem);
    }

    /**
     * Runs {@code body} under an issued decision. The scope expiry is checked again, because
     * retries and queued work can start well after the decision was taken. Checked exceptions of
     * the body propagate unchanged.
     */
    public static <T> T call(AccessRequest request, Callable<T> body) throws Exception {
        if (request == null) {
            throw new SecurityException(SecurityException.ViolationType.UNAUTHORIZED,
                    "No access decision is bound to this call");
        }
        // Only expiry is re-checked here. Type and target are fixed in the request.
        if (request.scope() != null && request.scope().isExpired(Instant.now())) {
            throw deny(request.actionName(), "authority scope expired before the call ran");
        }
        return body.call();
    }

    /**
     * Fails when {@code current} differs from the {@code authorized} transaction in name, type,
     * target identity, method, rule, principal, scope, subject or target system.
     */
    public static void requireSameBinding(AccessRequest authorized, AccessRequest current) {
        if (authorized == null || !authorized.sameBinding(current)) {
            throw deny(authorized == null ? "?" : authorized.actionName(),
                    "the call no longer matches its authorized binding");
        }
    }

    private String resolveTargetSystem(Object target, ExecutionRule rule) {
        if (rule != null && rule.targetSystem() != null) {
            return rule.targetSystem();
        }
        Function<Object, String> resolver = targetSystemResolver;
        // Read once into a local, so a concurrent configure cannot change it between the null
        // check and the call.
        return resolver == null || target == null ? null : resolver.apply(target);
    }

    /**
     * Returns rather than throws, so callers write "throw deny(...)" and the compiler sees the
     * path end.
     */
    private static SecurityException deny(String actionName, String reason) {
        logger.debug("Access denied for '{}': {}", actionName, reason);
        return new SecurityException(SecurityException.ViolationType.UNAUTHORIZED,
                "Access denied for '" + actionName + "': " + reason);
    }
}
