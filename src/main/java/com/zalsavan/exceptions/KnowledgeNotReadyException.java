package com.zalsavan.exceptions;

import java.util.Locale;
import java.util.Objects;

/**
 * Thrown when a knowledge source is <em>configured</em> but the source is
 * missing, empty, or unreadable.
 *
 * <p>The message names the configured target (the class, via {@link #host()}).
 *
 * <h3>Target diagnostics</h3>
 * <ul>
 *   <li>For field-level targets ({@code KnowledgeContext}), the exception
 *       carries the {@linkplain #target() owning object}.
 *       {@link #target()} returns {@code null} when only the host class is
 *       known at the throw site.</li>
 * </ul>
 */
public class KnowledgeNotReadyException extends ValidationException {

    /** What is wrong with the knowledge source. */
    public enum Problem { MISSING, EMPTY, UNREADABLE }

    private final Class<?> host;
    private final String source;
    private final Problem problem;
    /**
     * The owning instance. Non-null when the throw site has the actual object;
     * {@code null} for host-class-only failures.
     */
    private final transient Object target;

    /** Agent-level (or any host-class-only) knowledge failure. */
    public KnowledgeNotReadyException(Class<?> host, String source, Problem problem) {
        this(host, source, problem, null);
    }

    /** Agent-level (or any host-class-only) knowledge failure with a cause. */
    public KnowledgeNotReadyException(Class<?> host, String source, Problem problem, Throwable cause) {
        super(message(host, source, problem), cause);
        this.host = host;
        this.source = source;
        this.problem = problem;
        // Host-only failures never carry a target, so callers can tell the two kinds of failure
        // apart by checking for null.
        this.target = null;
    }

    /** Field-level {@code KnowledgeContext} failure carrying its owning object. */
    public KnowledgeNotReadyException(Object target, String source, Problem problem) {
        this(target, source, problem, null);
    }

    /** Field-level {@code KnowledgeContext} failure carrying its owning object and a cause. */
    public KnowledgeNotReadyException(Object target, String source, Problem problem, Throwable cause) {
        // The null check must happen inside the super argument because nothing can run before
        // super. The host is then derived from the target's runtime class.
        super(message(Objects.requireNonNull(target, "target").getClass(), source, problem), cause);
        this.host = target.getClass();
        this.source = source;
        this.problem = problem;
        this.target = target;
    }

    private static String message(Class<?> host, String source, Problem problem) {
        // Message construction enforces non-null host, source and problem for every constructor,
        // so all four accessors except target are non-null.
        java.util.Objects.requireNonNull(host, "host");
        java.util.Objects.requireNonNull(source, "source");
        java.util.Objects.requireNonNull(problem, "problem");
        // Example: source "docs" on host "Bot" with EMPTY gives "Knowledge source 'docs' of Bot is
        // configured but not ready: empty".
        return "Knowledge source '" + source + "' of " + host.getSimpleName()
                + " is configured but not ready: " + problem.name().toLowerCase(Locale.ROOT);
    }

    public Class<?> host() {
        return host;
    }

    public String source() {
        return source;
    }

    public Problem problem() {
        return problem;
    }

    /**
     * The owning instance, when the failure came from a field-level
     * {@code KnowledgeContext} read. {@code null} for host-class-only failures.
     */
    public Object target() {
        return target;
    }
}
