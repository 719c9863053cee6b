/*
 * Runs one chat turn for an agent: it grounds the user message with knowledge retrieval, picks a
 * system prompt, adds history and tool definitions as asked, and calls the agent's LLM through the
 * context's spinner. It then turns the raw reply into text, storing assistant replies in memory or
 * handing tool calls back to the context. It also drives structured output by appending format
 * instructions, parsing the reply, and sending repair prompts up to a retry limit. All agent state
 * (memory, LLM client, prompts, tools, knowledge bindings) is read through the ChatContext on each
 * call. When retrieval adds evidence, every system prompt sent for that turn carries the
 * untrusted-context policy.
 */
package com.zalsavan.agents.chat;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.llm.ChatRequest;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ModelInfo;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.rag.ChatKnowledgeContext;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalResult;
import com.zalsavan.rag.RetrievedContextRenderer;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.utils.ConversationTracer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles chat logic, including LLM invocation, response processing,
 * and structured output parsing.
 * 
 * This class holds the shared logic for invoking the LLM with context
 * and memory, processing LLM responses (handling tool calls), and
 * managing structured output (parsing LLM responses into target types
 * with retry logic).
 */
public class AgentChatOrchestrator {
    private static final Logger logger = LoggerFactory.getLogger(AgentChatOrchestrator.class);
    private static final ConversationTracer tracer = ConversationTracer.getInstance();
    /**
     * Role labels written to the memory store: the user role before a turn is invoked, and the
     * assistant role when a reply is recorded.
     */
    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";

    /**
     * The only source of agent state; memory store, LLM client, prompts and bindings are fetched
     * from it on every call rather than cached.
     */
    private final ChatContext context;

    /**
     * Provides the owning agent state required by the extracted chat orchestration logic.
     */
    public interface ChatContext {
        /** Returns the stable agent identifier. */
        String getAgentId();
        /** Returns the human-readable agent name. */
        String getAgentName();
        /** Returns the LLM client configured for the agent. */
        LLMClient getAgentLLM();
        /** Returns the memory store configured for the agent. */
        MemoryStore getAgentMemoryStore();
        /** Returns the rendered system prompt for the current turn. */
        String getSystemPrompt();
        /** Returns the system prompt with the skill candidates matching the turn's message. */
        String getSystemPromptForMessage(String latestUserMessage);
        /** Returns the tool descriptors that should be advertised to the model. */
        List<Map<String, Object>> getToolsForLLM();
        /** Executes any requested tool calls and returns the final response text. */
        String executeToolCalls(ChatResponse response, boolean useHistory);
        /** Executes any requested tool calls with retrieval context; by default the retrieval arguments are ignored. */
        default String executeToolCalls(ChatResponse response, boolean useHistory,
                String retrievalQuery, com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
            // Without an override the retrieval query and context are dropped and the two-argument
            // form handles the tool calls.
            return executeToolCalls(response, useHistory);
        }
        /** Runs the supplied action with any available spinner feedback. */
        <T> T executeWithSpinner(Supplier<T> action);
        /**
         * Used by detectOutputFormat as the fallback place to look for the Formatted annotation.
         */
        Class<?> getAgentClass();
        default Optional<com.zalsavan.rag.ChatKnowledgeBinding> getChatKnowledgeBinding() {
            return Optional.empty();
        }
        /**
         * When only the single-binding method is overridden, this list has at most one element, so
         * groundMessage never takes the multi-binding path.
         */
        default List<com.zalsavan.rag.ChatKnowledgeBinding> getChatKnowledgeBindings() {
            return getChatKnowledgeBinding().stream().toList();
        }
        /**
         * An empty context makes groundMessage use Turn.EMPTY for the turn.
         */
        default Optional<ChatKnowledgeContext> getChatKnowledgeContext() {
            return Optional.empty();
        }
        /**
         * Default is a no-op, so usage rows computed in reportUsage are simply discarded.
         */
        default void reportKnowledgeUsage(String scope, List<KnowledgeUsage> usage) {
        }
    }

