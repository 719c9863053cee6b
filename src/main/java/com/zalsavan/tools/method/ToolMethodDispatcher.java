package com.zalsavan.tools.method;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.annotations.Tool;
import com.zalsavan.enums.ActionType;
import com.zalsavan.guardrails.InputGuardrailEnforcer;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.idempotency.IdempotencyKeySupplier;
import com.zalsavan.idempotency.IdempotencyResolver;
import com.zalsavan.idempotency.IdempotencyStore;
import com.zalsavan.idempotency.Idempotent;
import com.zalsavan.idempotency.InMemoryIdempotencyStore;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.security.AccessGate;
import com.zalsavan.security.AccessRequest;
import com.zalsavan.security.InvocationContext;
import com.zalsavan.security.SecurityEnforcerHandle;
import com.zalsavan.tools.spi.ToolTimeoutException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Framework-owned dispatch of the external tools of one agent's {@link ToolMethodRegistry}.
 *
 * <p>Every call is authorized by the dispatcher's {@link AccessGate} for the wired principal and
 * authority scope, then runs under that decision. For a {@link StaticToolMethod} the arguments
 * are coerced once, checked by the method's or class's {@code @InputGuardrail}, deduplicated
 * under {@code @Idempotent} (or under a default policy when {@code @Tool} declares
 * {@code idempotencyHint = REQUIRED}, with strict store writes), and the call is bounded by
 * {@code @Tool.timeoutMs}. A {@link DynamicToolMethod} is authorized against its
 * {@code ExecutionRule} and receives its raw arguments.
 */
