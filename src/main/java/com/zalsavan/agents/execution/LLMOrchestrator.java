package com.zalsavan.agents.execution;

import com.zalsavan.llm.ChatRequest;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.utils.ConversationTracer;
import com.zalsavan.utils.Spinner;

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
 * Manages LLM interaction orchestration for an agent.
 *
 * <p>This class centralizes the complex logic of:
 * <ul>
 *   <li>Memory store interaction (history management)</li>
 *   <li>LLM invocation with spinner support</li>
 *   <li>Conversation tracing</li>
 *   <li>Tool calling coordination (via callback)</li>
 *   <li>History pruning when context limits are exceeded</li>
 * </ul>
 *
 * <p>Agents delegate all LLM chat operations to this orchestrator,
 * significantly simplifying the agent's responsibilities and improving
 * testability.
 */
public class LLMOrchestrator {

    private static final Logger logger = LoggerFactory.getLogger(LLMOrchestrator.class);
    private static final ConversationTracer tracer = ConversationTracer.getInstance();

    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";

    private final String agentName;
    private final LLMClient llm;
    private final MemoryStore memoryStore;
    /**
     * Pruning happens only in chat() with history on. chatInternal and streamChat never prune.
     */
    private Integer maxContextTokens;  // null means no pruning

    // Suppliers for dynamic configuration (tools, system prompt can change at runtime)
    private Supplier<String> systemPromptSupplier;
    /**
     * Suppliers are read again on every request, so prompt or tool changes apply to the next call.
     */
    private Supplier<List<Map<String, Object>>> toolsSupplier;

    // Tool call handler callback (optional - set by agent for tool execution)
    private ToolCallHandler toolCallHandler;

    // Whether to show spinner during LLM calls
    private boolean spinnerEnabled = true;

    /**
     * Functional interface for handling tool calls.
     */
    @FunctionalInterface
    public interface ToolCallHandler {
        /**
         * Execute tools returned by the LLM.
         *
         * @param response The ChatResponse containing tool calls
         * @param useHistory Whether to add results to history
         * @return The final response string after tool execution
         */
        String execute(ChatResponse response, boolean useHistory);
    }

    /**
     * Creates a new LLMOrchestrator for the given agent configuration.
     *
     * @param agentName The name of the agent (used in traces)
     * @param llm The LLM client to use for chat interactions
     * @param memoryStore The memory store for conversation history
     */
    public LLMOrchestrator(String agentName, LLMClient llm, MemoryStore memoryStore) {
        // Required dependencies fail fast here rather than on the first chat.
        this.agentName = Objects.requireNonNull(agentName, "agentName cannot be null");
        this.llm = Objects.requireNonNull(llm, "llm cannot be null");
        this.memoryStore = Objects.requireNonNull(memoryStore, "memoryStore cannot be null");
        
        // Default empty suppliers
        this.systemPromptSupplier = () -> "";
        // Both suppliers get defaults so they're never null; null setter arguments go back to
        // these defaults.
        this.toolsSupplier = List::of;
    }

    /**
     * Sets the maximum context tokens for history pruning.
     *
     * @param maxTokens Maximum tokens, or null to disable pruning
     * @return This orchestrator for method chaining
     */
    public LLMOrchestrator setMaxContextTokens(Integer maxTokens) {
        this.maxContextTokens = maxTokens;
        return this;
    }

    /**
     * Sets the system prompt supplier for dynamic prompts.
     *
     * @param supplier Supplier that provides the current system prompt
     * @return This orchestrator for method chaining
     */
    public LLMOrchestrator setSystemPromptSupplier(Supplier<String> supplier) {
        this.systemPromptSupplier = supplier != null ? supplier : () -> "";
        return this;
    }

    /**
     * Sets the tools supplier for dynamic tool definitions.
     *
     * @param supplier Supplier that provides the current tool definitions
     * @return This orchestrator for method chaining
     */
    public LLMOrchestrator setToolsSupplier(Supplier<List<Map<String, Object>>> supplier) {
        this.toolsSupplier = supplier != null ? supplier : List::of;
        return this;
    }

    /**
     * Sets the tool call handler for executing tools returned by the LLM.
     *
     * @param handler The handler to call when tools are returned
     * @return This orchestrator for method chaining
     */
    public LLMOrchestrator setToolCallHandler(ToolCallHandler handler) {
        this.toolCallHandler = handler;
        return this;
    }

