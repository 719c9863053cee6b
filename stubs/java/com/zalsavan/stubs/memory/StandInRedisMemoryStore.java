package com.zalsavan.stubs.memory;

import redis.clients.jedis.RedisClient;

/**
 * STAND-IN for the framework's Redis memory-store module ({@code @MemorySpec(persistence = REDIS)}): keeps
 * each session's history under the key {@code zalsavan:memory:<session>} on the Redis server named
 * by {@code ZV_REDIS_HOST} / {@code ZV_REDIS_PORT} (the factory hands a service no URL).
 */
public class StandInRedisMemoryStore extends StandInMirroredMemoryStore {

    /** One client for all stores, opened on first use rather than when the service is loaded. */
    private static final class Client {
        static final RedisClient REDIS = RedisClient.create(
            System.getenv().getOrDefault("ZV_REDIS_HOST", "localhost"),
            Integer.parseInt(System.getenv().getOrDefault("ZV_REDIS_PORT", "6379")));
    }

    @Override
    protected String read(String session) {
        return Client.REDIS.get("zalsavan:memory:" + session);
    }

    @Override
    protected void write(String session, String json) {
        Client.REDIS.set("zalsavan:memory:" + session, json);
    }
}