public final class ToolMethodDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(ToolMethodDispatcher.class);

    /** Policy applied to REQUIRED tools that carry no {@code @Idempotent} of their own. */
    private static final Idempotent REQUIRED_PROTECTION =
            RequiredProtection.class.getAnnotation(Idempotent.class);

    private final ToolMethodRegistry registry;
    private final ObjectMapper mapper;
    private final IdempotencyStore idempotencyStore;
    private final AccessGate accessGate = new AccessGate();
    /**
     * Discovered once per dispatcher. With no provider installed, this is the Unenforced fallback.
     */
    private final SecurityEnforcerHandle securityEnforcer = SecurityEnforcerHandle.discover();
    /**
     * Volatile because host code sets these after construction while other threads dispatch. Until
     * set, both reach the gate as null, unless a bound invocation supplies the actor.
     */
    private volatile AgentPrincipal principal;
    private volatile AuthorityScope authority;

    /** Dispatcher with a fresh {@link ObjectMapper} and an in-memory idempotency store. */
    public ToolMethodDispatcher(ToolMethodRegistry registry) {
        this(registry, new ObjectMapper(), new InMemoryIdempotencyStore());
    }

    public ToolMethodDispatcher(ToolMethodRegistry registry, ObjectMapper mapper, IdempotencyStore store) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.idempotencyStore = Objects.requireNonNull(store, "store");
    }

    public ToolMethodRegistry registry() {
        return registry;
    }

    /** The tool registered under {@code name}, or null. */
    public ToolMethod lookup(String name) {
        return registry.lookup(name);
    }

    /** The store that {@code @Idempotent} calls are recorded in. */
    public IdempotencyStore idempotencyStore() {
        return idempotencyStore;
    }

    public AccessGate accessGate() {
        return accessGate;
    }

    public SecurityEnforcerHandle securityEnforcer() {
        return securityEnforcer;
    }

    public void setAccessPrincipal(AgentPrincipal principal) {
        this.principal = Objects.requireNonNull(principal, "principal");
    }

    public void setAccessAuthority(AuthorityScope scope) {
        this.authority = Objects.requireNonNull(scope, "scope");
    }

    /**
     * Checks that the named tool may be called. The decision does not depend on the argument
     * values, so a preflight with an empty map answers for the real call.
     *
     * @throws IllegalArgumentException for an unknown tool
     * @throws com.zalsavan.security.SecurityException (UNAUTHORIZED) when access is denied
     */
    public void authorizeTool(String name, Map<String, Object> args) {
        // args is not read, so any map, even null, gives the same answer.
        authorize(require(name));
    }

    /**
     * Authorizes and invokes the named tool.
     *
     * @throws IllegalArgumentException for an unknown tool or arguments that cannot be coerced
     * @throws ToolTimeoutException when {@code @Tool.timeoutMs} elapses
     * @throws Exception whatever the guardrails, the idempotency resolver or the tool throws
     */
    public Object dispatch(String name, Map<String, Object> args) throws Exception {
        ToolMethod tool = require(name);
        // Authorized on the dispatching thread before any timeout worker starts, so a denial
        // surfaces directly and no thread is started.
        AccessRequest access = authorize(tool);
        // The body runs under the decision taken above on whichever thread executes it, the
        // timeout worker included.
        Callable<Object> call = () -> AccessGate.call(access, () -> invoke(tool, args));
        // Only static tools carry @Tool, so a dynamic tool never gets a timeout.
        Tool annotation = tool instanceof StaticToolMethod st ? st.method().getAnnotation(Tool.class) : null;
        // Zero or below means no limit.
        long timeoutMs = annotation == null ? 0 : annotation.timeoutMs();
        logger.debug("Dispatching tool '{}' (timeout {} ms)", name, timeoutMs);
        return timeoutMs > 0 ? callWithTimeout(name, timeoutMs, call) : call.call();
    }

    private ToolMethod require(String name) {
        ToolMethod tool = registry.lookup(name);
        if (tool == null) {
            throw new IllegalArgumentException("Unknown tool: " + name);
        }
        return tool;
    }

    private AccessRequest authorize(ToolMethod tool) {
        // A bound invocation's actor takes precedence over the wired principal.
        AgentPrincipal dispatchPrincipal = InvocationContext.dispatchPrincipal(principal);
        return switch (tool) {
            // Tools are always checked as LOCAL. A dynamic tool's ExecutionRule may name a
            // different effective type.
            case StaticToolMethod st -> accessGate.check(st.name(), ActionType.LOCAL, st.target(),
                    st.method(), null, dispatchPrincipal, authority);
            // A dynamic tool has no owner or method; its rule carries the policy instead.
            case DynamicToolMethod dt -> accessGate.check(dt.name(), ActionType.LOCAL, null, null,
                    dt.execution(), dispatchPrincipal, authority);
        };
    }

    private Object invoke(ToolMethod tool, Map<String, Object> args) throws Exception {
        if (!(tool instanceof StaticToolMethod st)) {
            // Dynamic tools receive their raw arguments, without coercion, guardrails or
            // idempotency handling.
            return tool.invoke(args, mapper);
        }
        // Coerced once, so the guardrails, the idempotency key and the method all see the same
        // values.
        Map<String, Object> materialized = st.materializeArguments(args, mapper);
        Map<String, Object> guarded = InputGuardrailEnforcer.enforceForTarget(
                guardrailView(st), st.target(), materialized);
        boolean required = registry.reliabilityMetadata(st.name()).requiresProtection();
        // The method's annotation wins over the class's, which wins over the REQUIRED default.
        Idempotent idempotent = st.method().getAnnotation(Idempotent.class);
        if (idempotent == null) {
            idempotent = st.target().getClass().getAnnotation(Idempotent.class);
        }
        // Only tools that require protection fall back to the default policy. Others without
        // @Idempotent pass null.
        if (idempotent == null && required) {
            idempotent = REQUIRED_PROTECTION;
        }
        // required is passed on so that store writes are strict for REQUIRED tools.
        return IdempotencyResolver.execute(idempotent, idempotencyStore, st.name(), guarded,
                st.target() instanceof IdempotencyKeySupplier supplier ? supplier : null,
                () -> st.invokeMaterialized(guarded), required);
    }

    /** Action view of a tool method, so the action input guardrails apply to it unchanged. */
    private static ActionMetadata guardrailView(StaticToolMethod tool) {
        // A parameter is optional exactly when it is not required. Generic types are erased for
        // the guardrail view.
        return ActionMetadata.reflected(tool.method(), ActionType.LOCAL)
                .description(tool.description())
                .parameters(tool.parameters().stream()
                        .map(p -> new ParamSpec(p.name(), erase(p.type()), p.description(),
                                !p.required(), p.defaultValue()))
                        .toList())
                .build();
    }

    private static Class<?> erase(Type type) {
        if (type instanceof Class<?> cls) {
            return cls;
        }
        // Example: List<String> becomes List, while a type variable or wildcard becomes Object.
        return type instanceof ParameterizedType pt && pt.getRawType() instanceof Class<?> raw
                ? raw : Object.class;
    }

    private static Object callWithTimeout(String name, long timeoutMs, Callable<Object> call)
            throws Exception {
        // The worker inherits the event and invocation context of the dispatching thread.
        FutureTask<Object> task = new FutureTask<>(AgentContext.wrap(call));
        // One virtual thread per timed call, named after the tool.
        Thread.ofVirtual().name("zalsavan-tool-" + name).start(task);
        try {
            return task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // Cancelling interrupts the worker. A tool that ignores interruption keeps running
            // after the timeout is reported.
            task.cancel(true);
            throw new ToolTimeoutException(name, Duration.ofMillis(timeoutMs));
        } catch (ExecutionException e) {
            // Unwrapped so callers see the tool's own exception, as on the untimed path.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            // Reached only for a Throwable that is neither an Exception nor an Error.
            throw e;
        } catch (InterruptedException e) {
            // The caller was interrupted while waiting. The worker is cancelled and the interrupt
            // flag restored before rethrowing.
            task.cancel(true);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /** Carrier of the default {@code @Idempotent} settings. */
    @Idempotent
    private static final class RequiredProtection {
    }
}
