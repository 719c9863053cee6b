package com.zalsavan.annotations;

import com.zalsavan.enums.agent.Formality;
import com.zalsavan.enums.agent.Tone;
import com.zalsavan.enums.agent.Verbosity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Communication constraints of a role, added to its prompt and checked on its responses.
 *
 * @see com.zalsavan.communication.CommunicationEnforcer
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Communication {

    /** Allowed response languages (e.g. "en"); the first is the primary one. Empty means any. */
    String[] languages() default {};

    /** Maximum response length in characters; 0 or less means no limit. */
    int maxResponseLength() default 0;

    /**
     * Format responses must have; plain TEXT unless set.
     */
    ResponseFormat responseFormat() default ResponseFormat.TEXT;

    /** Whether responses must cite their sources. */
    boolean includeSources() default false;

    /**
     * Voice of the responses; the default is professional, neutral, moderate and without persona.
     */
    Style style() default @Style;

    /** The format responses must have. */
    enum ResponseFormat {
        /**
         * Annotations name these constants, so renaming one breaks every declaration that uses it.
         */
        TEXT, JSON, MARKDOWN, HTML, XML
    }

    /** The voice of the responses. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Style {

        Tone tone() default Tone.PROFESSIONAL;

        Formality formality() default Formality.NEUTRAL;

        Verbosity verbosity() default Verbosity.MODERATE;

        /** A persona to adopt; empty means none. */
        String persona() default "";
    }
}
