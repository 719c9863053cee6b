package com.zalsavan.agents.groups;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when a group policy is violated.
 */
public class GroupPolicyViolationException extends ZalsaVanException {

    private final String groupId;
    private final String violation;

    public GroupPolicyViolationException(String groupId, String violation) {
        // The message joins group ID and violation text; the trailing false goes unchanged to the
        // ZalsaVanException base.
        super("Group policy violation in " + groupId + ": " + violation, false);
        this.groupId = groupId;
        this.violation = violation;
    }

    public GroupPolicyViolationException(String groupId, String violation, Throwable cause) {
        // Same message format as the two-argument form, also keeping the cause.
        super("Group policy violation in " + groupId + ": " + violation, cause, false);
        this.groupId = groupId;
        this.violation = violation;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getViolation() {
        return violation;
    }
}
