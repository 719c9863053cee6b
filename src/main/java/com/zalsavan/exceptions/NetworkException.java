package com.zalsavan.exceptions;

/**
 * 网络异常
 * <p>
 * 表示网络相关问题，包括连接失败、DNS 解析失败、超时等。
 * 默认视为可重试，因为网络问题通常是临时的。
 *
 */
public class NetworkException extends ZalsaVanException {

    private final String host;
    private final Integer port;

    /**
     * 创建网络异常
     *
     * @param message 错误信息
     */
    public NetworkException(String message) {
        // Always retryable: the base class then reports
        // getSuggestedRetryDelayMs/getMaxRetryAttempts from the overrides below, not its 1000 ms /
        // 3 defaults.
        super(message, true);
        this.host = null;
        this.port = null;
    }

    /**
     * 创建网络异常
     *
     * @param message 错误信息
     * @param cause 根因异常
     */
    public NetworkException(String message, Throwable cause) {
        super(message, cause, true);
        this.host = null;
        this.port = null;
    }

    /**
     * 创建网络异常（包含主机和端口信息）
     *
     * @param message 错误信息
     * @param cause 根因异常
     * @param host 目标主机
     * @param port 目标端口
     */
    public NetworkException(String message, Throwable cause, String host, Integer port) {
        // Host and port are optional; a DNS failure passes a null port because no port is known
        // yet.
        super(message, cause, true);
        this.host = host;
        this.port = port;
    }

    /**
     * @return 目标主机
     */
    public String getHost() {
        return host;
    }

    /**
     * @return 目标端口
     */
    public Integer getPort() {
        return port;
    }

    @Override
    public long getSuggestedRetryDelayMs() {
        // Fixed 2000 ms regardless of cause; unlike RateLimitException there is no server hint to
        // honour.
        return 2000; // 2 秒后重试
    }

    @Override
    public int getMaxRetryAttempts() {
        // Five attempts at 2000 ms each means roughly 10 s of waiting before giving up, assuming
        // no backoff on the caller side.
        return 5;
    }

    /**
     * 创建连接失败异常
     *
     * @param host 主机
     * @param port 端口
     * @return NetworkException
     */
    public static NetworkException connectionRefused(String host, int port) {
        // No cause is attached here, so getCause() is null; the int port autoboxes into the
        // Integer field.
        return new NetworkException(
                String.format("Connection refused to %s:%d", host, port),
                null,
                host,
                port
        );
    }

    /**
     * 创建 DNS 解析失败异常
     *
     * @param host 主机名
     * @param cause 根因
     * @return NetworkException
     */
    public static NetworkException dnsResolutionFailed(String host, Throwable cause) {
        return new NetworkException(
                "DNS resolution failed for: " + host,
                cause,
                host,
                null
        );
    }

    /**
     * 创建连接超时异常
     *
     * @param host 主机
     * @param port 端口
     * @param timeoutMs 超时时间（毫秒）
     * @return NetworkException
     */
    public static NetworkException connectionTimeout(String host, int port, long timeoutMs) {
        return new NetworkException(
                String.format("Connection timeout after %dms to %s:%d", timeoutMs, host, port),
                null,
                host,
                port
        );
    }

}
