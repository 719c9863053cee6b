/*
 * Sits between an agent's public chat, streaming and action API and the delegates that do the
 * work: the tool executor, chat orchestrator and streaming support. Each delegate gets this
 * instance as its callback context, so calls flow out to a delegate and back through the accessor
 * methods here, which forward to the supplied OrchestratorContext. Around the delegated work the
 * orchestrator handles memory storage and pruning, activity notification, eval hooks, spinner
 * display and context-graph decision traces. It also owns two swappable chat-knowledge bindings
 * under one lock; shutdown closes them for good, and any binding set after that is closed and
 * rejected.
 */
package com.zalsavan.agents.orchestration;

import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.actions.model.ActionRequest;
import com.zalsavan.actions.model.ActionResponse;
import com.zalsavan.agents.chat.AgentChatOrchestrator;
import com.zalsavan.agents.ensemble.AgentEnsembleExecutor;
import com.zalsavan.agents.execution.AgentToolExecutor;
import com.zalsavan.agents.execution.ToolCallFilter;
import com.zalsavan.agents.execution.ToolCallListener;
import com.zalsavan.agents.output.AgentOutputFormatter;
import com.zalsavan.agents.resilience.AgentResilienceManager;
import com.zalsavan.agents.streaming.AgentStreamingSupport;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.context.decision.DecisionOutcome;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTrigger;
import com.zalsavan.eval.hooks.EvalContext;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.events.ZalsaVanEventPublisher;
import com.zalsavan.events.handler.EventHandlerRegistry;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatRequest;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.parser.OutputParser;
import com.zalsavan.rag.ChatKnowledgeBinding;
import com.zalsavan.rag.ChatKnowledgeContext;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievedContextRenderer;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.RetryPolicy;
import com.zalsavan.resilience.recovery.AgentRecoveryManager;
import com.zalsavan.resilience.recovery.AgentStateRecoveryManager;
import com.zalsavan.roles.Role;
import com.zalsavan.schema.ToolSchemaGenerator;
import com.zalsavan.utils.Spinner;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the three callback interfaces the delegates need, so one instance serves as the
 * shared context for the tool executor, chat orchestrator and streaming support built in the
 * constructor.
 */
