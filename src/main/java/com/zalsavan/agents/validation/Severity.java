package com.zalsavan.agents.validation;

/**
 * Severity of a single {@link ValidationIssue}. Only ERROR makes
 * {@link ValidationReport#throwIfErrors()} raise; WARNING and INFO are
 * informational.
 */
public enum Severity {
    /**
     * Only this constant counts toward hasErrors() and makes throwIfErrors() raise.
     */
    ERROR,
    WARNING,
    INFO
}