    /**
     * Creates a new orchestrator backed by the given agent context adapter.
     *
     * @param context runtime context used while building and executing chat requests
     */
    public AgentChatOrchestrator(ChatContext context) {
        // No null check; a null context fails on the first method that uses it.
        this.context = context;
    }

    /**
     * Invokes the LLM with automatic tool inclusion.
     *
     * @param message the user message(s)
     * @param useHistory true to send the conversation history
     * @return the raw response from LLMClient
     */
    public Object invokeLLM(String message, boolean useHistory) {
        // Defaults to sending tools and tracing the request.
        return invokeLLM(message, useHistory, true, true);
    }

    public Object invokeLLM(String message, boolean useHistory, boolean useTools) {
        return invokeLLM(message, useHistory, useTools, true);
    }

    /**
     * Core LLM invocation logic.
     */
    public Object invokeLLM(String message, boolean useHistory, boolean useTools, boolean trace) {
        // The default retrieval context carries only the agent name.
        return invokeLLM(
                message,
                useHistory,
                useTools,
                trace,
                com.zalsavan.rag.ChatRetrievalContext.builder()
                        .agentName(context.getAgentName())
                        .build());
    }

    /**
     * Chat invocation that supplies retrieval context for enabled knowledge.
     */
    public Object invokeLLM(String message, boolean useHistory, boolean useTools, boolean trace,
                            com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        // With no separate search intent, the model input doubles as the retrieval query.
        return invokeLLM(message, useHistory, useTools, trace, message, retrievalContext);
    }

    /**
     * Chat invocation where the current knowledge-search intent is distinct from the model input.
     */
    public Object invokeLLM(String message, boolean useHistory, boolean useTools, boolean trace,
                            String retrievalQuery, com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        MemoryStore memoryStore = context.getAgentMemoryStore();

        // Grounding runs before anything else, because its rendered message replaces the raw one
        // in both the trace and the request, and its evidence flag decides the system prompt.
        GroundedMessage grounded = groundMessage(message, retrievalQuery, retrievalContext);
        // The skill-matching prompt is chosen from the raw message, so text injected by retrieval
        // cannot change which candidates match.
        String turnPrompt = context.getSystemPromptForMessage(message);
        String systemPrompt = grounded.hasEvidence()
                ? RetrievedContextRenderer.withUntrustedContextPolicy(turnPrompt)
                : turnPrompt;

        // History is read only when requested; otherwise the request carries null history.
        Optional<List<Map<String, Object>>> historyOpt = useHistory
                ? Optional.of(memoryStore.getHistory())
                : Optional.empty();

        // Null rather than an empty list when tools are off, so the request advertises no tools at
        // all.
        List<Map<String, Object>> toolDefs = useTools ? context.getToolsForLLM() : null;
        if (trace) {
            tracer.traceLLMRequest(
                    context.getAgentName(),
                    grounded.message(),
                    historyOpt.orElse(null),
                    toolDefs);
        }

        // The LLM result is returned untyped; processLLMResponse expects either a String or a
        // ChatResponse.
        return context.executeWithSpinner(() -> context.getAgentLLM().chat(
                ChatRequest.builder()
                        .message(grounded.message())
                        .systemPrompt(systemPrompt)
                        .history(historyOpt.orElse(null))
                        .tools(toolDefs)
                        .build()
        ));
    }