public final class AgentOrchestrator
        implements AgentToolExecutor.AgentContext, AgentChatOrchestrator.ChatContext, AgentStreamingSupport.StreamingContext {

    /**
     * Log lines here record lengths, action names and exception class names, not message text or
     * exception messages.
     */
    private static final Logger logger = LoggerFactory.getLogger(AgentOrchestrator.class);

    // ====== Spinner coordination (per-thread, shared within a chat session) ======
    private static final ThreadLocal<Spinner> activeSpinner = new ThreadLocal<>();

    // ====== Context ======
    public interface OrchestratorContext {
        // Identity
        String getAgentId();
        /**
         * Identity, service and hook accessors that the orchestrator mostly forwards unchanged to
         * its delegates through the overrides below.
         */
        String getAgentName();
        Class<?> getAgentClass();

        // Sub-services
        LLMClient getAgentLLM();
        MemoryStore getAgentMemoryStore();
        ActionExecutor getAgentActionExecutor();
        ToolSchemaGenerator getAgentSchemaGenerator();
        List<Role> getAgentRoles();

        /** Agent knowledge sources (default empty). */
        default List<KnowledgeSourceConfig> getAgentKnowledgeSources() {
            return List.of();
        }
        /** Retrieval seam entries (default derives from the knowledge sources). */
        default List<KnowledgeEntry> getAgentKnowledgeEntries() {
            // Maps each configured knowledge source through KnowledgeEntry::search, so an agent
            // with no sources gets an empty list, and the result of toList cannot be modified.
            return getAgentKnowledgeSources().stream().map(KnowledgeEntry::search).toList();
        }
        /** Per-action retrieved knowledge config (default empty). */
        default Map<String, List<String>> getAgentActionKnowledge() {
            return Map.of();
        }
        /** Agent-level knowledge scope (default absent). */
        default Optional<KnowledgeScope> getAgentKnowledgeScope() {
            return Optional.empty();
        }
        /**
         * Usage-evidence sink. Default is a no-op.
         */
        default void reportKnowledgeUsage(String scope, List<KnowledgeUsage> usage) {
            // default: no-op
        }

        // Direct field access
        Integer getMaxContextTokensDirect();
        /**
         * getSystemPrompt feeds the streaming paths, while getSystemPromptForMessage is exposed so
         * delegates can build a prompt from the latest user message.
         */
        String getSystemPrompt();
        String getSystemPromptForMessage(String latestUserMessage);
        /**
         * Read directly from the agent's fields, as the Direct suffix shows;
         * getMaxContextTokensDirect may return null, and callers skip pruning in that case.
         */
        List<ErrorRecoveryScenario> getErrorRecoveryScenariosDirect();

        // Events
        ZalsaVanEventPublisher getEventPublisher();
        EventHandlerRegistry getEventHandlerRegistry();

        // Lifecycle
        void notifyActivity();
        /**
         * Lets the tool executor, through restartAgent on this class, ask the owning agent to
         * restart itself.
         */
        void restartAgent(String reason);
        AgentResilienceManager getResilienceManager();

        // Hooks
        void ensureEvalContext();
        EvalContext getEvalContext();
        void fireOnBeforeChat(String message);
        void fireOnAfterChat(String result, long latencyMs);
        void fireOnError(Exception error, String operation);
        void fireOnBeforeToolCall(String functionName, Map<String, Object> arguments);
        void fireOnAfterToolCall(String functionName, Object result, boolean success, long latencyMs);
        /**
         * Kept separate from fireOnAfterToolCall so the outcome can be recorded without running
         * the user hook.
         */
        void recordToolOutcome(String functionName, Object result, boolean success, long latencyMs);

        // Reasoning
        boolean isReasoningEnabled();
        ReasoningStrategyHandle getReasoningStrategyRaw();
        /**
         * The chat path stores each reasoning result here after the strategy returns, before the
         * answer goes to memory.
         */
        void setLastReasoningResult(ReasoningStrategyHandle.ReasoningResult result);

        // Context graph
        boolean isContextGraphEnabled();
        /**
         * Used only when isContextGraphEnabled is true; every caller in this class checks the flag
         * first.
         */
        ContextManagerHandle getContextManagerDirect();
    }

    // ====== Delegates ======
    private final OrchestratorContext context;
    /**
     * Delegates are created once in the constructor and never replaced, so they can be shared by
     * all calls on this instance.
     */
    private final AgentToolExecutor toolExecutor;
    private final AgentChatOrchestrator chatOrchestrator;
    private final AgentStreamingSupport streamingSupport;
    private final AgentEnsembleExecutor ensembleExecutor;
    private final AgentOutputFormatter outputFormatter;

    // ====== Chat/session-scoped knowledge ======
    private volatile ChatKnowledgeBinding chatKnowledgeBinding;

    /**
     * Second retrieval seam, kept apart from chatKnowledgeBinding. Both are volatile so readers
     * can see them without the lock, while every write goes through chatKnowledgeLock.
     */
    private volatile ChatKnowledgeBinding memoryChatKnowledgeBinding;
    private volatile ChatKnowledgeContext chatKnowledgeContext;
    /**
     * Guards every write to the two binding fields and to chatKnowledgeLifecycleClosed, which is
     * why that flag can be a plain boolean.
     */
    private final Object chatKnowledgeLock = new Object();
    /**
     * Becomes true only in shutdown and is never reset; once set, each later setter closes the
     * binding it was given and throws.
     */
    private boolean chatKnowledgeLifecycleClosed;

    /**
     * The receiving agent passes in the resilience pieces and the recovery scenarios, and they go
     * only to the tool executor.
     */
    public AgentOrchestrator(OrchestratorContext context,
                             ResilienceExecutor resilienceExecutor,
                             RetryPolicy retryPolicy,
                             AgentRecoveryManager recoveryManager,
                             AgentStateRecoveryManager stateRecoveryManager,
                             List<ErrorRecoveryScenario> errorRecoveryScenarios) {
        this.context = context;
        // The ensemble executor and output formatter need no context and are exposed through the
        // getters further down.
        this.ensembleExecutor = new AgentEnsembleExecutor();
        this.outputFormatter = new AgentOutputFormatter();
        // The tool executor is built and given its resilience settings before the chat
        // orchestrator and streaming support that call back into it.
        this.toolExecutor = new AgentToolExecutor(this);
        this.toolExecutor.configureResilience(resilienceExecutor, retryPolicy, recoveryManager,
            stateRecoveryManager, errorRecoveryScenarios);
        this.chatOrchestrator = new AgentChatOrchestrator(this);
        this.streamingSupport = new AgentStreamingSupport(this);
        // Runs last, after every final field is assigned, so any callback into this instance
        // during tool discovery sees all delegates in place.
        this.toolExecutor.discoverMcpToolsAtStartup();
    }

    // ========================================================================
    // AgentContext implementation
    // ========================================================================

    @Override public String getAgentId() { return context.getAgentId(); }
    @Override public String getAgentName() { return context.getAgentName(); }
    @Override public List<Role> getAgentRoles() { return context.getAgentRoles(); }
    @Override public LLMClient getAgentLLM() { return context.getAgentLLM(); }
    @Override public MemoryStore getAgentMemoryStore() { return context.getAgentMemoryStore(); }
    @Override public ActionExecutor getAgentActionExecutor() { return context.getAgentActionExecutor(); }
    @Override public ToolSchemaGenerator getAgentSchemaGenerator() { return context.getAgentSchemaGenerator(); }
    @Override public List<KnowledgeSourceConfig> getAgentKnowledgeSources() {
        return context.getAgentKnowledgeSources();
    }
    @Override public List<KnowledgeEntry> getAgentKnowledgeEntries() {
        return context.getAgentKnowledgeEntries();
    }
    @Override public Map<String, List<String>> getAgentActionKnowledge() {
        return context.getAgentActionKnowledge();
    }
    @Override public Optional<KnowledgeScope> getAgentKnowledgeScope() {
        return context.getAgentKnowledgeScope();
    }
    /**
     * Goes to the variant that checks the per-thread spinner but does not register its own, unlike
     * executeWithSessionSpinner.
     */
    @Override public <T> T executeWithSpinner(Supplier<T> operation) { return executeWithSpinnerInternal(operation); }
    @Override public String chatInternal(String message, boolean useHistory) {
        // Each chat entry point checks for an LLM client first, so a missing client fails with
        // IllegalStateException before a delegate does any work.
        validateLLMConfigured();
        return chatOrchestrator.chatInternal(message, useHistory);
    }
    @Override public Object chatInternalWithTools(String message, boolean useHistory) {
        validateLLMConfigured();
        return chatOrchestrator.chatInternalWithTools(message, useHistory);
    }

    @Override
    public Object chatInternalWithTools(String message, boolean useHistory,
            String retrievalQuery, ChatRetrievalContext retrievalContext) {
        validateLLMConfigured();
        return chatOrchestrator.chatInternalWithTools(message, useHistory, retrievalQuery,
            retrievalContext);
    }

    @Override
    public String chatInternal(String message, boolean useHistory,
            String retrievalQuery, ChatRetrievalContext retrievalContext) {
        validateLLMConfigured();
        return chatOrchestrator.chatInternal(
            message, useHistory, retrievalQuery, retrievalContext);
    }
    @Override public void restartAgent(String reason) { context.restartAgent(reason); }
    @Override public AgentResilienceManager getAgentResilienceManager() { return context.getResilienceManager(); }
    @Override public EvalContext getEvalContext() { return context.getEvalContext(); }
    @Override public void fireOnBeforeToolCall(String functionName, Map<String, Object> arguments) { context.fireOnBeforeToolCall(functionName, arguments); }
    @Override public void fireOnAfterToolCall(String functionName, Object result, boolean success, long latencyMs) { context.fireOnAfterToolCall(functionName, result, success, latencyMs); }
    @Override public String getSystemPrompt() { return context.getSystemPrompt(); }
    @Override public String getSystemPromptForMessage(String latestUserMessage) {
        return context.getSystemPromptForMessage(latestUserMessage);
    }
    @Override public Class<?> getAgentClass() { return context.getAgentClass(); }
    @Override public Optional<ChatKnowledgeBinding> getChatKnowledgeBinding() {
        // Reads the volatile field once into a local so the null check and the returned value see
        // the same binding; when the primary binding is absent it falls back to the memory
        // binding, and it is empty only if both are unset.
        ChatKnowledgeBinding binding = chatKnowledgeBinding;
        return Optional.ofNullable(binding != null ? binding : memoryChatKnowledgeBinding);
    }

    @Override
    public List<ChatKnowledgeBinding> getChatKnowledgeBindings() {
        // Returns zero, one or two bindings, the primary one before the memory one, with unset
        // ones left out; a setter running at the same time may be seen partly applied.
        return java.util.stream.Stream.of(chatKnowledgeBinding, memoryChatKnowledgeBinding)
                .filter(java.util.Objects::nonNull)
                .toList();
    }

    @Override public Optional<ChatKnowledgeContext> getChatKnowledgeContext() {
        // May be empty, because setChatKnowledgeContext accepts null and no default is installed.
        return Optional.ofNullable(chatKnowledgeContext);
    }
    @Override public void reportKnowledgeUsage(String scope, List<KnowledgeUsage> usage) {
        context.reportKnowledgeUsage(scope, usage);
    }
    @Override public List<Map<String, Object>> getToolsForLLM() { return toolExecutor.getToolsForLLM(); }
    @Override public String executeToolCalls(ChatResponse chatResponse, boolean useHistory) { return toolExecutor.executeToolCalls(chatResponse, useHistory); }
    @Override public String executeToolCalls(ChatResponse chatResponse, boolean useHistory,
                                             String retrievalQuery, ChatRetrievalContext retrievalContext) {
        return toolExecutor.executeToolCalls(
            chatResponse, useHistory, retrievalQuery, retrievalContext);
    }
    /**
     * Null means no limit is set, and the chat and streaming paths then skip memory pruning.
     */
    @Override public Integer getContextTokenLimit() { return context.getMaxContextTokensDirect(); }
    @Override public ZalsaVanEventPublisher getEventPublisher() { return context.getEventPublisher(); }
    @Override public Object executeAction(String actionName, Map<String, Object> parameters) { return toolExecutor.executeAction(actionName, parameters); }
    @Override public Object executeAction(String actionName, Map<String, Object> parameters,
                                         ChatRetrievalContext retrievalContext) {
        return toolExecutor.executeAction(actionName, parameters, retrievalContext);
    }
    /**
     * Both overloads go to executeToolCallSingle; this method adds no hooks of its own beyond what
     * the tool executor does.
     */
    @Override public AgentToolExecutor.ToolCallResult executeToolCallWithHooks(ChatResponse.ToolCall toolCall) { return toolExecutor.executeToolCallSingle(toolCall); }
    @Override public AgentToolExecutor.ToolCallResult executeToolCallWithHooks(ChatResponse.ToolCall toolCall,
                                                                                ChatRetrievalContext retrievalContext) {
        return toolExecutor.executeToolCallSingle(toolCall, retrievalContext);
    }

    // ========================================================================
    // Core chat delegation
    // ========================================================================

    public String chat(String message, boolean storeInMemory, boolean allowActions) {
        // Builds a retrieval context carrying only the agent name; the streaming and event
        // overloads below pass a context built with no agent name.
        return chat(
            message,
            storeInMemory,
            allowActions,
            ChatRetrievalContext.builder().agentName(context.getAgentName()).build());
    }

    public String chat(String message, boolean storeInMemory, boolean allowActions,
                       ChatRetrievalContext retrievalContext) {
        validateLLMConfigured();
        // Runs after the LLM check, so activity is recorded only for chats that can actually
        // start.
        context.notifyActivity();
        logger.debug("Agent {} processing chat message: length={}", context.getAgentName(),
            message == null ? 0 : message.length());

        // Ensure eval context exists for hook-based agents
        context.ensureEvalContext();
        // The start time is taken before the conversation is ensured and the before hook fires, so
        // the reported latency includes both.
        long startTime = System.currentTimeMillis();
        // Opens or reuses the context-graph conversation before any work, so the trace recorded
        // after the call can read the current conversation id.
        ensureContextConversation();

        // Fire before hook
        context.fireOnBeforeChat(message);

        MemoryStore memoryStore = context.getAgentMemoryStore();
        Integer maxTokens = context.getMaxContextTokensDirect();

        // Add user message to memory
        if (storeInMemory) {
            // The user message is stored and memory pruned before the LLM call and outside the
            // try, so it stays in memory even when the call later fails. With storeInMemory false
            // nothing is stored and nothing is pruned.
            memoryStore.addMessage("user", message);
            // Prune memory if needed
            if (maxTokens != null) {
                // Pruning runs after the new message is added, so the token budget includes it.
                memoryStore.prune(maxTokens);
            }
        }

        try {
            // If reasoning strategy is configured, use it for the chat loop
            String result;
            // Exactly one of two paths runs, and each runs inside the session spinner so a spinner
            // shows for the long wait unless one is already active on this thread.
            if (context.isReasoningEnabled()) {
                result = executeWithSessionSpinner(() -> {
                    // Tools are offered only when allowActions is set and history only when
                    // storeInMemory is set; otherwise empty lists are passed, so the strategy sees
                    // neither.
                    ReasoningStrategyHandle.ReasoningResult rr = chatOrchestrator.invokeReasoning(
                        context.getReasoningStrategyRaw(),
                        message,
                        retrievalContext,
                        allowActions ? getToolsForLLM() : List.of(),
                        storeInMemory ? memoryStore.getHistory() : List.of()
                    );
                    // Stored before the memory write, so the last result is recorded even if
                    // adding to memory throws.
                    context.setLastReasoningResult(rr);
                    if (storeInMemory) {
                        // Only the reasoning path adds the assistant reply here; on the other path
                        // storeInMemory is handed to processLLMResponse instead.
                        memoryStore.addMessage("assistant", rr.answer());
                    }
                    return rr.answer();
                });
            } else {
                // Standard single LLM call (no reasoning strategy)
                // Wrap invokeLLM + processLLMResponse in spinner — this is where the long wait happens
                result = executeWithSessionSpinner(() -> {
                    // The fourth argument is a hard-coded true, separate from storeInMemory and
                    // allowActions.
                    Object response = chatOrchestrator.invokeLLM(message, storeInMemory, allowActions, true, retrievalContext);
                    return chatOrchestrator.processLLMResponse(
                        response, storeInMemory, message, retrievalContext);
                });
            }

            // Fire after hook
            context.fireOnAfterChat(result, System.currentTimeMillis() - startTime);

            // Elapsed time is worked out again here, so the trace may show a few milliseconds more
            // than the hook received. If fireOnAfterChat throws, this success trace is skipped and
            // the catch below records a failed trace instead.
            recordChatDecisionTrace(message, result, System.currentTimeMillis() - startTime);

            return result;
        } catch (Exception e) {
            // Records a failed trace and fires the error hook before rethrowing the same
            // exception. The try body throws only unchecked exceptions, which is what lets this
            // catch of Exception rethrow without declaring it.
            recordFailedChatDecisionTrace(message, e, System.currentTimeMillis() - startTime);
            context.fireOnError(e, "chat");
            throw e;
        }
    }

    // ========================================================================
    // Structured output delegation
    // ========================================================================

    public <T> T chatWithStructure(String message, OutputParser<T> parser, int maxRetries) {
        // Structured-output calls go straight to the chat orchestrator, without the LLM check,
        // activity notice, memory write or hooks that chat performs here.
        return chatOrchestrator.chatWithStructure(message, parser, maxRetries);
    }

    public <T> T chatWithStructure(String message, OutputParser<T> parser, int maxRetries,
                                   ChatRetrievalContext retrievalContext) {
        return chatOrchestrator.chatWithStructure(message, parser, maxRetries, retrievalContext);
    }

    public <T> T chatWithFormat(String message, Class<T> targetClass, OutputFormat format, int maxRetries) {
        return chatOrchestrator.chatWithFormat(message, targetClass, format, maxRetries);
    }

    public <T> T chatWithFormat(String message, Class<T> targetClass, OutputFormat format, int maxRetries,
                                ChatRetrievalContext retrievalContext) {
        return chatOrchestrator.chatWithFormat(message, targetClass, format, maxRetries, retrievalContext);
    }

    public <T> T chatWithFormat(String message, Class<T> targetClass, int maxRetries) {
        return chatOrchestrator.chatWithFormat(message, targetClass, maxRetries);
    }

    public <T> T chatWithFormat(String message, Class<T> targetClass, int maxRetries,
                                ChatRetrievalContext retrievalContext) {
        return chatOrchestrator.chatWithFormat(message, targetClass, maxRetries, retrievalContext);
    }

    // ========================================================================
    // Streaming delegation
    // ========================================================================

    public Stream<String> streamChat(String message) {
        // Checks the client itself rather than calling validateLLMConfigured, and uses the plain
        // system prompt. It neither adds the user message to memory nor prunes, so the stream sees
        // the current history without this message.
        LLMClient llm = context.getAgentLLM();
        if (llm == null) {
            throw new IllegalStateException("No LLM client configured");
        }

        String systemPrompt = context.getSystemPrompt();
        MemoryStore memoryStore = context.getAgentMemoryStore();

        return llm.streamChat(ChatRequest.builder()
            .message(message)
            .systemPrompt(systemPrompt)
            .history(memoryStore.getHistory())
            .build());
    }

    public String streamChatWithTools(String message, Consumer<ChatChunk> chunkHandler) {
        // The same text goes out as the outbound message and into history, with the standard
        // system prompt.
        return streamChatWithTools(
            message,
            message,
            context.getSystemPrompt(),
            chunkHandler,
            ChatRetrievalContext.builder().build());
    }

    public String streamChatWithTools(String message, Consumer<ChatChunk> chunkHandler,
                                      ChatRetrievalContext retrievalContext) {
        return streamChatWithTools(
            message, message, context.getSystemPrompt(), chunkHandler, retrievalContext);
    }

    /**
     * Sends the message with retrieved content inlined to the model but stores only the
     * prompt-free version in memory, so retrieved text does not build up in history.
     */
    public String streamChatWithRetrievedContext(String inlineRetrievedMessage,
                                                 String promptFreeUserMessage,
                                                 Consumer<ChatChunk> chunkHandler) {
        return streamChatWithRetrievedContext(
            inlineRetrievedMessage,
            promptFreeUserMessage,
            chunkHandler,
            ChatRetrievalContext.builder().build());
    }

    public String streamChatWithRetrievedContext(String inlineRetrievedMessage,
                                                 String promptFreeUserMessage,
                                                 Consumer<ChatChunk> chunkHandler,
                                                 ChatRetrievalContext retrievalContext) {
        // The system prompt is wrapped by RetrievedContextRenderer.withUntrustedContextPolicy only
        // on this retrieved-context path.
        String untrustedSystemPrompt = RetrievedContextRenderer.withUntrustedContextPolicy(
            context.getSystemPrompt());
        return streamChatWithTools(inlineRetrievedMessage, promptFreeUserMessage,
            untrustedSystemPrompt, chunkHandler, retrievalContext);
    }

    /**
     * Shared by the public streaming overloads. outboundUserMessage is what the model receives,
     * and historyUserContent is what memory keeps.
     */
    private String streamChatWithTools(String outboundUserMessage, String historyUserContent,
                                       String systemPrompt, Consumer<ChatChunk> chunkHandler,
                                       ChatRetrievalContext retrievalContext) {
        validateLLMConfigured();
        context.notifyActivity();
        MemoryStore memoryStore = context.getAgentMemoryStore();
        Integer maxTokens = context.getMaxContextTokensDirect();

        // Only the history message goes into memory; the outbound message is sent as-is.
        memoryStore.addMessage("user", historyUserContent);
        if (maxTokens != null) {
            memoryStore.prune(maxTokens);
        }

        return streamingSupport.streamChatWithTools(
            outboundUserMessage, systemPrompt, chunkHandler, retrievalContext);
    }

    public String chatWithEvents(String message, Consumer<ZalsaVanEvent> eventConsumer) {
        return chatWithEvents(
            message,
            eventConsumer,
            ChatRetrievalContext.builder().build());
    }

    public String chatWithEvents(String message, Consumer<ZalsaVanEvent> eventConsumer,
                                 ChatRetrievalContext retrievalContext) {
        validateLLMConfigured();
        // With no registry, or a registry with no handlers, the caller's consumer is used alone.
        Consumer<ZalsaVanEvent> combined = eventConsumer;
        EventHandlerRegistry registry = context.getEventHandlerRegistry();
        if (registry != null && registry.getHandlerCount() > 0) {
            Consumer<ZalsaVanEvent> registryConsumer = registry.asEventConsumer();
            // The caller's consumer runs first; if it throws on an event, the registry consumer
            // does not get that event.
            combined = event -> { eventConsumer.accept(event); registryConsumer.accept(event); };
        }
        return streamingSupport.chatWithEvents(message, combined, retrievalContext);
    }

    public String chatWithEvents(String message, String sessionId) {
        return chatWithEvents(message, sessionId, ChatRetrievalContext.builder().build());
    }

    public String chatWithEvents(String message, String sessionId,
                                 ChatRetrievalContext retrievalContext) {
        ZalsaVanEventPublisher publisher = context.getEventPublisher();
        // Checked before the LLM check in the delegated overload, so a missing publisher is
        // reported first. Each event is then published under the given session id.
        if (publisher == null) {
            throw new IllegalStateException("No event publisher configured. Call setEventPublisher() first.");
        }
        return chatWithEvents(
            message, event -> publisher.publish(sessionId, event), retrievalContext);
    }

    // ========================================================================
    // Tool execution delegation
    // ========================================================================

    public Object executeActionPublic(String actionName, Map<String, Object> parameters) {
        return executeActionPublic(
            actionName, parameters, ChatRetrievalContext.builder().build());
    }

    public Object executeActionPublic(String actionName, Map<String, Object> parameters,
                                      ChatRetrievalContext retrievalContext) {
        // Direct action calls count as agent activity, while executeActionOnRole below does not
        // call notifyActivity.
        context.notifyActivity();
        logger.debug("Agent {} executing action: {}", context.getAgentName(), actionName);
        return toolExecutor.executeAction(actionName, parameters, retrievalContext);
    }

    /** Execute an action and return a typed {@link ActionResponse}. */
    public ActionResponse executeActionTyped(ActionRequest request) {
        return executeActionTyped(request, ChatRetrievalContext.builder().build());
    }

    public ActionResponse executeActionTyped(ActionRequest request,
                                             ChatRetrievalContext retrievalContext) {
        // A null request fails here, before any action work or activity notice.
        Objects.requireNonNull(request, "request must not be null");
        try {
            Object result = executeActionPublic(
                request.actionName(), request.parameters(), retrievalContext);
            return ActionResponse.success(result);
        } catch (CancellationException
                | java.util.concurrent.CancellationException
                | RetrievalException terminal) {
            throw terminal;
        } catch (Exception e) {
            // Logs only the exception class, while the full message goes back in the response.
            logger.warn("Action '{}' failed: {}", request.actionName(), e.getClass().getName());
            return ActionResponse.failure(e.getMessage());
        }
    }

    public Object executeActionOnRole(String targetRoleName, String actionName,
                                       Map<String, Object> parameters) {
        return executeActionOnRole(
            targetRoleName,
            actionName,
            parameters,
            ChatRetrievalContext.builder().build());
    }

    public Object executeActionOnRole(String targetRoleName, String actionName,
                                       Map<String, Object> parameters,
                                       ChatRetrievalContext retrievalContext) {
        // Passes straight to the tool executor, with no activity notice and no debug log.
        return toolExecutor.executeActionOnRole(
            targetRoleName, actionName, parameters, retrievalContext);
    }

    /** Execute an action targeted at a different role and return a typed {@link ActionResponse}. */
    public ActionResponse executeActionOnRoleTyped(String targetRoleName,
                                                    ActionRequest request) {
        return executeActionOnRoleTyped(
            targetRoleName, request, ChatRetrievalContext.builder().build());
    }

    public ActionResponse executeActionOnRoleTyped(String targetRoleName,
                                                    ActionRequest request,
                                                    ChatRetrievalContext retrievalContext) {
        // Uses the same split as executeActionTyped: cancellation and retrieval failures
        // propagate, and any other exception becomes a failure response.
        Objects.requireNonNull(request, "request must not be null");
        try {
            Object result = executeActionOnRole(
                targetRoleName, request.actionName(), request.parameters(), retrievalContext);
            return ActionResponse.success(result);
        } catch (CancellationException
                | java.util.concurrent.CancellationException
                | RetrievalException terminal) {
            throw terminal;
        } catch (Exception e) {
            logger.warn("Action '{}' on role '{}' failed: {}",
                request.actionName(), targetRoleName, e.getClass().getName());
            return ActionResponse.failure(e.getMessage());
        }
    }

    public void setToolCallFilter(ToolCallFilter filter) { toolExecutor.setToolCallFilter(filter); }
    public void setToolCallListener(ToolCallListener listener) { toolExecutor.setToolCallListener(listener); }

    public String getToolsDescription() { return toolExecutor.getToolsDescription(); }

    // ========================================================================
    // Chat-knowledge binding management
    // ========================================================================

    /**
     * Binds the chat-path retrieval seam. Any replaced binding is closed after the new
     * binding is published.
     */
    public void setChatKnowledgeBinding(ChatKnowledgeBinding binding) {
        // The orchestrator takes ownership of the binding: it is closed if the lifecycle is
        // already shut, and closed again later when it is replaced or at shutdown.
        Objects.requireNonNull(binding, "binding");
        synchronized (chatKnowledgeLock) {
            // Checked under the lock, so a setter can never install a binding after shutdown has
            // closed the lifecycle.
            requireChatKnowledgeLifecycleOpen(binding);
            ChatKnowledgeBinding previous = chatKnowledgeBinding;
            chatKnowledgeBinding = binding;
            // Passing the already-installed binding again is a no-op, since closing it would break
            // the binding that stays in use. The old binding is closed only after the new one is
            // set, so readers never see a closed binding through this field. If close throws, the
            // new binding stays installed.
            if (previous != null && previous != binding) {
                previous.close();
            }
        }
    }

    /**
     * Binds the separate memory-derived chat retrieval seam.
     */
    public void setMemoryChatKnowledgeBinding(ChatKnowledgeBinding binding) {
        // Works like setChatKnowledgeBinding but replaces only the memory-derived field; the
        // primary binding is left alone.
        Objects.requireNonNull(binding, "binding");
        synchronized (chatKnowledgeLock) {
            requireChatKnowledgeLifecycleOpen(binding);
            ChatKnowledgeBinding previous = memoryChatKnowledgeBinding;
            memoryChatKnowledgeBinding = binding;
            if (previous != null && previous != binding) {
                previous.close();
            }
        }
    }

    /**
     * Must be called with chatKnowledgeLock held. Once the lifecycle is shut, it closes the
     * incoming binding before throwing, so a rejected binding is not left open.
     */
    private void requireChatKnowledgeLifecycleOpen(ChatKnowledgeBinding binding) {
        if (!chatKnowledgeLifecycleClosed) {
            return;
        }
        binding.close();
        throw new IllegalStateException("Chat knowledge lifecycle is closed");
    }

    public void setChatKnowledgeContext(ChatKnowledgeContext knowledge) {
        // Not guarded by the lock and not affected by shutdown; null clears the context.
        this.chatKnowledgeContext = knowledge;
    }

    // ========================================================================
    // Conversation history
    // ========================================================================

    public void clearConversationHistory() {
        // Memory is cleared before the bindings are invalidated. Invalidation runs under the lock,
        // so a setter cannot swap a binding partway through the loop.
        context.getAgentMemoryStore().clear();
        synchronized (chatKnowledgeLock) {
            getChatKnowledgeBindings().forEach(ChatKnowledgeBinding::invalidate);
        }
    }

    public List<Map<String, Object>> getConversationHistory() {
        // Returns a copy that cannot be modified, so callers cannot change the store through it;
        // List.copyOf throws if any entry is null.
        return List.copyOf(context.getAgentMemoryStore().getHistory());
    }

    /**
     * Reads the size from the live history without copying it.
     */
    public int getConversationSize() { return context.getAgentMemoryStore().getHistory().size(); }

    // ========================================================================
    // Sub-component access
    // ========================================================================

    public AgentEnsembleExecutor getEnsembleExecutor() { return ensembleExecutor; }
    public AgentOutputFormatter getOutputFormatter() { return outputFormatter; }

    /**
     * Ends the context conversation and closes the chat-knowledge bindings; no binding can
     * be set afterwards.
     */
    public void shutdown() {
        // The finally block makes sure the bindings are closed and the lifecycle marked shut even
        // if ending the conversation throws; that method catches its own exceptions anyway.
        try {
            endContextConversation();
        } finally {
            synchronized (chatKnowledgeLock) {
                closeChatKnowledgeBindingLocked(true);
            }
        }
    }

    /**
     * Must be called with chatKnowledgeLock held. The flag is OR-ed, so passing false never
     * reopens a closed lifecycle.
     */
    private void closeChatKnowledgeBindingLocked(boolean closeLifecycle) {
        chatKnowledgeLifecycleClosed |= closeLifecycle;
        ChatKnowledgeBinding binding = chatKnowledgeBinding;
        ChatKnowledgeBinding memory = memoryChatKnowledgeBinding;
        // Both fields are cleared before any close runs, so a failing close still leaves no
        // binding installed.
        chatKnowledgeBinding = null;
        memoryChatKnowledgeBinding = null;
        Throwable failure = null;
        // Both bindings get a close attempt even if the first one throws. If the same binding is
        // in both fields, it is closed twice.
        for (ChatKnowledgeBinding closing : java.util.stream.Stream.of(binding, memory)
                .filter(java.util.Objects::nonNull).toList()) {
            try {
                closing.close();
            } catch (RuntimeException | Error closeFailure) {
                // The first failure is kept and later ones are added as suppressed. The identity
                // check stops a failure being added to itself, which addSuppressed rejects with
                // IllegalArgumentException.
                if (failure == null) {
                    failure = closeFailure;
                } else if (closeFailure != failure) {
                    failure.addSuppressed(closeFailure);
                }
            }
        }
        // The kept failure is rethrown as its real type. An Error is thrown directly; otherwise
        // the catch clause guarantees it is a RuntimeException, so the cast is sound.
        if (failure instanceof Error error) throw error;
        if (failure != null) throw (RuntimeException) failure;
    }

    // ========================================================================
    // Private helpers
    // ========================================================================

    private void validateLLMConfigured() {
        // Shared guard for the chat, tool-chat, streaming-with-tools and event entry points; it
        // throws before any memory or hook work begins.
        if (context.getAgentLLM() == null) {
            throw new IllegalStateException("No LLM client configured for this agent");
        }
    }

    /**
     * Runs an operation under a spinner unless spinners are disabled or one is already
     * active on this thread.
     */
    private <T> T executeWithSessionSpinner(Supplier<T> operation) {
        // The environment variable is read on every call. Only the value true, in any letter case,
        // turns the spinner off; an unset or other value leaves it on.
        boolean showSpinner = !"true".equalsIgnoreCase(System.getenv("ZALSAVAN_DISABLE_SPINNER"));
        // If a spinner is already registered on this thread, the operation runs with none, so
        // nested calls inside a chat do not start a second spinner.
        if (showSpinner && activeSpinner.get() == null) {
            Spinner spinner = new Spinner(context.getAgentName() + " is thinking");
            activeSpinner.set(spinner);
            spinner.start();
            try {
                return operation.get();
            } finally {
                // Stopping and deregistering in finally keeps a failed operation from leaving a
                // spinner running or blocking later spinners on this thread.
                spinner.stop();
                activeSpinner.remove();
            }
        }
        return operation.get();
    }

    /**
     * Uses the same two checks but never registers in activeSpinner, so while it runs, a nested
     * executeWithSessionSpinner call can still start its own spinner. The spinner is closed by
     * try-with-resources.
     */
    private <T> T executeWithSpinnerInternal(Supplier<T> operation) {
        boolean showSpinner = !"true".equalsIgnoreCase(System.getenv("ZALSAVAN_DISABLE_SPINNER"));
        if (showSpinner && activeSpinner.get() == null) {
            try (Spinner spinner = new Spinner(context.getAgentName() + " is thinking")) {
                spinner.start();
                return operation.get();
            }
        }
        return operation.get();
    }

    // ========================================================================
    // Context graph integration
    // ========================================================================

    private void ensureContextConversation() {
        // With the context graph off, none of the four helpers below do anything. The flag is read
        // outside the try, so only failures inside the try are caught.
        if (!context.isContextGraphEnabled()) return;
        try {
            ContextManagerHandle cm = context.getContextManagerDirect();
            cm.ensureConversation();
            logger.debug("Context conversation ensured for agent {}", context.getAgentId());
        } catch (Exception e) {
            // Failures are logged at debug level with the exception class only and then swallowed,
            // so a context-graph problem does not stop the chat.
            logger.debug("Failed to start context conversation for {}: {}",
                context.getAgentId(), e.getClass().getName());
        }
    }

    private void endContextConversation() {
        if (!context.isContextGraphEnabled()) return;
        try {
            ContextManagerHandle cm = context.getContextManagerDirect();
            // Called only from shutdown, which closes the knowledge bindings whether or not this
            // succeeds.
            cm.endConversation();
            logger.debug("Context conversation ended for agent {}", context.getAgentId());
        } catch (Exception e) {
            logger.debug("Failed to end context conversation for {}: {}",
                context.getAgentId(), e.getClass().getName());
        }
    }

    private void recordChatDecisionTrace(String message, String result, long executionTimeMs) {
        if (!context.isContextGraphEnabled()) return;
        try {
            ContextManagerHandle cm = context.getContextManagerDirect();
            // The trigger always names the user as source and the action is fixed as CHAT. With no
            // current conversation, the conversation id is recorded as null.
            cm.createTrace(
                DecisionTrace.builder()
                    .agentId(context.getAgentId())
                    .trigger(DecisionTrigger.userRequest(message, "user"))
                    .action("CHAT")
                    .conversationId(cm.getCurrentConversationId().orElse(null))
                    .outcome(DecisionOutcome.success()
                        .result(result)
                        .executionTime(Duration.ofMillis(executionTimeMs))
                        .build())
            );
        } catch (Exception e) {
            // A trace that fails to record is logged and dropped, so the chat result is still
            // returned to the caller.
            logger.debug("Failed to record chat decision trace for {}: {}",
                context.getAgentId(), e.getClass().getName());
        }
    }

    private void recordFailedChatDecisionTrace(String message, Exception error, long executionTimeMs) {
        if (!context.isContextGraphEnabled()) return;
        try {
            ContextManagerHandle cm = context.getContextManagerDirect();
            cm.createTrace(
                DecisionTrace.builder()
                    .agentId(context.getAgentId())
                    .trigger(DecisionTrigger.userRequest(message, "user"))
                    .action("CHAT")
                    .conversationId(cm.getCurrentConversationId().orElse(null))
                    .outcome(DecisionOutcome.failure()
                        .error("CHAT_ERROR", error.getMessage())
                        .executionTime(Duration.ofMillis(executionTimeMs))
                        .build())
            );
        } catch (Exception e) {
            // Swallowing this error keeps the original chat exception as the one the caller sees.
            logger.debug("Failed to record failed chat decision trace for {}: {}",
                context.getAgentId(), e.getClass().getName());
        }
    }
}
