package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The agent groups an agent belongs to.
 *
 * @see com.zalsavan.agents.groups.GroupMemberSpec
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GroupMember {

    /** Names of the groups. */
    String[] groups() default {};

    /** Whether the agent joins its groups when it starts. */
    boolean autoJoin() default true;

    /** Whether missing groups are created. */
    boolean autoCreateGroups() default false;

    /** The agent's role within its groups. */
    String role() default "member";

    /**
     * Priority within the groups; 5 unless set.
     */
    int priority() default 5;

    /**
     * Tasks taken on at the same time; 1 unless set, so one at a time.
     */
    int maxConcurrentTasks() default 1;
}
