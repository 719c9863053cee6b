package com.zalsavan.stubs.rag;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.execution.AgentToolExecutor;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.ChatKnowledgeContext;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSelection;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.rag.RetrievedContextRenderer;
import com.zalsavan.utils.TokenUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * STAND-IN RetrievalSpi of the separate retrieval runtime module. It checks that declared FILE
 * paths exist, loads DIRECT chat knowledge (within its token budget) as the per-turn context, and
 * for an action resolves its knowledge with KnowledgeDeclarations.forAction, gives it the DIRECT
 * texts and the BM25 hits of a {@link StandInKnowledgeIndex} for the action's parameter values,
 * and reports the usage to the agent.
 */
public final class StandInRetrievalSpi implements RetrievalSpi {

    @Override
    public void validateConfiguration(Class<?> roleClass) {
        KnowledgeDeclarations.declared(roleClass).forEach(StandInRetrievalSpi::requireReadable);
    }

    @Override
    public void validateConfiguration(Class<?> host, List<KnowledgeEntry> outer, LLMClient model,
                                      Map<String, List<String>> actionKnowledge) {
        validateConfiguration(host);
        outer.forEach(StandInRetrievalSpi::requireReadable);
    }

    private static void requireReadable(KnowledgeEntry entry) {
        if (entry.source().enabled() && entry.source().type() == Knowledge.Type.FILE) {
            StandInKnowledgeIndex.documents(entry.source());
        }
    }

    @Override
    public ChatKnowledgeContext prepareChatKnowledge(Agent agent, List<KnowledgeEntry> chatEntries, LLMClient llm) {
        List<ChatKnowledgeContext.Block> before = new ArrayList<>();
        List<ChatKnowledgeContext.Block> after = new ArrayList<>();
        List<KnowledgeUsage> usage = new ArrayList<>();
        Map<String, Integer> measured = new LinkedHashMap<>();
        for (KnowledgeEntry entry : chatEntries) {
            if (entry.use() == Knowledge.Use.SEARCH) {
                usage.add(new KnowledgeUsage(entry.name(), Knowledge.Use.SEARCH, 0, 0, false));
            } else if (entry.use() == Knowledge.Use.DIRECT) {
                String text = direct(entry);
                measured.put(entry.name(), TokenUtils.estimateTokens(text));
                (usage.stream().anyMatch(row -> row.mode() == Knowledge.Use.SEARCH) ? after : before)
                        .add(new ChatKnowledgeContext.Block(entry.name(), text));
                usage.add(new KnowledgeUsage(entry.name(), Knowledge.Use.DIRECT, 1, measured.get(entry.name()), false));
            }
        }
        new KnowledgeSelection(chatEntries, Optional.empty())
                .requireDirectBudget(measured, llm == null ? 0 : llm.getCapabilities().getMaxInputTokens());
        var turn = new ChatKnowledgeContext.Turn(before, after, usage);
        return context -> turn;
    }

    private static String direct(KnowledgeEntry entry) {
        return StandInKnowledgeIndex.documents(entry.source()).stream()
                .map(ExtractedDocument::content).collect(Collectors.joining("\n"));
    }

    @Override
    public void enforce(ActionMetadata action, Object target, Map<String, Object> params, Map<String, Object> context) {
        if (action.getMethod() == null || !(context.get("agent") instanceof AgentToolExecutor.AgentContext agent)) {
            return;
        }
        List<KnowledgeEntry> available = new ArrayList<>(KnowledgeDeclarations.declared(target.getClass()));
        available.addAll(agent.getAgentKnowledgeEntries());
        KnowledgeSelection selection = KnowledgeDeclarations.forAction(
                action.getMethod(), available, agent.getAgentActionKnowledge());
        if (selection.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        List<KnowledgeUsage> usage = new ArrayList<>();
        int documents = 0;
        for (KnowledgeEntry entry : selection.entries(Knowledge.Use.DIRECT)) {
            String body = direct(entry);
            text.append("[").append(entry.name()).append("]\n").append(body).append("\n\n");
            usage.add(new KnowledgeUsage(entry.name(), Knowledge.Use.DIRECT, 1, TokenUtils.estimateTokens(body), false));
            documents++;
        }
        boolean truncated = false;
        var search = selection.entries(Knowledge.Use.SEARCH);
        if (!search.isEmpty()) {
            var config = selection.search().orElseThrow();
            String query = config.queryParam().isEmpty()
                    ? params.values().stream().map(String::valueOf).collect(Collectors.joining(" "))
                    : String.valueOf(params.get(config.queryParam()));
            var retrievalContext = context.get(ChatRetrievalContext.class.getName()) instanceof ChatRetrievalContext given
                    ? given : ChatRetrievalContext.builder().build();
            var result = new StandInKnowledgeIndex(search.stream().map(KnowledgeEntry::source).toList())
                    .retrieve(new RetrievalRequest(query, config, retrievalContext));
            int used = 0;
            for (RetrievalEvidence evidence : result.evidence()) {
                int tokens = TokenUtils.estimateTokens(evidence.content());
                if (evidence.provenance().score() < config.minScore()) {
                    continue;
                }
                if (config.contextWindow() > 0 && used + tokens > config.contextWindow()) {
                    truncated = true;
                    break;
                }
                used += tokens;
                documents++;
                text.append("[").append(evidence.provenance().source()).append(" ")
                        .append(evidence.provenance().location()).append("]\n").append(evidence.content()).append("\n\n");
            }
            usage.addAll(RetrievedContextRenderer.searchUsage(
                    search.stream().map(KnowledgeEntry::name).toList(), result, config.contextWindow()));
        }
        context.put("_rag_context", text.toString());
        context.put("_rag_document_count", documents);
        context.put("_rag_context_truncated", truncated);
        context.put("_rag_stale_fallback", false);
        context.put("_rag_knowledge_usage", List.copyOf(usage));
        agent.reportKnowledgeUsage(action.getName(), List.copyOf(usage));
    }
}
