package com.zalsavan.eval.hooks;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * One eval session of an agent, passed to every {@link EvalHook} callback.
 *
 * <p>Created when the session starts; {@link #complete(String)} marks its end when the agent
 * stops. The context stays readable after completion.
 */
public final class EvalContext {

    private final String sessionId;
    private final String agentId;
    private final Instant startedAt;
    /**
     * Both fields are volatile, so a thread reading them after complete sees the written values
     * without locking.
     */
    private volatile Instant completedAt;
    private volatile String status;

    private EvalContext(String sessionId, String agentId) {
        // Null ids fail here with a NullPointerException that names the field.
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.agentId = Objects.requireNonNull(agentId, "agentId");
        // The start time is fixed when create is called.
        this.startedAt = Instant.now();
    }

    /** Starts a session for an agent. */
    public static EvalContext create(String sessionId, String agentId) {
        return new EvalContext(sessionId, agentId);
    }

    /**
     * Marks the session completed with a final status. A later call replaces the status and
     * completion time.
     */
    public void complete(String status) {
        // status is written before completedAt. A reader that sees completedAt set therefore also
        // sees the status from that same call.
        this.status = status;
        this.completedAt = Instant.now();
    }

    public String sessionId() { return sessionId; }

    public String agentId() { return agentId; }

    public Instant startedAt() { return startedAt; }

    /** @return the completion time, or empty while the session runs */
    public Optional<Instant> completedAt() { return Optional.ofNullable(completedAt); }

    /** @return the final status, or {@code null} while the session runs */
    public String status() { return status; }
}
