package com.zalsavan.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating configured OkHttpClient instances with sensible timeouts.
 * Centralizes HTTP client configuration to avoid magic numbers scattered across tools.
 */
public final class HttpClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientFactory.class);

    public static final int DEFAULT_TIMEOUT_SECONDS = 30;
    /**
     * LLM inference can run for minutes, so this client allows ten times the default.
     */
    public static final int LLM_TIMEOUT_SECONDS = 300;  // 5 minutes
    
    // Connection pool settings
    private static final int MAX_IDLE_CONNECTIONS = 5;
    /**
     * Both clients use a pool of up to 5 idle connections, each kept 5 minutes.
     */
    private static final int KEEP_ALIVE_MINUTES = 5;

    private HttpClientFactory() { }

    // Lazy singleton using initialization-on-demand holder idiom
    private static class Holder {
        static final OkHttpClient SHARED_CLIENT = createDefaultClient();
        static final OkHttpClient LLM_CLIENT = createLLMClient();
        
        static {
            registerShutdownHook();
        }
    }

    /**
     * Returns a shared HTTP client with default timeouts (30s).
     * Use this for most HTTP operations.
     */
    public static OkHttpClient getSharedClient() {
        return Holder.SHARED_CLIENT;
    }

    /**
     * Returns a shared HTTP client with longer timeouts for LLM inference.
     * Use this for LLM calls that may take time.
     */
    public static OkHttpClient getLLMClient() {
        return Holder.LLM_CLIENT;
    }

    /**
     * Creates a new client with custom timeout.
     *
     * @param timeout timeout value
     * @param unit    time unit
     * @return new OkHttpClient with the specified timeout
     */
    public static OkHttpClient withTimeout(long timeout, TimeUnit unit) {
        // newBuilder shares the shared client's connection pool and dispatcher, so derived clients
        // need no separate shutdown.
        return Holder.SHARED_CLIENT.newBuilder()
                .connectTimeout(timeout, unit)
                .readTimeout(timeout, unit)
                .writeTimeout(timeout, unit)
                .build();
    }

    /**
     * Creates a new client with custom read timeout (for APIs that respond slowly).
     *
     * @param timeout  timeout value
     * @param unit     time unit
     * @return new OkHttpClient with the specified read timeout
     */
    public static OkHttpClient withReadTimeout(long timeout, TimeUnit unit) {
        // Only the read timeout changes; connect and write stay at the 30s default.
        return Holder.SHARED_CLIENT.newBuilder()
                .readTimeout(timeout, unit)
                .build();
    }

    /**
     * Creates a new client with specific timeouts for different operations.
     *
     * @param connectTimeout connection timeout
     * @param readTimeout    read timeout
     * @param writeTimeout   write timeout
     * @param unit           time unit
     * @return new OkHttpClient with the specified timeouts
     */
    public static OkHttpClient withTimeouts(long connectTimeout, long readTimeout, 
                                            long writeTimeout, TimeUnit unit) {
        return Holder.SHARED_CLIENT.newBuilder()
                .connectTimeout(connectTimeout, unit)
                .readTimeout(readTimeout, unit)
                .writeTimeout(writeTimeout, unit)
                .build();
    }

    private static OkHttpClient createDefaultClient() {
        logger.debug("Creating shared HTTP client with {}s timeout", DEFAULT_TIMEOUT_SECONDS);
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_MINUTES, TimeUnit.MINUTES))
                .build();
    }

    private static OkHttpClient createLLMClient() {
        logger.debug("Creating LLM HTTP client with {}s timeout", LLM_TIMEOUT_SECONDS);
        return new OkHttpClient.Builder()
                .connectTimeout(LLM_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(LLM_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(LLM_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_MINUTES, TimeUnit.MINUTES))
                .build();
    }

    /**
     * Registers JVM shutdown hook to cleanly close all HTTP clients.
     * Ensures thread pools and connections are released properly.
     */
    private static void registerShutdownHook() {
        // Shuts down dispatcher threads and drops idle connections so they do not delay JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                logger.debug("Shutting down HTTP clients...");
                Holder.SHARED_CLIENT.dispatcher().executorService().shutdown();
                Holder.SHARED_CLIENT.connectionPool().evictAll();

                Holder.LLM_CLIENT.dispatcher().executorService().shutdown();
                Holder.LLM_CLIENT.connectionPool().evictAll();

                logger.debug("HTTP clients shutdown complete");
            } catch (Exception | NoClassDefFoundError e) {
                // Ignore errors during final shutdown
            }
        }, "HttpClientFactory-Shutdown"));
    }
}
