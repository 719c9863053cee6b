package com.zalsavan.communication;

/**
 * Contract Net Protocol message types for task negotiation between agents.
 */
public enum CNPMessageType implements MessageTypeMarker {
    /** Call for Proposal - announces a task and invites proposals. */
    CFP,

    /** Proposal - sent in response to a CFP. */
    PROPOSAL,

    /** Refusal to submit a proposal for a CFP. */
    REFUSE,

    /** Acceptance of a proposal. */
    ACCEPT,

    /** Rejection of a proposal. */
    REJECT,

    /** Counter offer in reply to a proposal. */
    COUNTER_OFFER,

    /** Award of the task to a participant. */
    AWARD,

    /** Confirmation of an award or agreement. */
    CONFIRM,

    /** Cancellation of a task or agreement. */
    CANCEL,

    /** Result of an accepted task. */
    RESULT,

    /** Task execution failure. */
    FAILURE
}
