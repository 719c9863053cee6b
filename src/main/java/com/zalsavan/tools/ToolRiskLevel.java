package com.zalsavan.tools;

/**
 * Tool risk levels for confirmation requirements and security policies.
 */
public enum ToolRiskLevel {
    /**
     * Low-risk tool: Read-only operations, safe to execute without approval.
     * Examples: search_web, read_file, list_directory
     */
    LOW,

    /**
     * Medium-risk tool: Modifies data or external state, but reversible.
     * Examples: create_file, update_record, send_notification
     */
    MEDIUM,

    /**
     * High-risk tool: Significant changes or difficult to reverse, requires confirmation.
     * Examples: delete_file, send_email, execute_code, make_payment
     */
    HIGH,

    /**
     * Critical-risk tool: Irreversible or security-sensitive, requires explicit approval.
     * Examples: purchase_stock, transfer_funds, deploy_to_production
     */
    CRITICAL
}
