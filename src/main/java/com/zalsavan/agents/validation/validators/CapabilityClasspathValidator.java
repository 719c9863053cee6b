/*
 * Checks that each @Capability interface a role implements can be fully reflected, and turns any
 * missing classpath type into an AGENT-V007 error. For each role it reads the interfaces its class
 * declares, keeps those carrying @Capability, and forces resolution of each declared method's
 * generic return type, parameter types and annotations. A LinkageError while listing an
 * interface's methods gives one interface-level issue and skips that interface. A failure on one
 * method gives one issue for that method, and the loop goes on to the next method. Failures while
 * listing interfaces or reading the @Capability marker are swallowed, and the interface is treated
 * as absent.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;
import com.zalsavan.capabilities.Capability;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * AGENT-V007 — surfaces {@link TypeNotPresentException} (and the broader
 * {@link LinkageError} family) for {@code @Capability} interfaces attached
 * to a {@link Role}.
 *
 * <p>This validator iterates every {@code @Capability} interface that a
 * Role implements, enumerates its declared methods, and forces reflection
 * of the method's signature types and any annotations attached to the
 * method. A failure there means a referenced type is missing from the
 * runtime classpath.
 *
 * <p>Severity is {@code ERROR}.
 */
public final class CapabilityClasspathValidator implements Validator {

    @Override
    public String id() {
        return "capability-classpath";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        if (ctx.roles().isEmpty()) return List.of();
        List<ValidationIssue> out = new java.util.ArrayList<>();
        for (Role role : ctx.roles()) {
            Class<?> roleClass = role.getClass();
            // Class.getInterfaces returns only the interfaces named by the role's own class, not
            // those declared by its superclasses or inherited through superinterfaces.
            for (Class<?> iface : safeInterfaces(roleClass)) {
                if (!isCapability(iface)) continue;
                checkCapability(roleClass, iface, out);
            }
        }
        return out;
    }

    private static void checkCapability(Class<?> roleClass, Class<?> iface, List<ValidationIssue> out) {
        Method[] methods;
        try {
            // Listing methods can already fail to load a type named in a signature, for example
            // with NoClassDefFoundError, which is a LinkageError.
            methods = iface.getDeclaredMethods();
        } catch (LinkageError e) {
            out.add(buildIssue(roleClass, iface, null,
                "Could not enumerate methods on @Capability interface "
                    + iface.getName() + ": " + classOf(e) + " — "
                    + e.getMessage(), e));
            // Without the method array there is nothing to check per method, so this interface
            // ends with just the one issue.
            return;
        }

        for (Method method : methods) {
            try {
                // Forcing these accessors resolves the types referenced by
                // the method's signature and annotations.
                method.getGenericReturnType();
                method.getGenericParameterTypes();
                // Annotation parsing can raise TypeNotPresentException when an annotation member
                // refers to a class that cannot be loaded.
                method.getDeclaredAnnotations();
            } catch (TypeNotPresentException | LinkageError e) {
                out.add(buildIssue(roleClass, iface, method,
                    "Reflecting on @Capability method " + iface.getSimpleName()
                        + "#" + method.getName() + " failed: " + classOf(e)
                        + " — " + e.getMessage()
                        + ". A type referenced by the method's signature or"
                        + " annotations is missing from the runtime classpath.",
                    e));
            }
        }
    }

    private static ValidationIssue buildIssue(Class<?> roleClass,
                                              Class<?> iface,
                                              Method method,
                                              String message,
                                              Throwable cause) {
        // With a method, the location is role plus the method name as action name; without one,
        // the interface name goes into capabilityInterface instead.
        Location loc = method != null
            ? Location.action(roleClass.getName(), method.getName())
            : new Location(
                Optional.of(roleClass.getName()),
                Optional.of(iface.getName()),
                Optional.empty(),
                Optional.empty());
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("role", roleClass.getName());
        ctx.put("capability", iface.getName());
        if (method != null) ctx.put("method", method.getName());
        ctx.put("cause", classOf(cause));
        // causeMessage is added only when the throwable has a message, so the context never holds
        // a null value.
        if (cause.getMessage() != null) ctx.put("causeMessage", cause.getMessage());
        return ValidationIssue.error("AGENT-V007", message)
            .location(loc)
            .fix("Add the missing dependency to your runtime classpath,"
                + " or — if the capability is intentionally degraded in"
                + " this deployment — suppress with"
                + " .relaxValidation(\"AGENT-V007\").")
            .context(ctx)
            .build();
    }

    private static Class<?>[] safeInterfaces(Class<?> cls) {
        try {
            return cls.getInterfaces();
        } catch (RuntimeException | LinkageError e) {
            // An empty array means the role contributes no capabilities; a failing lookup is not
            // reported on its own.
            return new Class<?>[0];
        }
    }

    private static boolean isCapability(Class<?> iface) {
        try {
            return iface.isAnnotationPresent(Capability.class);
        } catch (RuntimeException | LinkageError e) {
            // An interface whose annotations cannot be read counts as not being a capability and
            // is skipped without an issue.
            return false;
        }
    }

    /**
     * Returns the simple class name only, e.g. NoClassDefFoundError, which keeps the messages
     * short.
     */
    private static String classOf(Throwable t) {
        return t.getClass().getSimpleName();
    }
}
