package com.zalsavan.exceptions;

/**
 * 速率限制异常
 * <p>
 * 当 LLM 提供商返回 429 Too Many Requests 或其他速率限制时抛出。
 * 包含重试等待时间信息。
 *
 */
public class RateLimitException extends ZalsaVanException {

    private final Long retryAfterMs;
    private final String service;
    private final Integer remainingQuota;

    /**
     * 创建速率限制异常
     *
     * @param message 错误信息
     */
    public RateLimitException(String message) {
        super(message, true);
        this.retryAfterMs = null;
        this.service = null;
        this.remainingQuota = null;
    }

    /**
     * 创建速率限制异常（包含重试等待时间）
     *
     * @param message 错误信息
     * @param retryAfterMs 建议重试等待时间（毫秒）
     */
    public RateLimitException(String message, Long retryAfterMs) {
        super(message, true);
        this.retryAfterMs = retryAfterMs;
        this.service = null;
        this.remainingQuota = null;
    }

    /**
     * 创建速率限制异常
     *
     * @param service 服务名称（如 "OpenAI", "Anthropic"）
     * @param retryAfterMs 建议重试等待时间（毫秒）
     * @param remainingQuota 剩余配额，null 表示未知
     */
    public RateLimitException(String service, Long retryAfterMs, Integer remainingQuota) {
        // Uses %d with a Long; a null retryAfterMs prints "null" rather than failing.
        super(String.format("Rate limit exceeded for %s. Retry after %dms", service, retryAfterMs), true);
        this.retryAfterMs = retryAfterMs;
        this.service = service;
        this.remainingQuota = remainingQuota;
    }

    /**
     * @return 建议重试等待时间（毫秒），null 表示未提供
     */
    public Long getRetryAfterMs() {
        return retryAfterMs;
    }

    /**
     * @return 服务名称
     */
    public String getService() {
        return service;
    }

    /**
     * @return 剩余配额，null 表示未知
     */
    public Integer getRemainingQuota() {
        return remainingQuota;
    }

    @Override
    public long getSuggestedRetryDelayMs() {
        // Zero, negative or absent values fall back to the default; e.g. Retry-After "0" yields
        // 60000, not an immediate retry.
        if (retryAfterMs != null && retryAfterMs > 0) {
            return retryAfterMs;
        }
        return 60000; // 默认 60 秒
    }

    @Override
    public int getMaxRetryAttempts() {
        return 5;
    }

    /**
     * 从 HTTP 响应头解析速率限制信息
     *
     * @param service 服务名称
     * @param retryAfterHeader Retry-After 头的值
     * @return RateLimitException
     */
    public static RateLimitException fromHttp429(String service, String retryAfterHeader) {
        Long retryAfterMs = null;
        if (retryAfterHeader != null) {
            try {
                // Retry-After 可以是秒数或日期
                long seconds = Long.parseLong(retryAfterHeader);
                // Seconds to milliseconds: "30" becomes 30000. A negative header gives a negative
                // value, which the delay getter ignores.
                retryAfterMs = seconds * 1000;
            } catch (NumberFormatException e) {
                // 可能是 HTTP 日期格式，使用默认延迟
                retryAfterMs = 60000L;
            }
        }
        // A null header leaves retryAfterMs null, so the message reads "Retry after nullms" and
        // the delay defaults to 60 s.
        return new RateLimitException(service, retryAfterMs, null);
    }

    /**
     * 创建 LLM 提供商速率限制异常
     *
     * @param model 模型名称
     * @return RateLimitException
     */
    public static RateLimitException llmQuotaExceeded(String model) {
        // Uses the message constructor, so getService() stays null for quota errors.
        return new RateLimitException(
                "LLM quota exceeded for model: " + model,
                300000L // 5 分钟
        );
    }

    /**
     * 创建 API 速率限制异常
     *
     * @param endpoint API 端点
     * @param retryAfterMs 重试等待时间
     * @return RateLimitException
     */
    public static RateLimitException apiRateLimit(String endpoint, long retryAfterMs) {
        // The "API: endpoint" string lands in the service field, not in a message parameter.
        return new RateLimitException(
                "API: " + endpoint,
                retryAfterMs,
                null
        );
    }

}