    /**
     * Chooses among three paths. More than one binding always goes to groundWithBindings. A
     * non-empty knowledge turn goes to groundWithTurn with zero or one binding. Otherwise it
     * either searches nothing, or searches the single binding and renders only when evidence came
     * back.
     */
    private GroundedMessage groundMessage(
            String message,
            String retrievalQuery,
            com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        // Asks the knowledge context for this turn's content; with no context the turn is
        // Turn.EMPTY.
        ChatKnowledgeContext.Turn turn = context.getChatKnowledgeContext()
                .map(given -> given.next(retrievalContext))
                .orElse(ChatKnowledgeContext.Turn.EMPTY);
        var bindings = context.getChatKnowledgeBindings();
        if (bindings.size() > 1) {
            return groundWithBindings(message, retrievalQuery, retrievalContext, turn, bindings);
        }
        Optional<com.zalsavan.rag.ChatKnowledgeBinding> binding = bindings.stream().findFirst();
        if (!turn.isEmpty()) {
            return groundWithTurn(message, retrievalQuery, retrievalContext, turn, binding);
        }
        if (binding.isEmpty()) {
            // No binding and an empty turn: usage is reported with no bindings or results, and the
            // message is returned unchanged.
            reportUsage(turn, List.of(), List.of());
            return new GroundedMessage(message, false);
        }
        // Retrieval uses the query, not the message. In chatWithStructure the query is the bare
        // prompt, while the message also carries parser instructions.
        var result = binding.get().retrieve(retrievalQuery, retrievalContext);
        reportUsage(turn, List.of(binding.get()), List.of(result));
        // No evidence leaves the message untouched and the flag false, so the system prompt is not
        // wrapped.
        if (!result.hasEvidence()) {
            warnIfFailedOpen(result);
            return new GroundedMessage(message, false);
        }

        logger.debug("Augmented message with {} canonical retrieval results for agent {}",
                result.evidence().size(), context.getAgentName());
        // The binding's configured context window bounds how much retrieved evidence the renderer
        // includes.
        return new GroundedMessage(
                RetrievedContextRenderer.render(
                        message, result, binding.get().config().contextWindow()),
                true);
    }

    /**
     * Renders the turn's knowledge around the message, adding retrieval results when a binding
     * exists. Any change in the rendered text counts as evidence, even if it came only from the
     * turn.
     */
    private GroundedMessage groundWithTurn(String message, String retrievalQuery,
            com.zalsavan.rag.ChatRetrievalContext retrievalContext, ChatKnowledgeContext.Turn turn,
            Optional<com.zalsavan.rag.ChatKnowledgeBinding> binding) {
        // Without a binding the renderer receives a null result and a zero context window.
        RetrievalResult result = null;
        int contextWindow = 0;
        if (binding.isPresent()) {
            result = binding.get().retrieve(retrievalQuery, retrievalContext);
            contextWindow = binding.get().config().contextWindow();
            warnIfFailedOpen(result);
        }
        // The bindings and results lists are index-aligned (both empty or both one long), as
        // reportUsage requires.
        reportUsage(turn, binding.stream().toList(), result == null ? List.of() : List.of(result));
        String rendered = RetrievedContextRenderer.render(message, turn, result, contextWindow);
        return new GroundedMessage(rendered, !rendered.equals(message));
    }

    /**
     * Searches every binding in order and renders one segment per binding. The turn's
     * before-search content goes only on the first segment and its after-search content only on
     * the last. With three bindings, segment 0 gets the before part, segment 2 the after part, and
     * segment 1 neither.
     */
    private GroundedMessage groundWithBindings(String message, String retrievalQuery,
            com.zalsavan.rag.ChatRetrievalContext retrievalContext, ChatKnowledgeContext.Turn turn,
            List<com.zalsavan.rag.ChatKnowledgeBinding> bindings) {
        List<RetrievalResult> results = new ArrayList<>();
        List<RetrievedContextRenderer.Segment> segments = new ArrayList<>();
        int last = bindings.size() - 1;
        for (int index = 0; index <= last; index++) {
            var binding = bindings.get(index);
            var result = binding.retrieve(retrievalQuery, retrievalContext);
            warnIfFailedOpen(result);
            // Results are appended in binding order, keeping them index-aligned for reportUsage.
            results.add(result);
            segments.add(new RetrievedContextRenderer.Segment(
                    new ChatKnowledgeContext.Turn(
                            index == 0 ? turn.beforeSearch() : List.of(),
                            index == last ? turn.afterSearch() : List.of()),
                    result,
                    binding.config().contextWindow()));
        }
        reportUsage(turn, bindings, results);
        String rendered = RetrievedContextRenderer.renderSegments(message, segments);
        return new GroundedMessage(rendered, !rendered.equals(message));
    }

