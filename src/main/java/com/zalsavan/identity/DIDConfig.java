package com.zalsavan.identity;

import com.zalsavan.annotations.DIDSpec;

/**
 * Runtime config record mirrored from {@link DIDSpec}.
 *
 * @param method           method segment (the wba/web distinguisher)
 * @param domain           domain segment (may be empty — caller substitutes)
 * @param agentId          agent id segment (may be empty — caller substitutes)
 * @param publicKey        inline public key OR empty
 * @param keyType          key type name, "ED25519" by default
 * @param generateDocument whether to emit a DID document
 * @param serviceEndpoint  service endpoint URL (may be empty)
 */
public record DIDConfig(
        String method,
        String domain,
        String agentId,
        String publicKey,
        String keyType,
        boolean generateDocument,
        String serviceEndpoint) {

    public DIDConfig {
        // Null strings become empty so toDid and callers can test isEmpty() without null checks.
        method = (method == null) ? "" : method;
        domain = (domain == null) ? "" : domain;
        agentId = (agentId == null) ? "" : agentId;
        publicKey = (publicKey == null) ? "" : publicKey;
        // An empty key type also falls back to ED25519, unlike the other fields which keep empty
        // as empty.
        keyType = (keyType == null || keyType.isEmpty()) ? "ED25519" : keyType;
        serviceEndpoint = (serviceEndpoint == null) ? "" : serviceEndpoint;
    }

    /** Build a config from a {@link DIDSpec} annotation instance. */
    public static DIDConfig from(DIDSpec annotation) {
        return new DIDConfig(
                annotation.method(),
                annotation.domain(),
                annotation.agentId(),
                annotation.publicKey(),
                annotation.keyType().name(),
                annotation.generateDocument(),
                annotation.serviceEndpoint());
    }

    /** Minimal config with default key type and no service endpoint. */
    public static DIDConfig of(String method, String domain, String agentId) {
        // generateDocument is true for this shortcut.
        return new DIDConfig(method, domain, agentId, "", "ED25519", true, "");
    }

    /**
     * Build the DID URI {@code did:<method>:<domain>:<agentId>}.
     * Falls back to defaults when fields are empty so a blank annotation
     * still produces a callable URI.
     */
    public String toDid(String fallbackAgentId) {
        // Empty segments fall back, e.g. all-empty with fallback "a1" gives "did:wba:local:a1".
        String m = method.isEmpty() ? "wba" : method;
        String d = domain.isEmpty() ? "local" : domain;
        // fallbackAgentId is used unchecked, so null yields "...:null".
        String id = agentId.isEmpty() ? fallbackAgentId : agentId;
        return "did:" + m + ":" + d + ":" + id;
    }
}
