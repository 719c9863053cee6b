/*
 * Connects an agent's state, supplied through the StreamingContext callbacks, to three ways of
 * running a chat turn: a plain token stream, an event-reporting turn, and a streaming loop that
 * feeds tool results back to the model. The event turn runs the blocking LLM call on its own
 * daemon thread and emits a progress status about every five seconds. It then either records the
 * text reply or runs the requested tools over one static pool of eight daemon threads shared by
 * all instances, before asking the agent for a follow-up answer. The streaming loop runs tools one
 * after another for up to ten rounds. Every path reads the agent's memory store and most append to
 * it; cancellation, retrieval and wiring failures are found in an exception's cause chain and
 * rethrown rather than reported as tool failures.
 */
package com.zalsavan.agents.streaming;

import com.zalsavan.accountability.AccountabilityWiringException;
import com.zalsavan.agents.execution.AgentToolExecutor;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.events.ErrorEvent;
import com.zalsavan.events.RunEndEvent;
import com.zalsavan.events.RunStartEvent;
import com.zalsavan.events.StatusEvent;
import com.zalsavan.events.TextDeltaEvent;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.events.ZalsaVanEventPublisher;
import com.zalsavan.events.ToolCallEndEvent;
import com.zalsavan.events.ToolCallStartEvent;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatRequest;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.utils.ConversationTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming support for Agent.
 * 
 * This class provides streaming functionality for the Agent class including:
 * <ul>
 *   <li>{@link #streamChat(String)} - Simple text streaming</li>
 *   <li>{@link #chatWithEvents(String, Consumer)} - Event streaming for UI</li>
 *   <li>{@link #streamChatWithTools(String, String, Consumer)} - Streaming with tool support</li>
 * </ul>
 * 
 */
public class AgentStreamingSupport {

    private static final Logger logger = LoggerFactory.getLogger(AgentStreamingSupport.class);
    private static final ConversationTracer tracer = ConversationTracer.getInstance();

    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";
    /**
     * Caps the rounds in streamChatWithTools; each round that requests tools leads to one more
     * model call.
     */
    private static final int MAX_TOOL_ITERATIONS = 10;
    /**
     * Sets both the shared pool size and how many tool calls one event turn keeps in flight at
     * once.
     */
    private static final int MAX_EVENT_TOOL_CONCURRENCY = 8;
    /**
     * Static, so every instance and every concurrent turn submits to the same eight threads.
     */
    private static final ThreadPoolExecutor EVENT_TOOL_EXECUTOR =
            createEventToolExecutor();

    private final StreamingContext context;

    /**
     * Interface for accessing agent state for streaming.
     */
    public interface StreamingContext {
        String getAgentId();

        String getAgentName();

        LLMClient getAgentLLM();

        MemoryStore getAgentMemoryStore();

        /**
         * A null limit means chatWithEvents skips pruning.
         */
        Integer getContextTokenLimit();

        String getSystemPrompt();

        /**
         * Must be non-null for chatWithEvents, which streams over it; streamChatWithTools accepts
         * null or empty and then skips the capability check.
         */
        List<Map<String, Object>> getToolsForLLM();

        ZalsaVanEventPublisher getEventPublisher();

        /**
         * With no scope, submitEventToolCall skips the lease requirement.
         */
        default Optional<KnowledgeScope> getAgentKnowledgeScope() {
            return Optional.empty();
        }

        Object executeAction(String actionName, Map<String, Object> parameters);

        /**
         * The default drops the retrieval context and calls the two-argument form.
         */
        default Object executeAction(String actionName,
                Map<String, Object> parameters,
                ChatRetrievalContext retrievalContext) {
            return executeAction(actionName, parameters);
        }

        /**
         * Called after event-path tool runs with addToHistory true; its return value becomes that
         * turn's answer.
         */
        String chatInternal(String message, boolean addToHistory);

        /**
         * Turns every exception, including cancellation, into a failure result; unlike the
         * overload below it rethrows nothing.
         */
        default AgentToolExecutor.ToolCallResult executeToolCallWithHooks(
                ChatResponse.ToolCall toolCall) {
            try {
                Object res = executeAction(
                        toolCall.getName(), toolCall.getArguments());
                return AgentToolExecutor.ToolCallResult.success(
                        toolCall.getName(), res);
            } catch (Exception e) {
                return AgentToolExecutor.ToolCallResult.failure(
                        toolCall.getName(), e);
            }
        }

        default AgentToolExecutor.ToolCallResult executeToolCallWithHooks(
                ChatResponse.ToolCall toolCall,
                ChatRetrievalContext retrievalContext) {
            try {
                Object res = executeAction(
                        toolCall.getName(),
                        toolCall.getArguments(),
                        retrievalContext);
                return AgentToolExecutor.ToolCallResult.success(
                        toolCall.getName(), res);
            } catch (Exception e) {
                // Cancellation, retrieval, wiring and interrupt failures escape here, so only
                // ordinary tool errors become failure results.
                rethrowTerminalToolFailure(e);
                return AgentToolExecutor.ToolCallResult.failure(
                        toolCall.getName(), e);
            }
        }
    }

    public AgentStreamingSupport(StreamingContext context) {
        this.context = context;
    }

    /**
     * Sends the stored history as it is; neither the message nor the reply is written to memory.
     */
    public Stream<String> streamChat(String message) {
        LLMClient llm = context.getAgentLLM();
        if (llm == null) {
            throw new IllegalStateException("No LLM client configured");
        }
        String systemPrompt = context.getSystemPrompt();
        Optional<List<Map<String, Object>>> historyOpt =
                Optional.of(context.getAgentMemoryStore().getHistory());
        return llm.streamChat(ChatRequest.builder()
                .message(message)
                .systemPrompt(systemPrompt)
                .history(historyOpt.orElse(null))
                .build());
    }

    /**
     * Delegates with an empty retrieval context.
     */
    public String chatWithEvents(String message, Consumer<ZalsaVanEvent> eventConsumer) {
        return chatWithEvents(message, eventConsumer,
                ChatRetrievalContext.builder().build());
    }

    /**
     * RunStart is emitted before any work, so a consumer always sees a start; on failure it gets
     * an ErrorEvent, then a failed RunEnd with the elapsed milliseconds, and the same exception is
     * rethrown.
     */
    public String chatWithEvents(String message,
                                 Consumer<ZalsaVanEvent> eventConsumer,
                                 ChatRetrievalContext retrievalContext) {
        String runId = ZalsaVanEvent.generateEventId();
        String messageId = ZalsaVanEvent.generateEventId();
        long startTime = System.currentTimeMillis();

        eventConsumer.accept(RunStartEvent.of(runId, null,
                context.getAgentId(), context.getAgentName(), message));

        try {
            MemoryStore memoryStore = context.getAgentMemoryStore();
            // The user message is stored before pruning, so pruning counts it against the token
            // limit.
            memoryStore.addMessage(ROLE_USER, message);

            // Prune memory to prevent context window explosion
            Integer maxTokens = context.getContextTokenLimit();
            if (maxTokens != null) {
                memoryStore.prune(maxTokens);
            }

            Object response = invokeLLMWithEventsNoSpinner(
                    message, runId, messageId, eventConsumer);

            String result = processLLMResponseWithEvents(
                    response, runId, messageId, eventConsumer,
                    retrievalContext);

            long duration = System.currentTimeMillis() - startTime;
            eventConsumer.accept(RunEndEvent.completed(runId, result, duration));

            return result;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            eventConsumer.accept(ErrorEvent.fromException(runId, e));
            eventConsumer.accept(RunEndEvent.failed(runId, duration));
            throw e;
        }
    }

    /**
     * Every event of the turn is published under the given session id.
     */
    public String chatWithEvents(String message, String sessionId) {
        ZalsaVanEventPublisher publisher = context.getEventPublisher();
        if (publisher == null) {
            throw new IllegalStateException(
                    "No event publisher configured. Call setEventPublisher() first.");
        }
        return chatWithEvents(message, event -> publisher.publish(sessionId, event));
    }

    /**
     * Blocks until the model answers, emitting StatusEvents meanwhile; returns the client's raw
     * result, which the caller classifies as a String or a ChatResponse.
     */
    private Object invokeLLMWithEventsNoSpinner(String message, String runId,
                                                String messageId,
                                                Consumer<ZalsaVanEvent> eventConsumer) {
        String systemPrompt = context.getSystemPrompt();
        Optional<List<Map<String, Object>>> historyOpt =
                Optional.of(context.getAgentMemoryStore().getHistory());

        List<Map<String, Object>> toolDefs = context.getToolsForLLM();
        tracer.traceLLMRequest(context.getAgentName(), message,
                historyOpt.orElse(null), toolDefs);

        // Takes a tool's name from a top-level "name", else from a nested "function" map; for
        // example {"function":{"name":"search"}} gives "search", and a definition with neither
        // gives "<unnamed>".
        List<String> toolNames = toolDefs.stream()
                .map(t -> {
                    Object n = t.get("name");
                    if (n == null) {
                        Object fn = t.get("function");
                        if (fn instanceof Map<?, ?> fnMap) {
                            n = fnMap.get("name");
                        }
                    }
                    return n != null ? n.toString() : "<unnamed>";
                })
                .collect(Collectors.toList());
        eventConsumer.accept(StatusEvent.llmThinking(runId,
                context.getAgentName(), toolNames));

        long startTime = System.currentTimeMillis();

        AtomicBoolean done = new AtomicBoolean(false);
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<RuntimeException> error = new AtomicReference<>();

        LLMClient llm = context.getAgentLLM();
        // The call runs on a separate thread so the caller can keep emitting status while it
        // waits; the task is passed through AgentContext.wrap before it runs there.
        Thread llmThread = new Thread(AgentContext.wrap(() -> {
            try {
                result.set(llm.chat(ChatRequest.builder()
                        .message(message)
                        .systemPrompt(systemPrompt)
                        .history(historyOpt.orElse(null))
                        .tools(toolDefs)
                        .build()));
            } catch (RuntimeException failure) {
                error.set(failure);
            } finally {
                // Set in finally, so the wait loop ends whether the call returned or threw.
                done.set(true);
            }
        }));
        // A daemon thread does not keep the JVM alive if a model call hangs.
        llmThread.setDaemon(true);
        llmThread.setName("zalsavan-streaming-llm-" + context.getAgentName()
                + "-" + runId);
        llmThread.start();

        while (!done.get()) {
            try {
                // Wakes at least every five seconds; after about 10.4 s still running, the status
                // reads "LLM processing... (10s)".
                llmThread.join(5000);
                if (!done.get()) {
                    long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                    eventConsumer.accept(StatusEvent.processing(runId,
                            "LLM processing... (" + elapsed + "s)"));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt the flag is restored and waiting stops.
                break;
            }
        }
        try {
            // After a normal loop exit the worker has already set done, so this only waits for it
            // to finish; with the interrupt flag set it throws at once and the flag is restored
            // again.
            llmThread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (error.get() != null) {
            // The worker's failure is rethrown on the caller's thread so chatWithEvents reports
            // it.
            throw error.get();
        }
        return result.get();
    }

    /**
     * The whole reply is sent as one final TextDeltaEvent, not in increments; any response that is
     * neither a String nor a ChatResponse, null included, yields "" with nothing stored.
     */
    private String processLLMResponseWithEvents(Object response, String runId,
                                                String messageId,
                                                Consumer<ZalsaVanEvent> eventConsumer,
                                                ChatRetrievalContext retrievalContext) {
        MemoryStore memoryStore = context.getAgentMemoryStore();

        if (response instanceof String textResponse) {
            eventConsumer.accept(TextDeltaEvent.finalChunk(messageId, textResponse));
            tracer.traceLLMResponse(context.getAgentName(), textResponse);
            memoryStore.addMessage(ROLE_ASSISTANT, textResponse);
            return textResponse;
        }

        if (response instanceof ChatResponse chatResponse) {
            if (chatResponse.hasToolCalls()) {
                // The tool path writes no assistant message here; any history entry comes from
                // chatInternal.
                return executeToolCallsWithEvents(chatResponse, runId, messageId,
                        eventConsumer, retrievalContext);
            }

            String content = chatResponse.getContent();
            eventConsumer.accept(TextDeltaEvent.finalChunk(messageId, content));
            tracer.traceLLMResponse(context.getAgentName(), content);
            memoryStore.addMessage(ROLE_ASSISTANT, content);
            return content;
        }

        return "";
    }

    /**
     * Runs a sliding window of tool calls: parallelism = min(max(1, n), 8), so 3 calls start at
     * once, while 12 start 8 and submit one more as each finishes until all 12 are done.
     */
    private String executeToolCallsWithEvents(ChatResponse chatResponse, String runId,
                                              String messageId,
                                              Consumer<ZalsaVanEvent> eventConsumer,
                                              ChatRetrievalContext retrievalContext) {
        // Workers append concurrently, so the list must be thread-safe; entries arrive in
        // completion order, not request order.
        List<AgentToolExecutor.ToolCallResult> results =
                new CopyOnWriteArrayList<>();

        List<ChatResponse.ToolCall> toolCalls = chatResponse.getToolCalls();
        int parallelism = Math.min(Math.max(1, toolCalls.size()),
                MAX_EVENT_TOOL_CONCURRENCY);
        ExecutorCompletionService<Void> completions =
                new ExecutorCompletionService<>(EVENT_TOOL_EXECUTOR);
        List<Future<Void>> futures = new ArrayList<>();
        int nextToolCall = 0;
        try {
            while (nextToolCall < parallelism) {
                futures.add(submitEventToolCall(completions,
                        toolCalls.get(nextToolCall++), runId,
                        eventConsumer, retrievalContext, results));
            }
            // Takes exactly one completion per tool call; ExecutionExceptions mostly come from
            // terminal failures rethrown inside workers, which propagate from here, while others
            // are logged and the loop continues.
            for (int completed = 0; completed < toolCalls.size(); completed++) {
                try {
                    completions.take().get();
                    if (nextToolCall < toolCalls.size()) {
                        futures.add(submitEventToolCall(completions,
                                toolCalls.get(nextToolCall++), runId,
                                eventConsumer, retrievalContext, results));
                    }
                } catch (ExecutionException e) {
                    rethrowTerminalToolFailure(e);
                    logger.error("Error waiting for parallel tool call",
                            e.getCause());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException(
                    "event tool execution interrupted", e);
        } finally {
            // Cancels every future on any exit; finished ones are unaffected, and tasks still
            // running after an early exit are interrupted.
            futures.forEach(future -> future.cancel(true));
        }

        // Results recognised as search output, by a leading emoji or one of the fixed bold heading
        // markers, are returned directly, with no follow-up model call and no memory write.
        StringBuilder combinedSearchResults = new StringBuilder();
        for (AgentToolExecutor.ToolCallResult tcr : results) {
            if (tcr.isSuccess() && tcr.getResult() != null) {
                String resultStr = tcr.getResult().toString();
                if (resultStr.startsWith("📚") || resultStr.startsWith("🔍") ||
                    resultStr.contains("**Academic Search Results**") ||
                    resultStr.contains("**Search Results**") ||
                    resultStr.contains("**Akademik Arama Sonuçları**") ||
                    resultStr.contains("**Arama Sonuçları**")) {
                    
                    // Separator goes only between entries; results A and B give "A\n\n---\n\nB".
                    if (combinedSearchResults.length() > 0) {
                        combinedSearchResults.append("\n\n---\n\n");
                    }
                    combinedSearchResults.append(resultStr);
                }
            }
        }
        
        if (combinedSearchResults.length() > 0) {
            return combinedSearchResults.toString();
        }

        // Otherwise every result, failures included, is formatted for the model one per line and
        // sent through chatInternal.
        String resultsText = results.stream()
                .map(AgentToolExecutor.ToolCallResult::formatForLLM)
                .collect(Collectors.joining("\n"));

        return context.chatInternal(
                "Tool execution results:\n" + resultsText, true);
    }

    /**
     * The scope and lease check runs on the calling thread before submission, so a missing lease
     * fails before any tool starts.
     */
    private Future<Void> submitEventToolCall(
            ExecutorCompletionService<Void> completions,
            ChatResponse.ToolCall toolCall,
            String runId,
            Consumer<ZalsaVanEvent> eventConsumer,
            ChatRetrievalContext retrievalContext,
            List<AgentToolExecutor.ToolCallResult> results) {
        KnowledgeScope configured =
                context.getAgentKnowledgeScope().orElse(null);
        // The current lease is inherited only when the thread's current scope is the very same
        // instance as the configured one, compared by identity.
        KnowledgeScope.Lease parentLease =
                KnowledgeScope.current().orElse(null) == configured
                ? KnowledgeScope.currentLease().orElse(null) : null;
        if (configured != null && parentLease == null) {
            throw new IllegalStateException(
                    "KnowledgeScope event tools require an active turn lease");
        }
        return completions.submit(AgentContext.wrap(() -> {
            // Each worker gets its own forked lease, closed when the task ends; a null resource is
            // skipped by try-with-resources.
            try (KnowledgeScope.Lease workerLease =
                    parentLease == null ? null : parentLease.fork()) {
                String toolCallId = ZalsaVanEvent.generateEventId();
                long toolStartTime = System.currentTimeMillis();
                // Events are emitted from pool threads, so eventConsumer must accept calls from
                // several threads at once.
                eventConsumer.accept(ToolCallStartEvent.of(toolCallId,
                        toolCall.getName(), toolCall.getArguments()));
                try {
                    Object result = context.executeAction(
                            toolCall.getName(), toolCall.getArguments(),
                            retrievalContext);
                    long duration = System.currentTimeMillis() - toolStartTime;
                    eventConsumer.accept(ToolCallEndEvent.success(toolCallId,
                            toolCall.getName(), result, duration));
                    tracer.traceToolCall(context.getAgentName(),
                            toolCall.getName(), toolCall.getArguments(), result);
                    results.add(AgentToolExecutor.ToolCallResult.success(
                            toolCall.getName(), result));
                } catch (Exception e) {
                    // Terminal failures leave before any end or error event, failing the task so
                    // the completion loop rethrows them.
                    rethrowTerminalToolFailure(e);
                    long duration = System.currentTimeMillis() - toolStartTime;
                    eventConsumer.accept(ToolCallEndEvent.failure(toolCallId,
                            toolCall.getName(), e.getMessage(), duration));
                    eventConsumer.accept(ErrorEvent.toolError(runId,
                            toolCall.getName(), e.getMessage()));
                    tracer.traceError(context.getAgentName(),
                            "Tool " + toolCall.getName()
                                    + " failed: " + e.getMessage());
                    results.add(AgentToolExecutor.ToolCallResult.failure(
                            toolCall.getName(), e));
                }
                return null;
            }
        }));
    }

    /**
     * Core and maximum are both eight with a SynchronousQueue, so nothing is buffered: a
     * submission while all eight threads are busy is rejected with RejectedExecutionException by
     * AbortPolicy.
     */
    private static ThreadPoolExecutor createEventToolExecutor() {
        AtomicInteger threadSequence = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                MAX_EVENT_TOOL_CONCURRENCY, MAX_EVENT_TOOL_CONCURRENCY,
                0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    // Threads are numbered from one, as "zalsavan-event-tool-1".
                    thread.setName("zalsavan-event-tool-"
                            + threadSequence.incrementAndGet());
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Starts all eight threads up front so the first submissions find idle workers.
        executor.prestartAllCoreThreads();
        return executor;
    }

    /**
     * Chat with real-time streaming and tool support.
     * When the LLM calls tools, they are executed and results fed back
     * for the next iteration. Text and tool-call chunks are streamed to the handler.
     * 
     * @param message The user's message
     * @param handler Consumer for streaming chunks
     * @return The final complete response
     */
    public String streamChatWithTools(String message, Consumer<ChatChunk> handler) {
        return streamChatWithTools(message, context.getSystemPrompt(), handler,
                ChatRetrievalContext.builder().build());
    }

    /**
     * Uses an empty retrieval context.
     */
    public String streamChatWithTools(String message, String requestSystemPrompt,
                                      Consumer<ChatChunk> handler) {
        return streamChatWithTools(message, requestSystemPrompt, handler,
                ChatRetrievalContext.builder().build());
    }

    /**
     * Each round streams one model call; content and tool-call chunks go to the handler, collected
     * tool calls are run in order through executeToolCallWithHooks, and their formatted results
     * become the next round's message.
     */
    public String streamChatWithTools(String message, String requestSystemPrompt,
                                      Consumer<ChatChunk> handler,
                                      ChatRetrievalContext retrievalContext) {
        LLMClient llm = context.getAgentLLM();
        if (llm == null) {
            throw new IllegalStateException("No LLM client configured");
        }
        MemoryStore memoryStore = context.getAgentMemoryStore();

        List<Map<String, Object>> toolDefs = context.getToolsForLLM();
        // Fail fast if tools are declared but the provider does not
        // advertise tool calling.
        if (toolDefs != null && !toolDefs.isEmpty()) {
            // Fails before any request when tools are declared but the client does not report tool
            // calling.
            llm.getCapabilities().requireToolCalling();
        }
        StringBuilder fullResponse = new StringBuilder();

        for (int iteration = 0; iteration < MAX_TOOL_ITERATIONS; iteration++) {
            List<ChatResponse.ToolCall> pendingToolCalls = new ArrayList<>();
            StringBuilder iterationText = new StringBuilder();
            boolean isFirstIteration = (iteration == 0);
            // Later iterations send the tool results of the previous iteration, which are also
            // written to history at its end.
            String currentMessage = message;
            // History is reread every round, so it includes the assistant text and tool results
            // stored at the end of the previous round.
            List<Map<String, Object>> currentHistory = memoryStore.getHistory();

            llm.streamChatWithHandler(
                    ChatRequest.builder()
                            .message(currentMessage)
                            .systemPrompt(requestSystemPrompt)
                            .history(currentHistory)
                            .tools(toolDefs)
                            .build(), chunk -> {
                        if (chunk.isContent()) {
                            handler.accept(chunk);
                            iterationText.append(chunk.getContent());
                        } else if (chunk.isToolCall()) {
                            chunk.getToolCall().ifPresent(pendingToolCalls::add);
                            handler.accept(chunk);
                        } else if (chunk.isStart() && isFirstIteration) {
                            handler.accept(chunk);
                        }
                    });

            // A round without tool calls ends the turn; the stored and returned text is only this
            // round's content, since earlier rounds' text is never added to fullResponse.
            if (pendingToolCalls.isEmpty()) {
                String text = iterationText.toString();
                fullResponse.append(text);
                memoryStore.addMessage(ROLE_ASSISTANT, fullResponse.toString());
                handler.accept(ChatChunk.done(ChatChunk.FinishReason.STOP, 0));
                tracer.traceLLMResponse(context.getAgentName(), fullResponse.toString());
                return fullResponse.toString();
            }

            List<AgentToolExecutor.ToolCallResult> results = new ArrayList<>();
            for (ChatResponse.ToolCall toolCall : pendingToolCalls) {
                AgentToolExecutor.ToolCallResult result =
                        context.executeToolCallWithHooks(toolCall,
                                retrievalContext);
                results.add(result);
                tracer.traceToolCall(context.getAgentName(), toolCall.getName(),
                        toolCall.getArguments(), result.getResult());
            }

            String resultsText = results.stream()
                    .map(AgentToolExecutor.ToolCallResult::formatForLLM)
                    .collect(Collectors.joining("\n"));
            // Stores this round's assistant text, then the tool results as a user message, in that
            // order, so history alternates roles before the next call.
            memoryStore.addMessage(ROLE_ASSISTANT, iterationText.toString());
            memoryStore.addMessage(ROLE_USER, "Tool execution results:\n" + resultsText);
            message = "Tool execution results:\n" + resultsText;
        }

        // Reached only when all ten rounds asked for tools; the handler still gets a done chunk.
        logger.warn("Agent {} reached max streaming tool iterations ({})",
                context.getAgentName(), MAX_TOOL_ITERATIONS);
        handler.accept(ChatChunk.done(ChatChunk.FinishReason.STOP, 0));
        return fullResponse.toString();
    }

    /**
     * Walks the cause chain and throws the first terminal failure it meets, checking each link
     * against the types in turn; for example an ExecutionException wrapping a RuntimeException
     * wrapping a RetrievalException throws the RetrievalException. If none is found it returns
     * normally and the caller treats the failure as ordinary.
     */
    private static void rethrowTerminalToolFailure(Throwable failure) {
        // The identity set stops the walk on a cause chain that loops back on itself.
        Set<Throwable> visited =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure;
                current != null && visited.add(current);
                current = current.getCause()) {
            if (current instanceof CancellationException) {
                throw (CancellationException) current;
            }
            if (current instanceof java.util.concurrent.CancellationException) {
                throw (java.util.concurrent.CancellationException) current;
            }
            if (current instanceof RetrievalException) {
                throw (RetrievalException) current;
            }
            if (current instanceof AccountabilityWiringException) {
                throw (AccountabilityWiringException) current;
            }
            // An InterruptedException restores the thread's interrupt flag and is rethrown wrapped
            // in this package's CancellationException.
            if (current instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new CancellationException(
                        "thread interrupted", (InterruptedException) current);
            }
        }
    }
}