    /**
     * Failing open means returning no evidence while recording warnings; the turn continues
     * ungrounded. Only the warning count is logged, not the warning text. No evidence without
     * warnings is silent.
     */
    private void warnIfFailedOpen(RetrievalResult result) {
        if (!result.hasEvidence() && !result.diagnostics().warnings().isEmpty()) {
            logger.warn("Chat retrieval failed open for agent {}: warningCount={}",
                    context.getAgentName(), result.diagnostics().warnings().size());
        }
    }

    /**
     * Merges declared usage with computed search usage. Computed rows are keyed by source, so a
     * later binding overwrites an earlier one for the same source. Declared SEARCH rows are
     * replaced in place by their computed row, other declared rows are kept, and computed rows no
     * declared row claimed are appended. Example: declared [A:SEARCH, B:other] with computed {A,
     * C} yields [A(computed), B, C].
     */
    private void reportUsage(ChatKnowledgeContext.Turn turn,
            List<com.zalsavan.rag.ChatKnowledgeBinding> bindings, List<RetrievalResult> results) {
        List<String> declaredSearch = turn.usage().stream()
                .filter(item -> item.mode() == Knowledge.Use.SEARCH)
                .map(KnowledgeUsage::source)
                .toList();
        Map<String, KnowledgeUsage> bySource = new LinkedHashMap<>();
        // Indexes results by binding position, so results must be at least as long as bindings.
        for (int index = 0; index < bindings.size(); index++) {
            var binding = bindings.get(index);
            RetrievedContextRenderer.searchUsage(
                            searchedSources(declaredSearch, binding, bindings.size() == 1),
                            results.get(index),
                            binding.config().contextWindow())
                    .forEach(item -> bySource.put(item.source(), item));
        }
        List<KnowledgeUsage> rows = new ArrayList<>();
        for (KnowledgeUsage row : turn.usage()) {
            KnowledgeUsage filled = row.mode() == Knowledge.Use.SEARCH
                    ? bySource.remove(row.source()) : null;
            rows.add(filled == null ? row : filled);
        }
        rows.addAll(bySource.values());
        // Nothing is reported when neither the turn nor retrieval produced a row.
        if (rows.isEmpty()) {
            return;
        }
        logger.debug("Knowledge usage for agent {} in chat: {}", context.getAgentName(), rows);
        // An unmodifiable copy is handed over, so later changes to rows cannot reach the receiver.
        context.reportKnowledgeUsage("chat", List.copyOf(rows));
    }

    /**
     * Picks the sources a binding is credited with searching. With nothing declared, it uses the
     * binding's own sources. With a single binding, it uses the declared list as is. Otherwise it
     * uses declared sources that the binding has, falling back to all of its sources. Example:
     * declared [a, b], sources [b, c], several bindings gives [b]; declared [x] gives [b, c].
     */
    private static List<String> searchedSources(List<String> declaredSearch,
            com.zalsavan.rag.ChatKnowledgeBinding binding, boolean only) {
        if (declaredSearch.isEmpty()) {
            return binding.config().sources();
        }
        if (only) {
            return declaredSearch;
        }
        List<String> searched = declaredSearch.stream()
                .filter(binding.config().sources()::contains).toList();
        return searched.isEmpty() ? binding.config().sources() : searched;
    }

