package com.zalsavan.agents.init;

import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.roles.metadata.RoleSpecExtractor.LLMExportSpec;

import java.util.List;
import java.util.Optional;

/**
 * Reads the {@link AgentSpec} of an agent class: name, manifest values, LLM settings and
 * declared knowledge. The agent counterpart of
 * {@link com.zalsavan.roles.metadata.RoleSpecExtractor}.
 *
 * <p>A class without {@code @AgentSpec} gets the defaults: its class name, no description or
 * version, no auto-start or idle timeout, no LLM and no knowledge.
 */
public final class AgentSpecExtractor {

    private final Class<?> agentClass;
    private final AgentSpec spec;

    /**
     * @param agentClass the agent class to read
     */
    public AgentSpecExtractor(Class<?> agentClass) {
        this.agentClass = agentClass;
        // Null when the class itself lacks @AgentSpec; AgentSpec is not @Inherited, so a
        // superclass's annotation is not seen.
        this.spec = agentClass.getAnnotation(AgentSpec.class);
    }

    /**
     * The agent name: the non-blank {@code @AgentSpec} name, else the simple class name, else
     * (anonymous classes) the binary class name. Never empty.
     */
    public String getName() {
        if (spec != null && !spec.name().isBlank()) {
            // A kept name is stripped: " planner " becomes "planner".
            return spec.name().strip();
        }
        String simple = agentClass.getSimpleName();
        // Anonymous classes have an empty simple name, so the binary name, such as Outer$1, keeps
        // the result non-empty.
        return simple.isEmpty() ? agentClass.getName() : simple;
    }

    /** @return the declared description, or {@code null} when none is declared */
    public String getDescription() {
        // Blank counts as undeclared, so callers test only for null.
        return spec == null || spec.description().isBlank() ? null : spec.description();
    }

    /** @return the declared version, or {@code null} when none is declared */
    public String getVersion() {
        return spec == null || spec.version().isBlank() ? null : spec.version();
    }

    public boolean isAutoStart() {
        return spec != null && spec.autoStart();
    }

    /** @return the declared idle timeout in ms; 0 or less means none */
    public int getIdleTimeoutMs() {
        // Passed on as declared; negative values are not clamped.
        return spec == null ? 0 : spec.idleTimeoutMs();
    }

    /**
     * The agent-level LLM settings of {@code @AgentSpec(llm = ...)}.
     *
     * @return the settings, or empty when there is no AgentSpec or its LLM names no model
     */
    public Optional<LLMExportSpec> getLLMSpec() {
        // A blank model means no LLM, even if other LLM members are set.
        if (spec == null || spec.llm().model().isBlank()) {
            return Optional.empty();
        }
        return Optional.of(LLMExportSpec.from(spec.llm()));
    }

    /**
     * The knowledge declared through {@code @AgentSpec}, checked as
     * {@link KnowledgeDeclarations#declared(Class)} does; empty without an AgentSpec.
     */
    public List<KnowledgeEntry> getKnowledgeEntries() {
        return spec == null ? List.of() : KnowledgeDeclarations.declared(agentClass);
    }
}
