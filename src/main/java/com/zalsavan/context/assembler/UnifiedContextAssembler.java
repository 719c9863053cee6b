/*
 * Builds a chat-style message list for a model. The list holds one system message made from the
 * system prompt plus optional sections: memory search results, supplied documents, similar
 * decision traces and tool descriptions. After it comes as much recent conversation history as the
 * remaining token budget allows. The Builder collects the inputs. assemble() formats each section
 * as text and estimates its tokens with TokenEstimator. It then admits the sections in a fixed
 * order while they fit within 70% of the budget left after the system prompt, and gives whatever
 * is still left to history. The same MemoryStore serves both the memory search and the history,
 * and the returned record reports the token counts and which sections were included.
 */
package com.zalsavan.context.assembler;

import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.memory.strategy.TokenBudget;
import com.zalsavan.tools.method.ToolMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles context from multiple sources with priority-based budget management.
 *
 * <p>Context assembly order:
 * <ol>
 *   <li>System prompt (persona/personality) - ALWAYS included</li>
 *   <li>Relevant memories - from the memory store search</li>
 *   <li>RAG context - supplied documents</li>
 *   <li>Similar past decisions - from decision traces</li>
 *   <li>Tool descriptions - if tools are available</li>
 *   <li>Recent conversation history - trimmed to the remaining budget</li>
 * </ol>
 */
public final class UnifiedContextAssembler {

    private static final Logger logger = LoggerFactory.getLogger(UnifiedContextAssembler.class);

    /**
     * Appended before each admitted section's content. If the system prompt is empty, the system
     * content therefore begins with this separator.
     */
    private static final String SECTION_SEPARATOR = "\n---\n";
    private static final int DEFAULT_MEMORY_SEARCH_LIMIT = 5;
    private static final int DEFAULT_PRECEDENT_LIMIT = 3;
    /**
     * Passed to ContextManagerHandle.findPrecedents as its threshold. The builder uses this value
     * unless one is set.
     */
    private static final double DEFAULT_PRECEDENT_THRESHOLD = 0.6;

    private final String systemPrompt;
    private final MemoryStore memoryStore;
    private final String memoryQuery;
    private final int memorySearchLimit;
    private final List<String> ragContext;
    private final ContextManagerHandle contextManager;
    private final DecisionTrace currentDecisionTrace;
    private final double precedentThreshold;
    private final int precedentLimit;
    private final List<ToolMethod> tools;
    private final TokenBudget tokenBudget;
    private final String modelName;