    /**
     * Runs a reasoning strategy on the grounded message; when retrieved evidence is present,
     * the LLM's system prompt carries the untrusted-context policy.
     */
    public ReasoningStrategyHandle.ReasoningResult invokeReasoning(ReasoningStrategyHandle strategy,
            String message, com.zalsavan.rag.ChatRetrievalContext retrievalContext,
            List<Map<String, Object>> tools, List<Map<String, Object>> history) {
        // The message serves as its own retrieval query on this path.
        GroundedMessage grounded = groundMessage(message, message, retrievalContext);
        // With evidence, the wrapper makes every LLM call the strategy makes carry the
        // untrusted-context policy in its system prompt.
        LLMClient llm = grounded.hasEvidence()
                ? new UntrustedContextLlmClient(context.getAgentLLM())
                : context.getAgentLLM();
        // Tools and history come from the caller; the agent's memory store is not consulted here.
        var reasoningContext = new ReasoningStrategyHandle.ReasoningContext(
                llm, tools, history);
        return strategy.reason(grounded.message(), reasoningContext);
    }

    /**
     * Pairs the text sent to the model with the flag that decides whether the untrusted-context
     * policy is applied.
     */
    private record GroundedMessage(String message, boolean hasEvidence) {
    }

    /**
     * Processes the response from invokeLLM, handling tool calls if present.
     *
     * @param response the raw response object
     * @param useHistory true to update memory
     * @return the final response text
     */
    public String processLLMResponse(Object response, boolean useHistory) {
        // The retrieval query is null here and is used only when tool calls are executed.
        return processLLMResponse(
                response,
                useHistory,
                null,
                com.zalsavan.rag.ChatRetrievalContext.builder().agentName(context.getAgentName()).build());
    }

    public String processLLMResponse(Object response, boolean useHistory, String retrievalQuery,
                                     com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        MemoryStore memoryStore = context.getAgentMemoryStore();

        // A plain String reply is traced, stored as the assistant turn when history is on, and
        // returned.
        if (response instanceof String textResponse) {
            tracer.traceLLMResponse(context.getAgentName(), textResponse);
            if (useHistory) {
                memoryStore.addMessage(ROLE_ASSISTANT, textResponse);
            }
            return textResponse;
        } else if (response instanceof ChatResponse chatResponse) {
            // Tool calls are handed wholly to the context, which executes them and returns the
            // final text; nothing is traced or stored here on that path.
            if (chatResponse.hasToolCalls()) {
                return context.executeToolCalls(chatResponse, useHistory, retrievalQuery, retrievalContext);
            }

            String content = chatResponse.getContent();
            tracer.traceLLMResponse(context.getAgentName(), content);
            if (useHistory) {
                memoryStore.addMessage(ROLE_ASSISTANT, content);
            }
            return content;
        }
        // Any other type, including null, yields an empty string and writes nothing to memory.
        return ""; // Fallback
    }

