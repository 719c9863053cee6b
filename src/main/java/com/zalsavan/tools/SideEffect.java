package com.zalsavan.tools;

/**
 * Side-effect categories tools can declare.
 *
 * <p>A machine-readable signal of what a tool touches, so that policy
 * ("this agent can read files but not delete them") can be enforced
 * without relying on the prose description.
 *
 * <p>The list is deliberately coarse. Finer-grained enforcement
 * (directory-scoped FS whitelists, specific URL allowlists) belongs
 * to a policy layer that consults the declared categories plus tool
 * arguments, not to the taxonomy itself.
 */
public enum SideEffect {

    /** Reads from or writes to the local filesystem. */
    FILESYSTEM,

    /** Reads from or writes to a remote network endpoint. */
    NETWORK,

    /** Mutates version-control state (commit, push, reset, etc.). */
    GIT,

    /** Spawns an OS shell or executes an external process. */
    SHELL,

    /** Initiates a payment, transfer, or any monetary transaction. */
    PAYMENT,

    /** Sends a notification, message, or email to a human recipient. */
    MESSAGING,

    /** Mutates a persistent datastore (database, in-memory cache, etc.). */
    DATABASE
}
