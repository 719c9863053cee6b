package com.zalsavan.agents.validation;

import java.util.List;

/**
 * One independent structural check on an Agent definition. The
 * {@link ValidationContext} carries everything a validator could need
 * (LLM client, roles, optional memory store, reachability timeout);
 * the validator evaluates it and returns a list of issues.
 */
public interface Validator {

    /** Stable identifier, e.g. {@code "action-name-collision"}. */
    String id();

    /** Run this validator. */
    List<ValidationIssue> validate(ValidationContext ctx);

}
