package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A rule on a declared {@link Knowledge} source, given on the same level
 * ({@link RoleSpec#knowledgePolicy()} or {@link AgentSpec#knowledgePolicy()}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface KnowledgePolicy {

    /** The name of the declared source this policy governs. */
    String source();

    // Defaults to REQUIRED, so a policy that names a source but sets no presence makes that source
    // mandatory.
    Presence presence() default Presence.REQUIRED;

    /** Whether the source must be present. */
    enum Presence {
        /** The source must load; a missing source is an error. */
        REQUIRED,
        /**
         * A FILE source that takes part only when present at its (possibly configured) path;
         * it needs a compiled path and cannot be DIRECT.
         */
        WHEN_CONFIGURED
    }
}