    /**
     * Null lists become empty lists, so the gather methods can call isEmpty without null checks.
     * List.copyOf also detaches the assembler from later changes to the caller's list, and it
     * throws NullPointerException if any element is null.
     */
    private UnifiedContextAssembler(Builder builder) {
        this.systemPrompt = builder.systemPrompt;
        this.memoryStore = builder.memoryStore;
        this.memoryQuery = builder.memoryQuery;
        this.memorySearchLimit = builder.memorySearchLimit;
        this.ragContext = builder.ragContext != null ? List.copyOf(builder.ragContext) : List.of();
        this.contextManager = builder.contextManager;
        this.currentDecisionTrace = builder.currentDecisionTrace;
        this.precedentThreshold = builder.precedentThreshold;
        this.precedentLimit = builder.precedentLimit;
        this.tools = builder.tools != null ? List.copyOf(builder.tools) : List.of();
        // The token budget is the only required input, so build() throws NullPointerException when
        // it was never set.
        this.tokenBudget = Objects.requireNonNull(builder.tokenBudget, "Token budget is required");
        this.modelName = builder.modelName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Assemble all context sources within token budget.
     *
     * @return AssembledContext containing the formatted messages and metadata
     */
    public AssembledContext assemble() {
        logger.debug("Assembling context with budget: {}", tokenBudget);

        // Tokens available for prompt plus history. For example, a 8000-token window with a
        // 1000-token response reserve gives 7000.
        int totalBudget = tokenBudget.getTotalContextWindow() - tokenBudget.getResponseReserve();

        // Build sections in priority order
        StringBuilder systemContent = new StringBuilder();

        // 1. System prompt - ALWAYS included
        if (systemPrompt != null && !systemPrompt.isEmpty()) {
            systemContent.append(systemPrompt);
        }

        // Gather all supplementary sections first
        String memoriesSection = gatherMemories();
        String ragSection = gatherRagContext();
        String precedentsSection = gatherPrecedents();
        String toolsSection = gatherToolDefinitions();

        // Calculate tokens for prioritized sections
        int systemTokens = TokenEstimator.estimate(systemContent.toString(), modelName);
        int memoriesTokens = TokenEstimator.estimate(memoriesSection, modelName);
        int ragTokens = TokenEstimator.estimate(ragSection, modelName);
        int precedentsTokens = TokenEstimator.estimate(precedentsSection, modelName);
        int toolsTokens = TokenEstimator.estimate(toolsSection, modelName);

        int usedTokens = systemTokens;
        // This value is negative when the system prompt alone exceeds the budget; maxSupplementary
        // is then negative too, and any section with a positive estimate is skipped.
        int remainingForSupplementary = totalBudget - usedTokens;

        // Priority-based inclusion of supplementary sections
        List<ScoredSection> sections = new ArrayList<>();
        if (!memoriesSection.isEmpty()) {
            // Sections are admitted in the order they are added to this list: memories, then rag,
            // then precedents, then tools.
            sections.add(new ScoredSection("memories", memoriesSection, memoriesTokens, 1));
        }
        if (!ragSection.isEmpty()) {
            sections.add(new ScoredSection("rag", ragSection, ragTokens, 2));
        }
        if (!precedentsSection.isEmpty()) {
            sections.add(new ScoredSection("precedents", precedentsSection, precedentsTokens, 3));
        }
        if (!toolsSection.isEmpty()) {
            sections.add(new ScoredSection("tools", toolsSection, toolsTokens, 4));
        }

        // Include sections in priority order while they fit the supplementary budget
        List<String> includedSections = new ArrayList<>();
        int supplementaryTokens = 0;
        // The cast truncates. For example, 6000 remaining gives a maximum of 4200 supplementary
        // tokens, leaving at least 1800 for history.
        int maxSupplementary = (int) (remainingForSupplementary * 0.7); // Reserve 30% for conversation history

        for (ScoredSection section : sections) {
            // Admission is greedy, so a section that does not fit is skipped without stopping
            // later ones. With a 4200 limit and sections of 1000, 3500 and 800 tokens, the
            // 3500-token section is skipped (4500 > 4200) and the 800-token one is admitted, for
            // 1800 in total.
            if (supplementaryTokens + section.tokens <= maxSupplementary) {
                includedSections.add(section.name);
                supplementaryTokens += section.tokens;

                systemContent.append(SECTION_SEPARATOR);
                systemContent.append(section.content);
            } else {
                logger.debug("Skipping section '{}' ({} tokens) - would exceed supplementary budget",
                    section.name, section.tokens);
            }
        }

        usedTokens += supplementaryTokens;

        // Calculate remaining for conversation history
        int historyBudget = totalBudget - usedTokens;
        List<Map<String, Object>> conversationHistory = gatherConversationHistory(historyBudget);
        // History is re-estimated on the list actually returned. When only the forced last message
        // is kept, this can exceed historyBudget, so usedTokens can exceed totalBudget;
        // isWithinBudget reports that case.
        int historyTokens = TokenEstimator.estimateMessages(conversationHistory, modelName);
        usedTokens += historyTokens;

        // Build final message list
        List<Map<String, Object>> messages = new ArrayList<>();

        // System message with all context
        if (!systemContent.isEmpty()) {
            // LinkedHashMap keeps "role" before "content" in iteration order.
            Map<String, Object> systemMsg = new LinkedHashMap<>();
            systemMsg.put("role", "system");
            systemMsg.put("content", systemContent.toString());
            messages.add(systemMsg);
        }

        // Conversation history
        messages.addAll(conversationHistory);

        logger.info("Assembled context: {} messages, ~{} tokens (budget: {}), sections: {}",
            messages.size(), usedTokens, totalBudget, includedSections);

        // The systemTokens value is the sum of the separate estimates for the prompt and the
        // admitted sections.
        return new AssembledContext(
            messages,
            usedTokens,
            totalBudget,
            systemTokens + supplementaryTokens,
            historyTokens,
            List.copyOf(includedSections)
        );
    }

    /**
     * Returns an empty string, which assemble treats as "omit this section", when there is no
     * store, no query or no search hit. Otherwise it returns a heading followed by one "- " bullet
     * per search result, in the order the store returned them, up to memorySearchLimit results.
     */
    private String gatherMemories() {
        if (memoryStore == null || memoryQuery == null || memoryQuery.isEmpty()) {
            return "";
        }

        List<String> results = memoryStore.search(memoryQuery, memorySearchLimit);
        if (results.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# Relevant Memories\n\n");
        for (String memory : results) {
            sb.append("- ").append(memory).append("\n");
        }
        return sb.toString();
    }

    /**
     * Numbers the supplied documents from 1 in list order, e.g. "[1] first doc" then "[2] second
     * doc", with a blank line after each.
     */
    private String gatherRagContext() {
        if (ragContext.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# Retrieved Context\n\n");
        for (int i = 0; i < ragContext.size(); i++) {
            sb.append("[").append(i + 1).append("] ").append(ragContext.get(i)).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Needs both the handle and the current trace. Without either one, the section is empty and
     * findPrecedents is never called.
     */
    private String gatherPrecedents() {
        if (contextManager == null || currentDecisionTrace == null) {
            return "";
        }

        List<DecisionTrace> precedents = contextManager.findPrecedents(
            currentDecisionTrace, precedentThreshold);

        if (precedents.isEmpty()) {
            return "";
        }

        // Limit to top precedents
        List<DecisionTrace> topPrecedents = precedents.stream()
            .limit(precedentLimit)
            .toList();

        StringBuilder sb = new StringBuilder();
        sb.append("# Decision Precedents\n\n");
        sb.append("Similar past decisions that may inform the current one:\n\n");

        for (DecisionTrace precedent : topPrecedents) {
            // A trace without an action is labelled "unknown".
            sb.append("## Precedent: ").append(precedent.getAction().orElse("unknown")).append("\n");
            sb.append("- Agent: ").append(precedent.getAgentId()).append("\n");
            // Any trace that is not successful is shown as FAILED.
            sb.append("- Outcome: ").append(precedent.isSuccessful() ? "SUCCESS" : "FAILED").append("\n");
            sb.append("- Summary: ").append(precedent.summarize()).append("\n");
            // The reasoning line is written only when the trace has reasoning.
            precedent.getReasoning().ifPresent(r ->
                sb.append("- Reasoning: ").append(r.explain()).append("\n"));
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Writes each tool's name as a "## " heading followed by its description, in list order.
     */
    private String gatherToolDefinitions() {
        if (tools.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# Available Tools\n\n");

        for (ToolMethod tool : tools) {
            sb.append("## ").append(tool.name()).append("\n");
            sb.append(tool.description()).append("\n\n");
        }

        return sb.toString();
    }

    /**
     * Returns the history unchanged when it fits the budget. Otherwise it returns the newest
     * contiguous run of messages that fits, kept in chronological order. With no store, or an
     * empty history, it returns an empty list.
     */
    private List<Map<String, Object>> gatherConversationHistory(int budgetTokens) {
        if (memoryStore == null) {
            return List.of();
        }

        List<Map<String, Object>> fullHistory = memoryStore.getHistory();
        if (fullHistory.isEmpty()) {
            return List.of();
        }

        // Check if full history fits
        int fullTokens = TokenEstimator.estimateMessages(fullHistory, modelName);
        if (fullTokens <= budgetTokens) {
            // This is the list from getHistory itself, not a copy.
            return fullHistory;
        }

        // Trim from the beginning, keeping recent messages
        List<Map<String, Object>> trimmed = new ArrayList<>();
        int tokenSum = 0;

        // Walks from the newest message and stops at the first one that does not fit, so older
        // messages beyond it are never taken even if they are small. With a 100-token budget and
        // messages of 30, 50, 40 and 20 tokens (oldest first): 20 gives 20, 40 gives 60, 50 would
        // give 110, so only the last two are kept.
        for (int i = fullHistory.size() - 1; i >= 0; i--) {
            Map<String, Object> msg = fullHistory.get(i);
            int msgTokens = TokenEstimator.estimateMessage(msg, modelName);

            if (tokenSum + msgTokens > budgetTokens) {
                break;
            }

            // Inserting at index 0 restores oldest-to-newest order, since the loop runs backwards.
            trimmed.add(0, msg); // Add at the beginning
            tokenSum += msgTokens;
        }

        // Ensure at least the last message is included
        if (trimmed.isEmpty() && !fullHistory.isEmpty()) {
            trimmed.add(fullHistory.get(fullHistory.size() - 1));
        }

        logger.debug("Trimmed conversation history: {} -> {} messages to fit {} token budget",
            fullHistory.size(), trimmed.size(), budgetTokens);

        return trimmed;
    }

    /**
     * Result of context assembly.
     *
     * @param messages The formatted message list for LLM
     * @param totalTokens Total tokens in assembled context
     * @param budgetTokens Available token budget
     * @param systemTokens Tokens used by system prompt and supplementary context
     * @param historyTokens Tokens used by conversation history
     * @param includedSections List of included section names
     */
    public record AssembledContext(
        List<Map<String, Object>> messages,
        int totalTokens,
        int budgetTokens,
        int systemTokens,
        int historyTokens,
        List<String> includedSections
    ) {
        /**
         * Ratio of estimated tokens to budget, e.g. 5600 / 7000 = 0.8. A zero budget yields 0
         * instead of dividing by zero.
         */
        public double budgetUtilization() {
            return budgetTokens == 0 ? 0 : (double) totalTokens / budgetTokens;
        }

        public int remainingTokens() {
            // Clamped at 0, so an over-budget result reports no remaining tokens rather than a
            // negative number.
            return Math.max(0, budgetTokens - totalTokens);
        }

        public boolean isWithinBudget() {
            return totalTokens <= budgetTokens;
        }
    }

    /**
     * Holds a section's text with its token estimate computed once. The loop in assemble reads
     * name, content and tokens.
     */
    private record ScoredSection(String name, String content, int tokens, int priority) {}

    /**
     * Builder for UnifiedContextAssembler.
     */
    public static class Builder {
        private String systemPrompt;
        private MemoryStore memoryStore;
        private String memoryQuery;
        /**
         * The limit defaults apply only when the matching setter is never called.
         */
        private int memorySearchLimit = DEFAULT_MEMORY_SEARCH_LIMIT;
        private List<String> ragContext;
        private ContextManagerHandle contextManager;
        private DecisionTrace currentDecisionTrace;
        private double precedentThreshold = DEFAULT_PRECEDENT_THRESHOLD;
        private int precedentLimit = DEFAULT_PRECEDENT_LIMIT;
        private List<ToolMethod> tools;
        private TokenBudget tokenBudget;
        private String modelName;

        public Builder systemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        public Builder memoryStore(MemoryStore memoryStore) {
            this.memoryStore = memoryStore;
            return this;
        }

        public Builder memoryQuery(String query) {
            this.memoryQuery = query;
            return this;
        }

        public Builder memorySearchLimit(int limit) {
            this.memorySearchLimit = limit;
            return this;
        }

        public Builder ragContext(List<String> ragContext) {
            this.ragContext = ragContext;
            return this;
        }

        public Builder contextManager(ContextManagerHandle contextManager) {
            this.contextManager = contextManager;
            return this;
        }

        public Builder currentDecisionTrace(DecisionTrace trace) {
            this.currentDecisionTrace = trace;
            return this;
        }

        public Builder precedentThreshold(double threshold) {
            this.precedentThreshold = threshold;
            return this;
        }

        public Builder precedentLimit(int limit) {
            this.precedentLimit = limit;
            return this;
        }

        public Builder tools(List<ToolMethod> tools) {
            this.tools = tools;
            return this;
        }

        /**
         * Must be set before build(), which rejects a null budget.
         */
        public Builder tokenBudget(TokenBudget budget) {
            this.tokenBudget = budget;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public UnifiedContextAssembler build() {
            return new UnifiedContextAssembler(this);
        }
    }
}
