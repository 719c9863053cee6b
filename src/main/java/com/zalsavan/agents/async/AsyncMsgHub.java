package com.zalsavan.agents.async;

import com.zalsavan.agents.Agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async communication hub for multi-agent coordination.
 *
 * <p>AsyncMsgHub enables broadcasts and async collection
 * of agent responses, using virtual threads for efficient concurrency.</p>
 *
 * <h2>Features</h2>
 * <ul>
 *   <li><b>Broadcast</b> - Send to all agents, discarding responses</li>
 *   <li><b>Async Pipeline</b> - Chain agent responses asynchronously</li>
 *   <li><b>Parallel Execution</b> - Run all agents concurrently</li>
 * </ul>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * AsyncMsgHub hub = AsyncMsgHub.create(analyzer, writer, reviewer);
 *
 * // Broadcast
 * hub.broadcast("New data available for analysis");
 *
 * // Async pipeline - sequential
 * CompletableFuture<List<String>> results = hub.sequentialPipeline("Input");
 *
 * // Parallel execution - all agents process simultaneously
 * CompletableFuture<List<String>> parallelResults = hub.parallelPipeline("Input");
 * }</pre>
 *
 * @see AsyncAgent
 */
public class AsyncMsgHub implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AsyncMsgHub.class);

    private final CopyOnWriteArrayList<Agent> participants;
    private final ExecutorService executor;
    private volatile boolean closed = false;

    /**
     * Creates a new hub with the given participants.
     *
     * @param participants Initial set of agents
     */
    public AsyncMsgHub(List<Agent> participants) {
        // Copy-on-write lets add and remove run while pipelines iterate; a running loop keeps
        // seeing the snapshot it started with.
        this.participants = new CopyOnWriteArrayList<>(participants);
        // One virtual thread per task, so a blocking agent.chat call does not starve other agents.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
    }

    /**
     * Creates a hub with the given agents.
     *
     * @param agents Agents to include
     * @return New AsyncMsgHub instance
     */
    public static AsyncMsgHub create(Agent... agents) {
        // List.of rejects null agents, so create fails fast on a null argument.
        return new AsyncMsgHub(List.of(agents));
    }

    /**
     * Adds an agent to the hub.
     *
     * @param agent Agent to add
     */
    public void add(Agent agent) {
        Objects.requireNonNull(agent, "agent");
        participants.add(agent);
        log.debug("Added agent {} to hub, total: {}", agent.getAgentName(), participants.size());
    }

    /**
     * Removes an agent from the hub.
     *
     * @param agent Agent to remove
     * @return true if removed, false if not found
     */
    public boolean remove(Agent agent) {
        // No closed check: add and remove still work after close, though every operation then
        // throws.
        boolean removed = participants.remove(agent);
        if (removed) {
            log.debug("Removed agent {} from hub, total: {}", agent.getAgentName(), participants.size());
        }
        return removed;
    }

    /**
     * Gets the list of participants.
     *
     * @return Immutable list of participating agents
     */
    public List<Agent> getParticipants() {
        return List.copyOf(participants);
    }

    /**
     * Broadcast to all agents.
     *
     * <p>Sends the message to all agents concurrently. Responses are discarded
     * and failures are logged. Use for announcements or triggers.</p>
     *
     * @param message Message to broadcast
     * @return CompletableFuture that completes when all agents have processed the message
     */
    public CompletableFuture<Void> broadcast(String message) {
        checkNotClosed();

        // Each agent runs in its own task; per-agent failures are logged and swallowed, so the
        // returned future completes normally even when agents fail.
        List<CompletableFuture<Void>> futures = participants.stream()
            .map(agent -> CompletableFuture.runAsync(() -> {
                try {
                    agent.chat("[ANNOUNCEMENT] " + message);
                } catch (Exception e) {
                    log.warn("Agent {} failed to process broadcast: {}", agent.getAgentName(), e.getMessage());
                }
            }, executor))
            .toList();

        // With no participants, allOf over an empty array completes at once.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Sequential pipeline - each agent receives the input plus all previous responses.
     *
     * <p>Chains agents in order: agent1 -> agent2 -> agent3 -> ...</p>
     *
     * @param input Initial input to the pipeline
     * @return CompletableFuture with list of all intermediate results
     */
    public CompletableFuture<List<String>> sequentialPipeline(String input) {
        checkNotClosed();

        // The whole chain runs as one task so agents are called strictly in order, each after the
        // previous reply.
        return CompletableFuture.supplyAsync(() -> {
            List<String> responses = new ArrayList<>();
            StringBuilder context = new StringBuilder(input);

            for (Agent agent : participants) {
                try {
                    String response = agent.chat(context.toString());
                    responses.add(response);
                    // Context grows with every reply, e.g. input "X" followed by agent A replying
                    // "Y" gives "X\n\nA: Y" for the next agent; failed agents add nothing to the
                    // context.
                    context.append("\n\n").append(agent.getAgentName()).append(": ").append(response);
                } catch (Exception e) {
                    log.warn("Agent {} failed in pipeline: {}", agent.getAgentName(), e.getMessage());
                    // A failed agent still occupies its slot, so the result list always has one
                    // entry per participant seen.
                    responses.add("ERROR: " + e.getMessage());
                }
            }

            return responses;
        }, executor);
    }

    /**
     * Parallel execution - all agents process the same input simultaneously.
     *
     * @param input Input sent to all agents
     * @return CompletableFuture with list of all responses, in participant order
     */
    public CompletableFuture<List<String>> parallelPipeline(String input) {
        checkNotClosed();

        List<CompletableFuture<String>> futures = participants.stream()
            .map(agent -> CompletableFuture.supplyAsync(() -> {
                try {
                    return agent.chat(input);
                } catch (Exception e) {
                    log.warn("Agent {} failed in parallel pipeline: {}", agent.getAgentName(), e.getMessage());
                    return "ERROR: " + e.getMessage();
                }
            }, executor))
            .toList();

        // Results are collected in participant order, not completion order; join cannot throw
        // because each task turns exceptions into "ERROR: ..." strings.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList()));
    }

    /**
     * Group discussion - agents take turns responding to each other.
     *
     * <p>Each agent responds to the previous statement, in sequence, for N rounds.</p>
     *
     * @param topic Discussion topic
     * @param rounds Number of rounds
     * @return CompletableFuture with complete transcript
     */
    public CompletableFuture<String> discuss(String topic, int rounds) {
        checkNotClosed();

        return CompletableFuture.supplyAsync(() -> {
            StringBuilder transcript = new StringBuilder();
            transcript.append("TOPIC: ").append(topic).append("\n\n");

            String lastMessage = topic;
            // Each agent sees only the most recent successful reply, not the whole transcript; a
            // failing agent is skipped and lastMessage stays as it was. Zero or negative rounds
            // give a transcript with only the topic line.
            for (int round = 0; round < rounds; round++) {
                for (Agent agent : participants) {
                    try {
                        String prompt = String.format(
                            "You are in a group discussion about: %s\n\n" +
                            "Previous statement: %s\n\n" +
                            "Your response:",
                            topic, lastMessage
                        );

                        String response = agent.chat(prompt);
                        transcript.append("[").append(agent.getAgentName()).append("]: ")
                            .append(response).append("\n\n");
                        lastMessage = response;
                    } catch (Exception e) {
                        log.warn("Agent {} failed in discussion: {}", agent.getAgentName(), e.getMessage());
                    }
                }
            }

            return transcript.toString();
        }, executor);
    }

    /**
     * Returns the number of participants.
     *
     * @return Agent count
     */
    public int size() {
        return participants.size();
    }

    /**
     * Returns whether the hub is empty.
     *
     * @return true if no participants
     */
    public boolean isEmpty() {
        return participants.isEmpty();
    }

    /**
     * Only new operations are refused after close; already submitted tasks keep running.
     */
    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("AsyncMsgHub is closed");
        }
    }

    @Override
    public void close() {
        // shutdown does not interrupt running tasks, so pending futures may still complete.
        closed = true;
        executor.shutdown();
        participants.clear();
    }
}
