package com.zalsavan.annotations;

/**
 * How far the effects of a {@link Tool} reach, as declared by {@link Tool#sideEffect()}.
 * Unlike the category list {@link com.zalsavan.tools.SideEffect}, this is a reliability signal:
 * an EXTERNAL effect cannot be undone, so retrying it needs an {@link IdempotencyHint}.
 */
public enum SideEffect {

    /** Reads only; the tool changes nothing. */
    NONE,

    /** Changes state inside the running process only. */
    INTERNAL,

    /** Changes state in the outside world (a remote system, a file, a payment). */
    EXTERNAL
}
