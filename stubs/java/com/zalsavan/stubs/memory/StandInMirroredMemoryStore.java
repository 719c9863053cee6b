package com.zalsavan.stubs.memory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.memory.InMemoryStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN base of the Redis and database memory stores (built like {@code FileMemoryStore}): an
 * {@link InMemoryStore} whose history is written as one JSON list under its session after every
 * change and read back when {@link #init} binds it to a session, so a new store on the same
 * session sees the earlier conversation. Until {@link #init} the session is "default".
 */
public abstract class StandInMirroredMemoryStore extends InMemoryStore {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The stored JSON list of the session, or null if it has none. */
    protected abstract String read(String session);

    /** Stores the JSON list of the session, replacing what it held. */
    protected abstract void write(String session, String json);

    private String session() {
        return sessionId == null || sessionId.isBlank() ? "default" : sessionId;
    }

    @Override
    public void init(String sessionId) {
        super.init(sessionId);
        lock.lock();
        try {
            history.clear();
            String stored = read(session());
            if (stored != null) {
                history.addAll(MAPPER.readValue(stored, new TypeReference<List<Map<String, Object>>>() {}));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Stored memory of " + session() + " is not a JSON list", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addMessage(String role, String content) {
        super.addMessage(role, content);
        save();
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        super.addMessage(message);
        save();
    }

    @Override
    public void replaceHistory(List<Map<String, Object>> newHistory) {
        super.replaceHistory(newHistory);
        save();
    }

    @Override
    public void clear() {
        super.clear();
        save();
    }

    @Override
    public void prune(int maxTokens) {
        super.prune(maxTokens);
        save();
    }

    private void save() {
        lock.lock();
        try {
            write(session(), MAPPER.writeValueAsString(new ArrayList<>(history)));
        } catch (IOException e) {
            throw new UncheckedIOException("Memory of " + session() + " cannot be written as JSON", e);
        } finally {
            lock.unlock();
        }
    }
}
