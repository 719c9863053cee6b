package com.zalsavan.security;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.enums.ActionType;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * An access decision issued by {@link AccessGate#check}: the authorized transaction binding that
 * {@link AccessGate#call} runs under and {@link AccessGate#requireSameBinding} compares.
 *
 * @param actionName       checked action or tool name
 * @param type             effective action type checked against the scope
 * @param target           action owner; compared by identity
 * @param method           action method, or null for programmatic callables
 * @param rule             programmatic execution rule, or null
 * @param principalId      dispatch principal id, or null when none was wired
 * @param principalVersion dispatch principal version, or null
 * @param scope            authority scope the decision was taken under, or null
 * @param subject          agent subject the gate was configured with, or null
 * @param targetSystem     resolved target-system id, or null
 */
public record AccessRequest(String actionName, ActionType type, Object target, Method method,
                            ExecutionRule rule, String principalId, String principalVersion,
                            AuthorityScope scope, AccessSubject subject, String targetSystem) {

    /** True when {@code other} authorizes exactly the same transaction. */
    boolean sameBinding(AccessRequest other) {
        // Target is compared by identity, so two equal but distinct owner objects never share a
        // binding. actionName is dereferenced directly and must be non-null on this side. Every
        // other field may be null on both sides. A null other never matches.
        return other != null
                && target == other.target
                && actionName.equals(other.actionName)
                && type == other.type
                && Objects.equals(method, other.method)
                && Objects.equals(rule, other.rule)
                && Objects.equals(principalId, other.principalId)
                && Objects.equals(principalVersion, other.principalVersion)
                && Objects.equals(scope, other.scope)
                && Objects.equals(subject, other.subject)
                && Objects.equals(targetSystem, other.targetSystem);
    }
}
