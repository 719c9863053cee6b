package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Decentralised identifier of an agent, {@code did:<method>:<domain>:<agentId>}. Empty
 * segments fall back to {@code wba}, {@code local} and the agent id.
 *
 * @see com.zalsavan.identity.DIDConfig
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DIDSpec {

    /** DID method; empty means {@code wba}. */
    String method() default "";

    /** Domain segment; empty means {@code local}. */
    String domain() default "";

    /** Agent id segment; empty means the runtime agent id. */
    String agentId() default "";

    /** Inline public key; empty means none. */
    String publicKey() default "";

    /**
     * Type of the agent's key pair; ED25519 unless set.
     */
    KeyType keyType() default KeyType.ED25519;

    /** Whether a DID document is generated. */
    boolean generateDocument() default true;

    /** Service endpoint URL; empty means none. */
    String serviceEndpoint() default "";

    /** Type of the agent's key pair. */
    enum KeyType {
        /**
         * Declarations name these constants, so renaming one breaks every annotation that uses it.
         */
        ED25519, SECP256K1, RSA
    }
}
