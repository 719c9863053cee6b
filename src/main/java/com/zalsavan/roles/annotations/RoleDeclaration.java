package com.zalsavan.roles.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a class as a ZalsaVan Role with identity and configuration.
 *
 * <p>
 * This annotation provides the core metadata for a role.
 * Responsibilities are defined by {@code @Action} methods with
 * {@code @GC.MustNever} and {@code @GC.MustAlways} annotations.
 *
 * <p>
 * Example:
 * 
 * <pre>{@code
 * @RoleDeclaration(
 *         goal = "Ensure customers receive accurate and timely support",
 *         domain = "customer-service"
 * )
 * public class SupportAgent extends Role {
 *
 *     @TnsConfiguration
 *     private LLMConfig llmConfig;
 *
 *     @Action
 *     public Response handleQuery(Query query) {
 *         // Implementation
 *     }
 * }
 * }</pre>
 *
 * @see com.zalsavan.roles.Role
 * @see com.zalsavan.GC
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RoleDeclaration {

    /**
     * The name of this role.
     *
     * @return the name
     */
    String name() default "";

    /**
     * The primary goal of this role. Defines what this role
     * is designed to accomplish.
     *
     * @return the goal description
     */
    String goal();

    /**
     * The domain or category this role operates in.
     *
     * @return the domain
     */
    String domain() default "";

    /**
     * A short description of this role.
     *
     * @return the description
     */
    String description() default "";

    /**
     * Version of this role.
     *
     * @return the version
     */
    String version() default "1.0.0";
}
