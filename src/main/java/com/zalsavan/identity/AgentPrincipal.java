package com.zalsavan.identity;

import java.util.Optional;

/**
 * Runtime identity for a single agent instance.
 */
public interface AgentPrincipal {

    /** Stable identifier for this principal. */
    String id();

    /** Version portion of the {@link #id()}, an opaque short tag. */
    String version();

    /** Optional external trust attestation. Empty for unattested agents. */
    Optional<Attestation> attestation();

    /** Fingerprint of the runtime artifact. */
    String runtimeFingerprint();
}