    /**
     * Processes a response without tracing it or executing tool calls.
     */
    public String processLLMResponseInternal(Object response, boolean useHistory) {
        // Unlike processLLMResponse, a ChatResponse's tool calls are never executed; only its
        // content is returned and stored.
        MemoryStore memoryStore = context.getAgentMemoryStore();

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
     * The raw message (not the grounded one) is stored as the user turn before the call. Tools and
     * tracing are off for the call.
     */
    public String chatInternal(String message, boolean useHistory) {
        MemoryStore memoryStore = context.getAgentMemoryStore();

        if (useHistory) {
            memoryStore.addMessage(ROLE_USER, message);
        }

        // This overload makes the retrieval query equal to the message.
        Object response = invokeLLM(message, useHistory, false, false);
        return processLLMResponseInternal(response, useHistory);
    }

    public String chatInternal(String message, boolean useHistory,
                               String retrievalQuery,
                               com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        MemoryStore memoryStore = context.getAgentMemoryStore();
        if (useHistory) {
            memoryStore.addMessage(ROLE_USER, message);
        }
        Object response = invokeLLM(message, useHistory, false, false, retrievalQuery, retrievalContext);
        return processLLMResponseInternal(response, useHistory);
    }

    /**
     * Returns the raw reply unprocessed; the caller must pass it to processLLMResponse to run
     * tools and record the reply.
     */
    public Object chatInternalWithTools(String message, boolean useHistory) {
        MemoryStore memoryStore = context.getAgentMemoryStore();

        if (useHistory) {
            memoryStore.addMessage(ROLE_USER, message);
        }

        return invokeLLM(message, useHistory, true, false);
    }

    public Object chatInternalWithTools(String message, boolean useHistory,
                                        String retrievalQuery,
                                        com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        MemoryStore memoryStore = context.getAgentMemoryStore();
        if (useHistory) {
            memoryStore.addMessage(ROLE_USER, message);
        }
        return invokeLLM(message, useHistory, true, false, retrievalQuery, retrievalContext);
    }

    /**
     * Sends a message and parses the response into a structured object.
     * Includes retry logic with error correction.
     *
     * @param <T> the type to parse the response into
     * @param message the user prompt
     * @param parser the {@link com.zalsavan.parser.OutputParser} to use
     * @param maxRetries the maximum number of repair attempts
     * @return a structured object of type T
     */
    public <T> T chatWithStructure(String message, com.zalsavan.parser.OutputParser<T> parser, int maxRetries) {
        return chatWithStructure(
                message,
                parser,
                maxRetries,
                com.zalsavan.rag.ChatRetrievalContext.builder().agentName(context.getAgentName()).build());
    }

    public <T> T chatWithStructure(String message, com.zalsavan.parser.OutputParser<T> parser,
                                   int maxRetries, com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        // Format instructions follow a blank line; retrieval still searches the bare message
        // passed below.
        String fullMessage = message + "\n\n" + parser.getFormatInstruction();

        // History is always on, so the prompt, the reply and every repair exchange are written to
        // memory.
        String response = chatInternal(fullMessage, true, message, retrievalContext);

        // Each pass parses once, so there are maxRetries + 1 parses and LLM calls at most. With
        // maxRetries = 2, the third failed parse throws.
        int attempts = 0;
        while (attempts <= maxRetries) {
            try {
                return parser.parseOrThrow(response);
            } catch (com.zalsavan.parser.ParseException e) {
                if (attempts == maxRetries) {
                    // The thrown exception reports only the retry count; the last parser message
                    // is not carried.
                    throw new com.zalsavan.parser.ParseException("Failed to parse output after " + maxRetries + " retries");
                }

                attempts++;
                // Logs only the exception class, not its message.
                logger.warn("Output parsing failed. Retrying ({}/{}). Error: {}", attempts, maxRetries, e.getClass().getName());

                // The repair prompt is built from the failed reply and the parser's message;
                // retrieval keeps searching the original prompt.
                String correctionPrompt = parser.getErrorCorrectionPrompt(response, e.getMessage());
                response = chatInternal(correctionPrompt, true, message, retrievalContext);
            }
        }

        // Reached only when maxRetries is negative: the loop never runs, so one LLM call is made
        // and nothing is parsed.
        throw new com.zalsavan.exceptions.ZalsaVanException("Unreachable code");
    }

    /**
     * Sends a message and parses the response into a structured object using the specified output format.
     *
     * @param <T> the type to parse the response into
     * @param message the user prompt
     * @param targetClass the class to deserialize into
     * @param format the desired {@link OutputFormat}
     * @param maxRetries the maximum number of repair attempts
     * @return a structured object of type T
     */
    public <T> T chatWithFormat(String message, Class<T> targetClass, com.zalsavan.output.OutputFormat format, int maxRetries) {
        return chatWithFormat(
                message,
                targetClass,
                format,
                maxRetries,
                com.zalsavan.rag.ChatRetrievalContext.builder().agentName(context.getAgentName()).build());
    }

    public <T> T chatWithFormat(String message, Class<T> targetClass, com.zalsavan.output.OutputFormat format,
                                int maxRetries, com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        // The parser's format instruction and repair prompts depend on the chosen format.
        com.zalsavan.parser.FormatAwareOutputParser<T> parser =
            com.zalsavan.parser.FormatAwareOutputParser.forFormat(targetClass, format);
        return chatWithStructure(message, parser, maxRetries, retrievalContext);
    }

    /**
     * Convenience method for structured output with automatic format detection from annotations.
     */
    public <T> T chatWithFormat(String message, Class<T> targetClass, int maxRetries) {
        return chatWithFormat(
                message,
                targetClass,
                maxRetries,
                com.zalsavan.rag.ChatRetrievalContext.builder().agentName(context.getAgentName()).build());
    }

    public <T> T chatWithFormat(String message, Class<T> targetClass, int maxRetries,
                                com.zalsavan.rag.ChatRetrievalContext retrievalContext) {
        // The format comes from annotations, falling back to JSON.
        com.zalsavan.output.OutputFormat format = detectOutputFormat(targetClass);
        return chatWithFormat(message, targetClass, format, maxRetries, retrievalContext);
    }

    /** Detects the preferred output format from annotations on the target class or the agent class. */
    com.zalsavan.output.OutputFormat detectOutputFormat(Class<?> targetClass) {
        // Check target class first
        if (targetClass.isAnnotationPresent(com.zalsavan.output.annotations.Formatted.class)) {
            // An annotation on the target class takes precedence over one on the agent class.
            return targetClass.getAnnotation(com.zalsavan.output.annotations.Formatted.class).value();
        }

        // Then check agent class
        Class<?> agentClass = context.getAgentClass();
        if (agentClass.isAnnotationPresent(com.zalsavan.output.annotations.Formatted.class)) {
            return agentClass.getAnnotation(com.zalsavan.output.annotations.Formatted.class).value();
        }

        // Default to JSON
        return com.zalsavan.output.OutputFormat.JSON;
    }

    /**
     * Delegates every shown method and rewrites only the system prompt of each chat and streamChat
     * overload, adding the untrusted-context policy.
     */
    private static final class UntrustedContextLlmClient implements LLMClient {
        private final LLMClient delegate;
        private UntrustedContextLlmClient(LLMClient delegate) {
            // A null delegate is rejected at construction instead of on the first call.
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }
        @Override public String getModel() { return delegate.getModel(); }
        @Override public float getTemperature() { return delegate.getTemperature(); }
        @Override public Optional<Float> getTopP() { return delegate.getTopP(); }
        @Override public Optional<Integer> getMaxTokens() { return delegate.getMaxTokens(); }
        @Override public LLMCapabilities getCapabilities() { return delegate.getCapabilities(); }
        @Override public List<ModelInfo> listModels() { return delegate.listModels(); }
        @Override public String getProviderName() { return delegate.getProviderName(); }
        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            return delegate.chat(message, policy(systemPrompt), history, tools);
        }
        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools, float temperature) {
            return delegate.chat(message, policy(systemPrompt), history, tools, temperature);
        }
        @Override
        public ChatResponse chat(List<ContentPart> messageParts, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            return delegate.chat(messageParts, policy(systemPrompt), history, tools);
        }
        @Override
        public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                         Optional<List<Map<String, Object>>> history,
                                         Optional<List<Map<String, Object>>> tools) {
            return delegate.streamChat(message, policy(systemPrompt), history, tools);
        }
        @Override
        public Stream<String> streamChat(List<ContentPart> messageParts,
                                         Optional<String> systemPrompt,
                                         Optional<List<Map<String, Object>>> history,
                                         Optional<List<Map<String, Object>>> tools) {
            return delegate.streamChat(messageParts, policy(systemPrompt), history, tools);
        }
        /**
         * An absent prompt becomes an empty string before wrapping, so the delegate always
         * receives a present system prompt.
         */
        private static Optional<String> policy(Optional<String> systemPrompt) {
            return Optional.of(RetrievedContextRenderer.withUntrustedContextPolicy(
                    systemPrompt.orElse("")));
        }
    }
}
