package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a role coordinates with other agents; exported with the role.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Coordination {

    /**
     * Place among cooperating agents; PEER unless set. The workers member lists the delegates of a
     * MANAGER.
     */
    Role role() default Role.PEER;

    /** Names of the roles a manager delegates to. */
    String[] workers() default {};

    /** Capabilities the role offers to others. */
    String[] capabilities() default {};

    /** The role's place among cooperating agents. */
    enum Role {
        PEER, MANAGER, WORKER
    }
}
