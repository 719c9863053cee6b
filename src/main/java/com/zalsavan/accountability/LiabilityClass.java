package com.zalsavan.accountability;

/**
 * Liability classification assigned to an {@link Action}.
 *
 * <p>Higher classes imply a higher duty of care on the caller to have
 * verified the scope before invocation. The accountability layer does
 * not enforce additional controls beyond scope checks at any level —
 * {@link #REGULATORY} in particular is a classification for downstream
 * review, not a permitted-to-skip category.
 *
 * <p>Ordered lowest-to-highest by declaration order; callers can rely
 * on {@link #compareTo(Enum)} for "strictly above LOW" checks via
 * {@code liability.ordinal() > LiabilityClass.LOW.ordinal()}.
 */
public enum LiabilityClass {

    /** No material liability exposure. */
    NONE,

    /** Routine read-only or low-consequence actions. */
    LOW,

    /** Actions with finite cost or moderate external effect. */
    MEDIUM,

    /** Actions with high external effect or material cost. */
    HIGH,

    /** Actions subject to regulatory review or fiduciary duty. */
    REGULATORY
}
