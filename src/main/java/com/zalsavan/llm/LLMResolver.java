package com.zalsavan.llm;

import com.zalsavan.agents.Agent;
import com.zalsavan.roles.Role;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Centralized LLM resolution utility.
 * <p>
 * Implements the LLM Fallback Chain: Role → Agent
 * <p>
 * This utility keeps LLM resolution logic in one place and provides
 * consistent behavior.
 * <p>
 * Usage:
 * <pre>{@code
 * Optional<LLMClient> llm = LLMResolver.resolve(agent, role);
 * LLMClient resolved = LLMResolver.resolveOrThrow(agent, role);
 * }</pre>
 *
 * @see com.zalsavan.agents.Agent
 * @see com.zalsavan.roles.Role
 */
public final class LLMResolver {

    private LLMResolver() {
        // Utility class - prevent instantiation
    }

    /**
     * Resolves LLM following the fallback chain: Role → Agent.
     *
     * @param agent the agent that would perform the action
     * @param role  the role associated with the agent/action
     * @return Optional containing the resolved LLM, or empty if not found
     */
    public static Optional<LLMClient> resolve(Agent agent, Role role) {
        // 1. Try role first (role overrides agent)
        if (role != null && role.hasLLM()) {
            // Role wins whenever it reports hasLLM(), even when the agent also has one; the agent
            // is never consulted in that case.
            return Optional.of(role.getLLM());
        }

        // 2. Try agent's LLM as fallback
        LLMClient agentLLM = getAgentLLM(agent);
        // A null from agent.llm() is treated the same as a missing agent, so a null client never
        // ends up inside the Optional.
        if (agentLLM != null) {
            return Optional.of(agentLLM);
        }

        // Empty means neither the role nor the agent supplied a client, including when both
        // arguments are null.
        return Optional.empty();
    }

    /**
     * Resolves LLM for an agent without a specific role.
     * <p>
     * Only checks the agent-level LLM.
     *
     * @param agent the agent
     * @return Optional containing the resolved LLM
     */
    public static Optional<LLMClient> resolve(Agent agent) {
        // Passing a null role skips the first step, so only the agent's llm() is consulted.
        return resolve(agent, null);
    }

    /**
     * Checks if any LLM is available in the fallback chain.
     *
     * @param agent the agent
     * @param role  the role
     * @return true if any LLM configuration exists
     */
    public static boolean hasLLM(Agent agent, Role role) {
        return resolve(agent, role).isPresent();
    }

    /**
     * Resolves LLM or throws if none is available.
     *
     * @param agent the agent
     * @param role  the role
     * @return the resolved LLM
     * @throws IllegalStateException if no LLM is configured in the chain
     */
    public static LLMClient resolveOrThrow(Agent agent, Role role) {
        // The message is fixed and carries no context; use the builder's context() when the caller
        // needs to say what required the LLM.
        return resolve(agent, role).orElseThrow(() -> new IllegalStateException(
                "No LLM configured. Either set LLM on agent or role, " +
                        "or use only LOCAL/WEB_SERVICE actions."));
    }

    /**
     * Gets agent's LLM using the llm() method.
     */
    private static LLMClient getAgentLLM(Agent agent) {
        // A null agent yields null instead of throwing, which lets resolve(null, null) return
        // empty.
        if (agent == null) {
            return null;
        }
        return agent.llm();
    }

    /**
     * Returns a builder for building custom resolution chains.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Resolution source indicator for tracing/logging.
     */
    public enum ResolutionSource {
        ROLE, AGENT, NONE
    }

    /**
     * Result of LLM resolution with source information.
     *
     * @param llm    the resolved LLM client (null if not found)
     * @param source where the LLM came from
     */
    public record ResolutionResult(LLMClient llm, ResolutionSource source) {

        /**
         * Returns true if an LLM was found.
         */
        public boolean isPresent() {
            // Both conditions are checked, so a result built with a client but source NONE still
            // counts as absent.
            return llm != null && source != ResolutionSource.NONE;
        }

        /**
         * Returns the LLM or throws if not found.
         *
         * @param context additional context for error message
         * @return the resolved LLM
         * @throws IllegalStateException if no LLM is configured
         */
        public LLMClient orThrow(String context) {
            if (!isPresent()) {
                String msg = "No LLM configured in fallback chain (Role → Agent).";
                // An empty or null context adds nothing, keeping the base message without a
                // dangling "Context:" suffix.
                if (context != null && !context.isEmpty()) {
                    msg += " Context: " + context;
                }
                throw new IllegalStateException(msg);
            }
            return llm;
        }
    }

    /**
     * Simple declarative LLM specification for config-based resolution.
     * <p>
     * Used when LLM is specified as a string like "anthropic/claude-sonnet-4-6"
     * rather than a resolved LLMClient instance.
     *
     * @param model       the model identifier (e.g., "anthropic/claude-sonnet-4-6")
     * @param temperature optional temperature override (null = use default)
     */
    public record LLMSpec(String model, Float temperature) implements LLMSpecSource {

        /**
         * Creates an LLMSpec with just a model.
         */
        public static LLMSpec of(String model) {
            // Temperature stays null here, so hasTemperature() is false and callers fall back to
            // their default.
            return new LLMSpec(model, null);
        }