    /**
     * Configures whether to show spinner during LLM calls.
     *
     * @param enabled Whether spinner should be shown
     * @return This orchestrator for method chaining
     */
    public LLMOrchestrator setSpinnerEnabled(boolean enabled) {
        this.spinnerEnabled = enabled;
        return this;
    }

    // ========== Core Chat Operations ==========

    /**
     * Processes a user message and returns the LLM response.
     * <p>
     * Messages are added to history with "user" role.
     * </p>
     *
     * @param message     The user's message
     * @param useHistory  Whether to include conversation history in the request
     * @return The final response string after any tool execution
     */
    public String chat(String message, boolean useHistory) {
        return chat(message, useHistory, true, true);
    }

    /**
     * Processes a user message with full control over tracing and tool execution.
     * <p>
     * Messages are added to history with "user" role. History is pruned
     * if it exceeds the configured limit.
     * </p>
     *
     * @param message     The user's message
     * @param useHistory  Whether to include conversation history in the request
     * @param useTools    Whether to allow the LLM to use tools
     * @param trace       Whether to trace this interaction
     * @return The final response string
     */
    public String chat(String message, boolean useHistory, boolean useTools, boolean trace) {
        // Use unified memory store
        if (useHistory) {
            // The user message is stored before the request, so the history sent already contains
            // it, and the message also goes as the request message. It stays stored even if the
            // LLM call throws.
            memoryStore.addMessage(ROLE_USER, message);
            // Pruning runs after adding, so the new message counts toward the limit.
            pruneHistoryIfNeeded();
        }

        Object response = invokeLLM(message, useHistory, useTools, trace);
        return processLLMResponse(response, useHistory, trace);
    }

    /**
     * Internal chat method for proactive system queries.
     * <p>
     * Bypasses tools and tool handlers so the query is pure inference,
     * not side-effect execution. Neither traced nor pruned.
     * </p>
     *
     * @param message The synthesized message
     * @param useHistory Whether to include conversation history
     * @return The pure text response from the LLM
     */
    public String chatInternal(String message, boolean useHistory) {
        // Same store as chat(), so internal exchanges are left in the history that later user
        // chats see.
        if (useHistory) {
            memoryStore.addMessage(ROLE_USER, message);
        }

        // No tools and no tracing
        Object response = invokeLLM(message, useHistory, false, false); 
        return processLLMResponseInternal(response, useHistory);
    }

    /**
     * Streams chat response tokens for a single message.
     * <p>
     * Unlike {@link #chat(String, boolean)}, this does NOT add the user message
     * to memory or auto-prune — the caller is responsible for adding the
     * assistant's full response to memory after the stream completes.
     * The current system prompt and history are sent; tools are not.
     * </p>
     *
     * @param message The user's message
     * @return A Stream of response token strings
     */
    public Stream<String> streamChat(String message) {
        String systemPrompt = systemPromptSupplier.get();
        // History is always included, whatever the caller wants. Optional.of throws if getHistory
        // returns null.
        Optional<List<Map<String, Object>>> historyOpt = Optional.of(memoryStore.getHistory());

        return llm.streamChat(ChatRequest.builder()
                .message(message)
                .systemPrompt(systemPrompt)
                .history(historyOpt.orElse(null))
                .build());
    }

    /**
     * Streams chat response tokens to a consumer.
     *
     * @param message The user's message
     * @param tokenConsumer Consumer that receives each token as it arrives
     */
    public void streamChatWithConsumer(String message, Consumer<String> tokenConsumer) {
        streamChat(message).forEach(tokenConsumer);
    }

    // ========== Private Helper Methods ==========

    /**
     * Invokes the LLM with the current context and configuration.
     *
     * @param message Current user message
     * @param useHistory Whether to include history
     * @param useTools Whether to allow tool use
     * @param trace Whether to trace the interaction
     * @return The raw response from the LLM
     */
    private Object invokeLLM(String message, boolean useHistory, boolean useTools, boolean trace) {
        String systemPrompt = systemPromptSupplier.get();
        Optional<List<Map<String, Object>>> historyOpt = useHistory
                ? Optional.of(memoryStore.getHistory())
                : Optional.empty();
        // Tools are sent as null, not an empty list, when disabled.
        List<Map<String, Object>> toolDefs = useTools ? toolsSupplier.get() : null;

        // Pre-flight check for tools
        if (toolDefs != null && !toolDefs.isEmpty()) {
            llm.getCapabilities().requireToolCalling();
        }

        if (trace) {
            tracer.traceLLMRequest(agentName, message, historyOpt.orElse(null), toolDefs);
        }

        // The spinner wraps only the blocking call; tracing and history work happen outside it.
        return executeWithSpinner(() -> llm.chat(ChatRequest.builder()
                .message(message)
                .systemPrompt(systemPrompt)
                .history(historyOpt.orElse(null))
                .tools(toolDefs)
                .build()));
    }

