package com.zalsavan.exceptions;

/**
 * 超时异常
 * <p>
 * 表示操作超时。默认视为可重试，因为超时可能是临时问题。
 *
 */
public class TimeoutException extends ZalsaVanException {

    private final long timeoutMs;
    private final String operation;

    /**
     * 创建超时异常
     *
     * @param message 错误信息
     * @param timeoutMs 超时时间（毫秒）
     */
    public TimeoutException(String message, long timeoutMs) {
        super(message, true);
        this.timeoutMs = timeoutMs;
        this.operation = null;
    }

    /**
     * 创建超时异常
     *
     * @param message 错误信息
     * @param cause 根因异常
     * @param timeoutMs 超时时间（毫秒）
     */
    public TimeoutException(String message, Throwable cause, long timeoutMs) {
        super(message, cause, true);
        this.timeoutMs = timeoutMs;
        this.operation = null;
    }

    /**
     * 创建操作超时异常
     *
     * @param operation 操作名称
     * @param timeoutMs 超时时间（毫秒）
     * @param cause 根因异常
     */
    public TimeoutException(String operation, long timeoutMs, Throwable cause) {
        // The first argument is an operation name, not a message; swapping this overload with
        // (String, Throwable, long) changes meaning.
        super(String.format("Operation '%s' timed out after %dms", operation, timeoutMs), cause, true);
        this.timeoutMs = timeoutMs;
        this.operation = operation;
    }

    /**
     * @return 超时时间（毫秒）
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * @return 操作名称，可能为 null
     */
    public String getOperation() {
        return operation;
    }

    @Override
    public long getSuggestedRetryDelayMs() {
        // 超时后建议较短延迟，因为原因可能是临时的
        return Math.min(timeoutMs / 2, 5000);
    }

    @Override
    public int getMaxRetryAttempts() {
        return 3;
    }

    /**
     * 创建 LLM 响应超时异常
     *
     * @param timeoutMs LLM 调用超时时间
     * @return TimeoutException
     */
    public static TimeoutException llmTimeout(long timeoutMs) {
        return new TimeoutException("LLM response", timeoutMs, null);
    }

    /**
     * 创建 HTTP 请求超时异常
     *
     * @param url 请求 URL
     * @param timeoutMs 超时时间
     * @return TimeoutException
     */
    public static TimeoutException httpTimeout(String url, long timeoutMs) {
        // The message constructor is used, so getOperation() is null for HTTP timeouts.
        return new TimeoutException(
                String.format("HTTP request to %s timed out after %dms", url, timeoutMs),
                timeoutMs
        );
    }

    /**
     * 创建 Action 执行超时异常
     *
     * @param actionName Action 名称
     * @param timeoutMs 超时时间
     * @return TimeoutException
     */
    public static TimeoutException actionTimeout(String actionName, long timeoutMs) {
        return new TimeoutException("Action: " + actionName, timeoutMs, null);
    }

}
