package com.zalsavan.security;

import com.zalsavan.enums.ActionType;

/**
 * Programmatic execution policy for a tool that has no reflected method to carry an annotation,
 * such as a {@link com.zalsavan.tools.method.DynamicToolMethod}.
 *
 * <p>A tool with a rule counts as declared access (see {@link AccessDeclaration#declared()}), so
 * {@link AccessGate#check} requires a dispatch principal and an authority scope for it.
 *
 * @param actionType   the kind of action the tool really performs, checked against
 *                     {@link com.zalsavan.accountability.AuthorityScope#permits} in place of the
 *                     dispatch type; null keeps the dispatch type
 * @param targetSystem identifier of the system the tool acts on, checked against
 *                     {@link com.zalsavan.accountability.AuthorityScope#permitsTarget}; null falls
 *                     back to the gate's configured target-system resolver
 */
public record ExecutionRule(ActionType actionType, String targetSystem) {
}