    /**
     * Processes the LLM response, handling both text and tool call responses.
     *
     * @param response The raw response from the LLM
     * @param useHistory Whether to add response to history
     * @param trace Whether to trace the response
     * @return The final response content after tool execution (if any)
     */
    private String processLLMResponse(Object response, boolean useHistory, boolean trace) {
        // The client can return either plain text or a ChatResponse, so both are handled.
        if (response instanceof String textResponse) {
            // Plain text response
            if (trace) {
                tracer.traceLLMResponse(agentName, textResponse);
            }
            if (useHistory) {
                memoryStore.addMessage(ROLE_ASSISTANT, textResponse);
            }
            return textResponse;

        } else if (response instanceof ChatResponse chatResponse) {
            // Tool calls or structured response
            if (chatResponse.hasToolCalls()) {
                // Delegate to tool call handler
                if (toolCallHandler != null) {
                    // The handler owns history and tracing for tool turns. The response isn't
                    // traced or stored here.
                    return toolCallHandler.execute(chatResponse, useHistory);
                } else {
                    // No handler configured - log warning and return content
                    String content = chatResponse.getContent();
                    logger.warn("Tool calls received but no handler configured");
                    if (useHistory) {
                        // Content from a tool-call response may be null and is stored as such.
                        memoryStore.addMessage(ROLE_ASSISTANT, content);
                    }
                    return content;
                }
            } else {
                // Structured response without tool calls
                String content = chatResponse.getContent();
                if (trace) {
                    tracer.traceLLMResponse(agentName, content);
                }
                if (useHistory) {
                    memoryStore.addMessage(ROLE_ASSISTANT, content);
                }
                return content;
            }

        } else {
            // Unknown response type
            return "";
        }
    }

    /**
     * Pure internal processing of LLM response. 
     * Does NOT handle or trigger tool execution.
     */
    private String processLLMResponseInternal(Object response, boolean useHistory) {
        if (response instanceof String textResponse) {
            if (useHistory) {
                memoryStore.addMessage(ROLE_ASSISTANT, textResponse);
            }
            return textResponse;
        } else if (response instanceof ChatResponse chatResponse) {
            String content = chatResponse.getContent();
            if (useHistory) {
                memoryStore.addMessage(ROLE_ASSISTANT, content);
            }
            return content;
        }
        return "";
    }

    /**
     * Prunes the conversation history if it exceeds the configured limit.
     */
    private void pruneHistoryIfNeeded() {
        if (maxContextTokens != null) {
            memoryStore.prune(maxContextTokens);
        }
    }

    /**
     * Executes an LLM operation with an optional spinner for user feedback.
     *
     * @param operation The operation to execute
     * @return The result of the operation
     * @param <T> The return type
     */
    private <T> T executeWithSpinner(Supplier<T> operation) {
        // The instance flag is checked first; the environment variable can only turn the spinner
        // off further, never on.
        if (!spinnerEnabled) {
            return operation.get();
        }

        // The spinner can be turned off with ZALSAVAN_DISABLE_SPINNER=true
        boolean showSpinner = !"true".equalsIgnoreCase(System.getenv("ZALSAVAN_DISABLE_SPINNER"));
        if (!showSpinner) {
            return operation.get();
        }

        // try-with-resources stops the spinner even if the call throws.
        try (Spinner spinner = new Spinner(agentName + " is thinking")) {
            spinner.start();
            return operation.get();
        } // spinner.close() automatically stops it
    }

    // ========== Accessors ==========

    /**
     * Returns the conversation history.
     *
     * @return The message maps from the memory store
     */
    public List<Map<String, Object>> getHistory() {
        return memoryStore.getHistory();
    }

    /**
     * Clears the conversation history.
     */
    public void clearHistory() {
        memoryStore.clear();
    }

    /**
     * Returns the LLM client.
     *
     * @return The LLM client
     */
    public LLMClient getLLM() {
        return llm;
    }

    /**
     * Gets the unified MemoryStore backing this agent's history.
     *
     * @return The MemoryStore
     */
    public MemoryStore getMemoryStore() {
        return memoryStore;
    }

    /**
     * Returns the agent name.
     *
     * @return The agent name
     */
    public String getAgentName() {
        return agentName;
    }
}
