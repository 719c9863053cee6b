package com.zalsavan.agents.lifecycle;

import com.zalsavan.agents.Agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors agent idle timeouts and triggers callbacks.
 *
 * <p>Each agent can have a timeout configured. If no activity occurs within
 * the timeout period, the callback registered for the agent is invoked.
 *
 * <p>Thread-safe singleton implementation using ScheduledExecutorService.
 */
public final class IdleMonitor {

    private static final Logger logger = LoggerFactory.getLogger(IdleMonitor.class);
    private static final IdleMonitor INSTANCE = new IdleMonitor();

    private final ScheduledExecutorService scheduler;
    private final Map<String, TimerEntry> timers;

    private IdleMonitor() {
        this.timers = new ConcurrentHashMap<>();
        // One daemon thread runs every idle timer, so callbacks run one at a time and a slow
        // callback delays the others; being a daemon it does not keep the JVM alive.
        this.scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "IdleMonitor-Scheduler");
            t.setDaemon(true);
            return t;
        });
        logger.info("IdleMonitor initialized");
    }

    public static IdleMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Starts monitoring an agent for idle timeout.
     *
     * @param agent the agent to monitor
     * @param timeoutMs timeout in milliseconds
     * @param onIdle callback to execute on idle
     */
    public void startMonitoring(Agent agent, int timeoutMs, Runnable onIdle) {
        if (agent == null) {
            throw new IllegalArgumentException("Agent cannot be null");
        }
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("Timeout must be positive");
        }
        if (onIdle == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        // The agent id is the map key, so two agents that return the same id share one timer and
        // the later call replaces the earlier.
        String agentId = agent.id();

        // Cancel existing timer if any
        stopMonitoring(agent);

        // Schedule new timeout
        ScheduledFuture<?> future = scheduler.schedule(
            () -> executeIdleCallback(agentId, onIdle),
            timeoutMs,
            TimeUnit.MILLISECONDS
        );

        // The put comes after scheduling, so a timeout shorter than this gap can fire before the
        // entry exists; the callback then finds no entry and returns without running.
        timers.put(agentId, new TimerEntry(future, timeoutMs, onIdle, System.currentTimeMillis()));

        logger.debug("Started idle monitoring for agent {} (timeout: {}ms)",
            agentId, timeoutMs);
    }

    /**
     * Resets the idle timer for an agent (called on activity).
     *
     * @param agent the agent with activity
     */
    public void resetTimer(Agent agent) {
        if (agent == null) {
            return;
        }

        String agentId = agent.id();
        // A concurrent stop or timeout between this get and the put below can be undone, because
        // the put re-adds an entry with a live timer.
        TimerEntry entry = timers.get(agentId);

        if (entry == null) {
            return; // Not being monitored
        }

        // Cancel existing timer
        entry.future.cancel(false);

        // Reschedule
        ScheduledFuture<?> newFuture = scheduler.schedule(
            () -> executeIdleCallback(agentId, entry.onIdle),
            entry.timeoutMs,
            TimeUnit.MILLISECONDS
        );

        // lastActivity is refreshed here, so getIdleTime counts from the most recent reset, not
        // from when monitoring started.
        timers.put(agentId, new TimerEntry(newFuture, entry.timeoutMs, entry.onIdle, System.currentTimeMillis()));

        logger.trace("Reset idle timer for agent {}", agentId);
    }

    /**
     * Stops monitoring an agent.
     *
     * @param agent the agent to stop monitoring
     */
    public void stopMonitoring(Agent agent) {
        if (agent == null) {
            return;
        }

        String agentId = agent.id();
        TimerEntry entry = timers.remove(agentId);

        if (entry != null) {
            entry.future.cancel(false);
            logger.debug("Stopped idle monitoring for agent {}", agentId);
        }
    }

    /**
     * Checks if an agent is being monitored.
     */
    public boolean isMonitoring(Agent agent) {
        return agent != null && timers.containsKey(agent.id());
    }

    /**
     * Gets the time since last activity for an agent.
     *
     * @param agent the agent
     * @return milliseconds since last activity, or -1 if not monitored
     */
    public long getIdleTime(Agent agent) {
        if (agent == null) {
            return -1;
        }

        TimerEntry entry = timers.get(agent.id());
        if (entry == null) {
            return -1;
        }

        // For example, with a last activity at 10,000 ms and a current time of 12,500 ms, this
        // returns 2,500.
        return System.currentTimeMillis() - entry.lastActivity;
    }

    /**
     * Gets the configured timeout for an agent.
     *
     * @param agent the agent
     * @return timeout in milliseconds, or -1 if not monitored
     */
    public int getTimeout(Agent agent) {
        if (agent == null) {
            return -1;
        }

        TimerEntry entry = timers.get(agent.id());
        return entry != null ? entry.timeoutMs : -1;
    }

    /**
     * Executes the idle callback; the entry stays, so the next activity re-arms the timer.
     */
    private void executeIdleCallback(String agentId, Runnable onIdle) {
        // A timer that fires after stop or clear finds nothing and skips the callback.
        TimerEntry entry = timers.get(agentId);
        if (entry == null) {
            return; // Already stopped
        }

        logger.info("Agent {} idle timeout reached", agentId);

        try {
            // Exceptions are caught so that one failing callback does not break the scheduler
            // thread for the other timers.
            onIdle.run();
        } catch (Exception e) {
            logger.error("Error executing idle callback for agent {}", agentId, e);
        }
    }

    /**
     * Shuts down the monitor and cancels all timers.
     */
    public void shutdown() {
        logger.info("Shutting down IdleMonitor");

        // Drop all active timers
        timers.clear();

        // Shutdown scheduler
        scheduler.shutdownNow();
    }

    /**
     * Gets number of agents being monitored.
     */
    public int getMonitoredCount() {
        return timers.size();
    }

    /**
     * Clears all monitoring.
     */
    public void clear() {
        logger.warn("Clearing all idle monitoring");
        // Cancel with false lets a callback that has already started finish running.
        timers.values().forEach(entry -> entry.future.cancel(false));
        timers.clear();
    }

    /**
     * Timer entry for tracking scheduled timeouts.
     */
    private record TimerEntry(
        ScheduledFuture<?> future,
        int timeoutMs,
        Runnable onIdle,
        long lastActivity
    ) {}
}
