package com.zalsavan.agents.validation;

/**
 * Marker for validators that perform reachability checks.
 */
public interface ReachabilityValidator extends Validator {
}
