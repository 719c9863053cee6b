package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a role a vector memory from the named provider.
 *
 * @see com.zalsavan.memory.vector.VectorStoreProvider
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VectorMemory {

    /** Provider name, matched case-insensitively against the installed providers. */
    String provider();
}