        /**
         * Creates an LLMSpec with model and temperature.
         */
        public static LLMSpec of(String model, float temperature) {
            // The primitive float is boxed, so specs built this way always report hasTemperature()
            // true, even for 0.0.
            return new LLMSpec(model, temperature);
        }

        @Override
        public boolean hasTemperature() {
            return temperature != null;
        }
    }

    /**
     * Builder for customizing LLM resolution chains.
     * <p>
     * Supports resolving from:
     * <ul>
     *   <li>Resolved LLMClient instances</li>
     *   <li>Declarative LLM config objects (via factory function)</li>
     * </ul>
     */
    public static final class Builder {
        /**
         * Role specs are config objects, not clients; they need configFactory to become an
         * LLMClient.
         */
        private Supplier<? extends LLMSpecSource> roleLLMSpecSupplier;
        private Supplier<LLMClient> agentLLMSupplier;
        /**
         * Required only when the role supplier returns a spec with a non-null model; otherwise it
         * may stay unset.
         */
        private Function<LLMSpecSource, LLMClient> configFactory;
        private String context;

        private Builder() {
        }

        /**
         * Sets a role's LLM configuration supplier (highest priority).
         *
         * @param supplier supplier returning role LLM config (or null)
         * @return builder for chaining
         */
        public Builder roleLLMSpec(Supplier<? extends LLMSpecSource> supplier) {
            this.roleLLMSpecSupplier = supplier;
            return this;
        }

        /**
         * Sets an agent's default LLM supplier (fallback after role).
         *
         * @param supplier supplier returning agent's LLM (or null)
         * @return builder for chaining
         */
        public Builder agentLLM(Supplier<LLMClient> supplier) {
            this.agentLLMSupplier = supplier;
            return this;
        }

        /**
         * Sets a factory function to convert config objects to LLMClient.
         * <p>
         * The factory receives the config object and should
         * return the resolved LLMClient instance.
         *
         * @param factory function to convert config to LLMClient
         * @return builder for chaining
         */
        public Builder configFactory(Function<LLMSpecSource, LLMClient> factory) {
            this.configFactory = factory;
            return this;
        }

        /**
         * Sets context for error messages.
         *
         * @param context human-readable context explaining what requires the LLM
         * @return builder for chaining
         */
        public Builder context(String context) {
            this.context = context;
            return this;
        }

        /**
         * Resolves the LLM, throwing if none is configured.
         *
         * @return the resolved LLM client
         * @throws IllegalStateException if no LLM is configured
         */
        public LLMClient resolve() {
            // Throws IllegalStateException when both steps yield nothing, with the context
            // appended when it is non-empty.
            return resolveWithSource().orThrow(context);
        }

        /**
         * Resolves the LLM, returning empty if none is configured.
         *
         * @return Optional containing the LLM, empty if not configured
         */
        public Optional<LLMClient> resolveOptional() {
            ResolutionResult result = resolveWithSource();
            // Relies on isPresent(), so a ROLE or AGENT result always carries a non-null client
            // here.
            return result.isPresent() ? Optional.of(result.llm()) : Optional.empty();
        }

        /**
         * Resolves the LLM and returns the result with source information.
         * <p>
         * Use this when you need to know WHERE the LLM came from for tracing/logging.
         *
         * @return ResolutionResult containing the LLM and its source
         */
        public ResolutionResult resolveWithSource() {
            // 1. Try role LLM config first (highest priority)
            if (roleLLMSpecSupplier != null) {
                // Suppliers are invoked on every resolve call, so each call sees the current role
                // and agent state.
                LLMSpecSource roleSpec = roleLLMSpecSupplier.get();
                // A spec with a null model is skipped and falls through to the agent, without
                // needing a factory.
                if (roleSpec != null && roleSpec.model() != null) {
                    LLMClient llm = createFromSpec(roleSpec, "role");
                    // If the factory returns null, resolution falls through to the agent instead
                    // of failing.
                    if (llm != null) {
                        return new ResolutionResult(llm, ResolutionSource.ROLE);
                    }
                }
            }

            // 2. Try agent's default LLM (lowest priority fallback)
            if (agentLLMSupplier != null) {
                LLMClient agentLLM = agentLLMSupplier.get();
                if (agentLLM != null) {
                    return new ResolutionResult(agentLLM, ResolutionSource.AGENT);
                }
            }

            // NONE with a null client; resolve() turns this into an exception and
            // resolveOptional() into empty.
            return new ResolutionResult(null, ResolutionSource.NONE);
        }

        /**
         * Creates an LLMClient from an LLM config using the configured factory.
         *
         * @param config the LLM config object
         * @param source the source name for error messages
         * @return the created LLMClient
         */
        private LLMClient createFromSpec(LLMSpecSource config, String source) {
            // Missing factory is a configuration error and throws even when an agent fallback
            // exists, because the role was meant to win.
            if (configFactory == null) {
                throw new IllegalStateException(
                        source + " LLM config specified but configFactory not set. " +
                                "Call configFactory() to convert config to LLMClient.");
            }
            return configFactory.apply(config);
        }
    }
}
