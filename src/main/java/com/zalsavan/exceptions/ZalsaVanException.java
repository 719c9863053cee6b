package com.zalsavan.exceptions;

import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

/**
 * ZalsaVan 框架基础异常类
 * <p>
 * 所有 ZalsaVan 异常的基类，提供统一的错误处理机制。
 * 包括错误代码、上下文信息、可重试标识等特性。
 * <p>
 * <strong>Context capture</strong>: every subclass
 * automatically snapshots {@link AgentContext} at construction time and
 * appends {@code [agent=..., role=..., session=..., tenant=..., group=...]}
 * to {@link #getMessage()}.
 *
 */
public class ZalsaVanException extends RuntimeException {

    private final boolean retryable;
    private final String errorCode;
    private final Instant thrownAt;
    private final Optional<EventContext> context;

    /**
     * 创建 ZalsaVan 异常
     *
     * @param message 错误信息
     */
    public ZalsaVanException(String message) {
        this(message, false);
    }

    /**
     * 创建 ZalsaVan 异常
     *
     * @param message 错误信息
     * @param cause 根因异常
     */
    public ZalsaVanException(String message, Throwable cause) {
        this(message, cause, false);
    }

    /**
     * 创建 ZalsaVan 异常（带重试标志）
     *
     * @param message 错误信息
     * @param retryable 是否可重试
     */
    public ZalsaVanException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
        // Called from the constructor, so getClass() already reports the concrete subclass.
        this.errorCode = deriveErrorCode();
        this.thrownAt = Instant.now();
        // The context is captured once here; getMessage() reads this snapshot, not the live scope
        // at the time of logging.
        this.context = AgentContext.currentOptional();
    }

    /**
     * 创建 ZalsaVan 异常（带重试标志）
     *
     * @param message 错误信息
     * @param cause 根因异常
     * @param retryable 是否可重试
     */
    public ZalsaVanException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
        this.errorCode = deriveErrorCode();
        this.thrownAt = Instant.now();
        this.context = AgentContext.currentOptional();
    }

    /**
     * @return 是否为可重试错误
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * @return 错误代码，用于标识错误类型
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @return 建议重试等待时间（毫秒），0 表示不重试
     */
    public long getSuggestedRetryDelayMs() {
        return retryable ? 1000 : 0;
    }

    /**
     * @return 最大重试次数建议
     */
    public int getMaxRetryAttempts() {
        return retryable ? 3 : 0;
    }

    /**
     * @return immutable {@link Instant} (UTC) at which the exception was
     *     constructed.
     */
    public Instant getThrownAt() {
        return thrownAt;
    }

    /**
     * @return snapshot of the {@link AgentContext} that was active at
     *     construction time, or {@link Optional#empty()} when no scope
     *     was active. Same source the message suffix is derived from.
     */
    public Optional<EventContext> getContext() {
        return context;
    }

    /**
     * Captured snapshot followed by {@code [k=v, ...]} of the populated
     * {@link AgentContext} fields. When no scope was active, the bracket
     * is omitted entirely. The captured base message is stable — repeated
     * calls return the same string.
     *
     * <p>Null / empty fields are skipped silently to keep the bracket
     * tight on partially-populated contexts.
     */
    @Override
    public String getMessage() {
        String raw = super.getMessage();
        // The null check guards calls that happen during super construction, before the field is
        // set.
        if (context == null || context.isEmpty()) {
            return raw;
        }
        EventContext ctx = context.get();
        StringBuilder sb = new StringBuilder(raw != null ? raw : "");
        StringBuilder suffix = new StringBuilder();
        appendCtx(suffix, "agent", ctx.agentId());
        appendCtx(suffix, "role", ctx.role());
        appendCtx(suffix, "session", ctx.sessionId());
        appendCtx(suffix, "tenant", ctx.tenantId());
        // Group is optional in EventContext; the other fields go through appendCtx's null/empty
        // skip.
        ctx.groupId().ifPresent(g -> appendCtx(suffix, "group", g));
        if (suffix.length() > 0) {
            // No leading space when the base message is empty, e.g. just "[agent=a1, role=r]".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('[').append(suffix).append(']');
        }
        return sb.toString();
    }

    private static void appendCtx(StringBuilder sb, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(key).append('=').append(value);
    }

    /**
     * 默认错误代码推导：{@code ZALSAVAN-{ClassNameWithoutException}}。
     *
     * <p>例如：{@code ZalsaVanException} → {@code ZALSAVAN-ZALSAVAN}。
     * {@code LLMException} → {@code ZALSAVAN-LLM}。
     */
    private String deriveErrorCode() {
        String className = getClass().getSimpleName();
        if (className.endsWith("Exception")) {
            // Nine is the length of "Exception": "NetworkException" becomes "Network", then
            // "ZALSAVAN-NETWORK".
            className = className.substring(0, className.length() - 9);
        }
        return "ZALSAVAN-" + className.toUpperCase(Locale.ROOT);
    }

    /**
     * Promotes an arbitrary {@link Throwable} to a {@link ZalsaVanException}.
     * Existing {@link ZalsaVanException}s are returned unchanged; I/O and
     * timeout failures are marked retryable.
     */
    public static ZalsaVanException wrap(Throwable t) {
        if (t == null) {
            throw new IllegalArgumentException("Cannot wrap a null throwable");
        }
        if (t instanceof ZalsaVanException tex) {
            return tex;
        }
        // SocketTimeoutException is already an IOException, so that check adds nothing; the
        // concurrent TimeoutException is the extra case.
        boolean retryable = (t instanceof IOException)
                || (t instanceof SocketTimeoutException)
                || (t instanceof java.util.concurrent.TimeoutException);
        // Falls back to the simple class name so the wrapped message is never null.
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        return new ZalsaVanException(message, t, retryable);
    }

}
