package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Checks a {@link ChatKnowledgeBinding} an application gives an agent against the agent's
 * chat knowledge: it must be open, made for the agent, and search exactly the agent's MEMORY
 * SEARCH source or exactly its other chat SEARCH sources, with the topK they declare.
 */
public final class ChatKnowledgeBindingValidator {

    private ChatKnowledgeBindingValidator() {
    }

    /**
     * @param agent the agent the binding is given to, named in messages
     * @param chatEntries the agent's chat knowledge entries
     * @param where the agent's knowledge declaration, prefixed to messages
     * @throws IllegalStateException when the binding does not match
     */
    public static void validate(ChatKnowledgeBinding binding, Object agent, String agentId,
                                List<KnowledgeEntry> chatEntries, String where) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(chatEntries, "chatEntries");
        // Closed and wrong-agent bindings are rejected before the sources are examined. The agent
        // must be non-null only when the ids differ.
        if (binding.isClosed()) {
            throw new IllegalStateException(where + ": the chat knowledge binding is closed");
        }
        if (!binding.agentId().equals(agentId)) {
            throw new IllegalStateException(where + ": the chat knowledge binding was made for agent '"
                    + binding.agentId() + "', not for agent '" + agentId + "' ("
                    + Objects.requireNonNull(agent, "agent").getClass().getName() + ")");
        }
        List<String> sources = binding.config().sources();
        if (sources.isEmpty()) {
            throw new IllegalStateException(where + ": the chat knowledge binding names no sources");
        }
        // Keyed by name in declaration order. A later entry with the same name replaces an earlier
        // one.
        Map<String, KnowledgeEntry> search = new LinkedHashMap<>();
        KnowledgeDeclarations.chatScope(chatEntries).stream()
                .filter(entry -> entry.use() == Knowledge.Use.SEARCH)
                .forEach(entry -> search.put(entry.name(), entry));
        // Every bound source is checked here first, so the search.get below never returns null.
        for (String source : sources) {
            if (!search.containsKey(source)) {
                throw new IllegalStateException(where + ": the chat knowledge binding searches '" + source
                        + "', which is not chat SEARCH knowledge; chat searches " + search.keySet());
            }
        }
        // A binding counts as memory if any of its sources is a MEMORY entry. All of them must
        // then agree.
        boolean memory = searchesMemory(binding, chatEntries);
        if (!sources.stream().allMatch(source -> isMemory(search.get(source)) == memory)) {
            throw new IllegalStateException(where + ": the chat knowledge binding searches " + sources
                    + ", which mixes MEMORY and other knowledge; bind them separately");
        }
        List<KnowledgeEntry> kind = search.values().stream()
                .filter(entry -> isMemory(entry) == memory)
                .toList();
        List<String> declared = kind.stream().map(KnowledgeEntry::name).toList();
        // Compared as sets, so order and duplicates are ignored. For example, sources [a, a] match
        // declared [a].
        if (!new LinkedHashSet<>(sources).equals(new LinkedHashSet<>(declared))) {
            throw new IllegalStateException(where + ": the chat knowledge binding searches " + sources
                    + " but chat declares " + (memory ? "MEMORY" : "SEARCH") + " knowledge " + declared);
        }
        // topK comes from the declared entries of the bound kind, filled with the chat search
        // defaults.
        int topK = KnowledgeDeclarations.select(kind, where, KnowledgeDeclarations::chatSearchDefaults)
                .search().orElseThrow().topK();
        if (binding.config().topK() != topK) {
            throw new IllegalStateException(where + ": the chat knowledge binding has topK "
                    + binding.config().topK() + " but chat declares topK " + topK + " for " + declared);
        }
    }

    /** Whether the binding searches a MEMORY source of {@code chatEntries}. */
    public static boolean searchesMemory(ChatKnowledgeBinding binding, List<KnowledgeEntry> chatEntries) {
        List<String> sources = binding.config().sources();
        return chatEntries.stream()
                .anyMatch(entry -> isMemory(entry) && sources.contains(entry.name()));
    }

    private static boolean isMemory(KnowledgeEntry entry) {
        return entry.source().type() == Knowledge.Type.MEMORY;
    }
}
