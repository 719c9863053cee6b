/*
 * Syntax-checks the precondition, postcondition and invariant strings of each action's
 * method-level @Contract, and reports each clause that fails as an AGENT-V013 warning. It walks
 * each role's action metadata. It skips roles whose getActions throws or returns null, and actions
 * that have no method or no @Contract. It then passes each clause array to checkClauses in a fixed
 * order. One ContractEvaluator is created per validator instance and reused for every expression.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.actions.contracts.ContractEvaluator;
import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;
import com.zalsavan.annotations.Contract;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * AGENT-V013 — syntax check on every {@code @Contract} expression.
 *
 * <p>This validator checks each precondition, postcondition and invariant
 * expression via
 * {@link com.zalsavan.actions.contracts.ContractEvaluator#checkSyntax(String)}
 * and emits a {@code WARNING} per malformed clause. It can be relaxed via
 * {@code .relaxValidation("AGENT-V013")}.
 */
public final class ContractExpressionValidator implements Validator {

    private static final String CODE = "AGENT-V013";

    private final ContractEvaluator evaluator = new ContractEvaluator();

    @Override
    public String id() {
        return "contract-expression";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        List<ValidationIssue> issues = new java.util.ArrayList<>();
        for (Role role : ctx.roles()) {
            List<ActionMetadata> actions;
            try {
                // A throwing getActions skips only that role; the other roles are still checked.
                actions = role.getActions();
            } catch (RuntimeException ignored) {
                continue;
            }
            if (actions == null) continue;
            String roleClass = role.getClass().getName();
            for (ActionMetadata action : actions) {
                Method method = action.getMethod();
                if (method == null) continue;
                // Only the method-level @Contract is consulted.
                Contract contract = method.getAnnotation(Contract.class);
                if (contract == null) continue;
                // The call order fixes the issue order for each action: preconditions first, then
                // postconditions, then invariants.
                checkClauses(contract.preconditions(), "precondition", roleClass, action, issues);
                checkClauses(contract.postconditions(), "postcondition", roleClass, action, issues);
                checkClauses(contract.invariants(), "invariant", roleClass, action, issues);
            }
        }
        return issues;
    }

    private void checkClauses(String[] clauses,
                              String kind,
                              String roleClass,
                              ActionMetadata action,
                              List<ValidationIssue> issues) {
        // A null array, and null or blank expressions, are skipped rather than reported.
        if (clauses == null) return;
        for (String expr : clauses) {
            if (expr == null || expr.isBlank()) continue;
            try {
                // Any RuntimeException from checkSyntax marks the clause as malformed, and its
                // message is appended to the warning text.
                evaluator.checkSyntax(expr);
            } catch (RuntimeException e) {
                // One warning per bad clause, so an action with two malformed preconditions gets
                // two issues at the same location.
                issues.add(ValidationIssue.warning(CODE,
                        "Invalid @Contract " + kind + " expression on "
                            + roleClass + "." + action.getName() + ": \""
                            + expr + "\" — " + e.getMessage())
                    .location(Location.action(roleClass, action.getName()))
                    .fix("Fix the JEXL syntax, or suppress with"
                        + " .relaxValidation(\"AGENT-V013\") if intentional.")
                    .build());
            }
        }
    }
}
