package com.zalsavan.agents.groups;

/**
 * Lifecycle state machine for AgentGroup.
 */
public enum GroupLifecycle {

    /** Group is being formed (members being added) */
    FORMING("Group is being formed"),

    /** Group is formed and ready */
    FORMED("Group is formed and ready"),

    /** Group is actively processing tasks */
    ACTIVE("Group is active"),

    /** Group is stopping (no new tasks) */
    STOPPING("Group is stopping"),

    /** Group has stopped but not dissolved */
    STOPPED("Group is stopped"),

    /** Group is being dissolved */
    DISSOLVING("Group is dissolving"),

    /** Group is fully dissolved */
    DISSOLVED("Group is dissolved");

    private final String description;

    GroupLifecycle(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Check if group can accept new members in this state.
     */
    public boolean canAcceptMembers() {
        // FORMING, FORMED and ACTIVE admit members; STOPPING, STOPPED and the dissolve states
        // reject them.
        return this == FORMING || this == FORMED || this == ACTIVE;
    }

    /**
     * Check if group can accept new tasks in this state.
     */
    public boolean canAcceptWork() {
        // Only ACTIVE takes work, so a STOPPED group must go back to ACTIVE before it accepts
        // tasks again.
        return this == ACTIVE;
    }

    /**
     * Check if group is in a terminal state.
     */
    public boolean isTerminal() {
        // STOPPED is not terminal: it may resume to ACTIVE or move on to DISSOLVING.
        return this == DISSOLVED;
    }

    /**
     * Check if transition to target state is valid.
     */
    public boolean canTransitionTo(GroupLifecycle target) {
        // Every non-terminal state may jump straight to DISSOLVING; otherwise the order is fixed.
        // No state accepts itself, so a repeated transition to the current state is rejected.
        return switch (this) {
            case FORMING -> target == FORMED || target == DISSOLVING;
            case FORMED -> target == ACTIVE || target == DISSOLVING;
            case ACTIVE -> target == STOPPING || target == DISSOLVING;
            case STOPPING -> target == STOPPED || target == DISSOLVING;
            case STOPPED -> target == ACTIVE || target == DISSOLVING;
            case DISSOLVING -> target == DISSOLVED;
            // DISSOLVED allows no outgoing transition.
            case DISSOLVED -> false;
        };
    }
}
