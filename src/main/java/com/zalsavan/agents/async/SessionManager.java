package com.zalsavan.agents.async;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.interrupt.AgentCheckpoint;
import com.zalsavan.state.Checkpointer;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages agent session lifecycles including pause and resume.
 *
 * <h3>Features:</h3>
 * <ul>
 *   <li>Session creation and tracking</li>
 *   <li>Pause/resume with checkpoint integration</li>
 *   <li>Session metadata</li>
 * </ul>
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * SessionManager manager = new SessionManager(checkpointer);
 *
 * // Start a session
 * String sessionId = manager.startSession(agent);
 *
 * // Pause the session
 * Optional<AgentCheckpoint> checkpoint = manager.pauseSession(sessionId);
 *
 * // Resume when ready
 * manager.resumeSession(sessionId, agent);
 *
 * // End the session
 * manager.endSession(sessionId);
 * }</pre>
 */
public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    private final Checkpointer checkpointer;
    private final Map<String, SessionInfo> activeSessions;
    private final Duration autoCheckpointInterval;

    /**
     * Creates a new SessionManager with default settings.
     *
     * @param checkpointer the checkpointer for state persistence
     */
    public SessionManager(Checkpointer checkpointer) {
        // Sessions built with this constructor use a five-minute auto-checkpoint interval. The
        // interval is only stored here and nothing in this class reads it back.
        this(checkpointer, Duration.ofMinutes(5));
    }

    /**
     * Creates a new SessionManager with custom auto-checkpoint interval.
     *
     * @param checkpointer the checkpointer for state persistence
     * @param autoCheckpointInterval interval for automatic checkpointing
     */
    public SessionManager(Checkpointer checkpointer, Duration autoCheckpointInterval) {
        this.checkpointer = Objects.requireNonNull(checkpointer, "checkpointer");
        // No null check is made on the interval, so a null value is accepted here as it stands.
        this.autoCheckpointInterval = autoCheckpointInterval;
        // A concurrent map lets sessions be started, looked up and ended from several threads
        // without an outer lock. Changes to a single session are guarded by locking its
        // SessionInfo.
        this.activeSessions = new ConcurrentHashMap<>();
    }

    /**
     * Starts a new agent session.
     *
     * @param agent the agent to manage
     * @return the session ID
     */
    public String startSession(Agent agent) {
        Objects.requireNonNull(agent, "agent");
        // A random UUID keeps session IDs unique without coordination. The same agent can
        // therefore hold several sessions at once.
        String sessionId = UUID.randomUUID().toString();

        SessionInfo info = new SessionInfo(
            sessionId,
            agent.getAgentId(),
            Instant.now(),
            SessionState.ACTIVE
        );

        activeSessions.put(sessionId, info);
        log.info("Started session {} for agent {}", sessionId, agent.getAgentName());

        return sessionId;
    }

    /**
     * Pauses an active session and creates a checkpoint.
     *
     * @param sessionId the session to pause
     * @return the checkpoint, or empty if session not found
     */
    public Optional<AgentCheckpoint> pauseSession(String sessionId) {
        SessionInfo info = activeSessions.get(sessionId);
        if (info == null) {
            log.warn("Session {} not found", sessionId);
            return Optional.empty();
        }

        // The lock on this session's info makes the ACTIVE check and the move to PAUSED one step.
        // Without it, two concurrent pauses could both pass the check and both write a checkpoint.
        synchronized (info) {
            if (info.getState() != SessionState.ACTIVE) {
                log.warn("Session {} is not active (state: {})", sessionId, info.getState());
                return Optional.empty();
            }

            // Create checkpoint
            String checkpointId = sessionId + "_" + System.currentTimeMillis();
            AgentCheckpoint checkpoint = AgentCheckpoint.builder()
                .checkpointId(checkpointId)
                .agentId(info.agentId)
                .build();

            // Persist to checkpointer
            try {
                Map<String, Object> state = Map.of(
                    "agentId", info.agentId,
                    "checkpointId", checkpointId
                );
                Map<String, Object> metadata = Map.of(
                    "pausedAt", Instant.now().toString(),
                    "type", "session_pause"
                );
                // The session ID serves as the checkpointer's thread key. That lets resumeSession
                // and endSession find or delete this state by session ID alone.
                checkpointer.put(sessionId, checkpointId, state, metadata);
            } catch (Exception e) {
                // A failed save is logged and the session stays ACTIVE, with no checkpoint
                // returned, so a paused session always has its state persisted.
                log.error("Failed to save checkpoint for session {}", sessionId, e);
                return Optional.empty();
            }

            // Update state
            info.setState(SessionState.PAUSED);
            info.setPausedAt(Instant.now());

            log.info("Paused session {} with checkpoint", sessionId);
            return Optional.of(checkpoint);
        }
    }

    /**
     * Resumes a paused session.
     *
     * @param sessionId the session to resume
     * @param agent the agent to resume with
     * @return whether the session was resumed successfully
     */
    public boolean resumeSession(String sessionId, Agent agent) {
        SessionInfo info = activeSessions.get(sessionId);
        // An unknown ID falls back to the checkpointer, so a session whose info was dropped from
        // memory can be rebuilt from its saved state.
        if (info == null) {
            // Try to restore from checkpointer
            try {
                // A null checkpoint ID is passed here. Which checkpoint for the session this
                // selects is decided by the checkpointer.
                Checkpointer.CheckpointTuple tuple = checkpointer.getTuple(sessionId, null);
                if (tuple == null || tuple.state() == null) {
                    return false;
                }

                // Restore session info from persisted state
                String agentId = (String) tuple.state().get("agentId");
                if (agentId == null) {
                    return false;
                }

                // The rebuilt session starts as ACTIVE with a fresh start time and a resume count
                // of 0. The original start time and pause history are not restored.
                info = new SessionInfo(
                    sessionId,
                    agentId,
                    Instant.now(),
                    SessionState.ACTIVE
                );

                // putIfAbsent lets only one racing thread install the rebuilt info. A loser still
                // reports success because the session now exists either way.
                SessionInfo existing = activeSessions.putIfAbsent(sessionId, info);
                if (existing != null) {
                    log.debug("Session {} already restored by another thread", sessionId);
                    // A session restored from the checkpointer returns true without checking the
                    // given agent, which is unused on this path.
                    return true;
                }

                log.info("Restored session {} from checkpoint", sessionId);
                return true;

            } catch (Exception e) {
                log.error("Failed to load session {} from checkpoint", sessionId, e);
                return false;
            }
        }

        // The same per-session lock as pauseSession, so a pause and a resume cannot interleave.
        synchronized (info) {
            if (info.getState() != SessionState.PAUSED) {
                log.warn("Session {} is not paused (state: {})", sessionId, info.getState());
                return false;
            }

            info.setState(SessionState.ACTIVE);
            info.setResumedAt(Instant.now());
            info.incrementResumeCount();

            log.info("Resumed session {}", sessionId);
            return true;
        }
    }

    /**
     * Ends an active or paused session.
     *
     * @param sessionId the session to end
     */
    public void endSession(String sessionId) {
        // Removing the session first means concurrent calls see it as gone right away. Only one
        // caller gets the info back, so the cleanup below runs once.
        SessionInfo info = activeSessions.remove(sessionId);
        if (info != null) {
            // This state change is made outside the session lock, on an object no longer in the
            // map.
            info.setState(SessionState.ENDED);
            info.setEndedAt(Instant.now());

            // Clean up checkpoint
            try {
                // The persisted checkpoint is deleted even for paused sessions. Once a session has
                // ended, resumeSession can no longer restore it.
                checkpointer.delete(sessionId);
            } catch (Exception e) {
                // Delete failures are logged at debug level without the exception, and ending the
                // session still completes.
                log.debug("Failed to delete checkpoint for session {}", sessionId);
            }

            log.info("Ended session {} (duration: {})", sessionId, info.getDuration());
        }
    }

    /**
     * Gets information about a session.
     *
     * @param sessionId the session ID
     * @return session info, or empty if not found
     */
    public Optional<SessionInfo> getSessionInfo(String sessionId) {
        // Ended sessions have been removed from the map, so an empty result covers both unknown
        // and ended sessions.
        return Optional.ofNullable(activeSessions.get(sessionId));
    }

    /**
     * Gets the number of active sessions.
     */
    public int getActiveSessionCount() {
        // PAUSED sessions are in the map but are not counted here. This count can therefore be
        // lower than the number of tracked sessions.
        return (int) activeSessions.values().stream()
            .filter(s -> s.state == SessionState.ACTIVE)
            .count();
    }

    /**
     * Checks if a session exists.
     */
    public boolean hasSession(String sessionId) {
        return activeSessions.containsKey(sessionId);
    }

    /**
     * Session states.
     */
    public enum SessionState {
        ACTIVE,
        PAUSED,
        ENDED
    }

    /**
     * Information about a session.
     */
    public static class SessionInfo {
        private final String sessionId;
        private final String agentId;
        private final Instant startedAt;
        /**
         * The volatile fields let readers that take no lock, such as getters and the count stream,
         * see state written under the lock.
         */
        private volatile SessionState state;
        private volatile Instant pausedAt;
        private volatile Instant resumedAt;
        private volatile Instant endedAt;
        private final AtomicInteger resumeCount;

        SessionInfo(String sessionId, String agentId, Instant startedAt, SessionState state) {
            this.sessionId = sessionId;
            this.agentId = agentId;
            this.startedAt = startedAt;
            this.state = state;
            this.resumeCount = new AtomicInteger(0);
        }

        public String getSessionId() { return sessionId; }
        public String getAgentId() { return agentId; }
        public Instant getStartedAt() { return startedAt; }
        public SessionState getState() { return state; }
        public Optional<Instant> getPausedAt() { return Optional.ofNullable(pausedAt); }
        public Optional<Instant> getResumedAt() { return Optional.ofNullable(resumedAt); }
        public Optional<Instant> getEndedAt() { return Optional.ofNullable(endedAt); }
        public int getResumeCount() { return resumeCount.get(); }

        void setState(SessionState state) { this.state = state; }
        void setPausedAt(Instant pausedAt) { this.pausedAt = pausedAt; }
        void setResumedAt(Instant resumedAt) { this.resumedAt = resumedAt; }
        void setEndedAt(Instant endedAt) { this.endedAt = endedAt; }
        void incrementResumeCount() { resumeCount.incrementAndGet(); }

        /**
         * Gets the total duration of the session.
         */
        public Duration getDuration() {
            // While a session is running, its duration is measured up to the current time. Once it
            // has ended, the duration is fixed at endedAt.
            Instant end = endedAt != null ? endedAt : Instant.now();
            return Duration.between(startedAt, end);
        }
    }
}
