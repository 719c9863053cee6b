package com.zalsavan.actions.executors;

import com.zalsavan.enums.ActionType;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.llm.ChatRequest;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.RetrievedContextRenderer;
import com.zalsavan.roles.Role;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes LLM actions using the configured LLMClient.
 *
 * <p>Uses the LLM client from the context under the key {@code "llm"}.
 * If no client is available, an {@link ActionExecutionException} is thrown.</p>
 */
public class LLMRoleExecutor implements TypedActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(LLMRoleExecutor.class);

    @Override
    public Object execute(ActionMetadata action, Role role,
                         Map<String, Object> parameters, Map<String, Object> context) {
        // Only LLM actions are accepted; any other type is rejected before the context is read, so
        // a misrouted action never reaches a client.
        if (!action.isLLMAction()) {
            throw new IllegalArgumentException("Action is not an LLM type");
        }

        logger.debug("Executing LLM action '{}'", action.getName());

        // Try to get LLM client from context
        LLMClient llmClient = context != null ? (LLMClient) context.get("llm") : null;

        // A missing client is a configuration error. It throws a VALIDATION
        // ActionExecutionException instead of returning null, so an @Fallback on the action
        // can run. Provider failures raised while calling the client are caught below and
        // rethrown as an ActionExecutionException.
        if (llmClient == null) {
            // The final false is passed with the VALIDATION category, so a missing client is
            // reported as a configuration problem and not as a provider failure.
            throw new ActionExecutionException(
                "LLM client is not available for action '" + action.getName() + "'. "
                    + "Bind an LLMClient on the agent or put \"llm\" in the action context. "
                    + "Returning null is not a fallback \u2014 @Fallback only runs when this throws.",
                null, action.getName(), ActionType.LLM,
                ActionExecutionException.ErrorCategory.VALIDATION, false);
        }

        try {
            // Build prompt from action metadata and parameters
            String prompt = buildPrompt(action, parameters, context);

            // Apply @ActionSpec hints (llmSystemPrompt, llmTemperature) to the call.
            float temperature = action.getLlmTemperature();
            // A null system prompt means no override; the client's own default applies unless
            // retrieved context forces one below.
            String systemPrompt = action.getLlmSystemPrompt();

            // When retrieved context is present, the system prompt must carry the
            // untrusted-context policy (see RetrievedContextRenderer), even when no
            // explicit @ActionSpec llmSystemPrompt override was supplied.
            if (hasRetrievedContext(context)) {
                // Null is turned into an empty string so the policy text can still be prepended.
                // The result is then non-empty, so the system prompt is always sent when documents
                // are present.
                systemPrompt = RetrievedContextRenderer.withUntrustedContextPolicy(
                    systemPrompt == null ? "" : systemPrompt);
            }

            ChatRequest.Builder reqBuilder = ChatRequest.builder()
                    .message(prompt);
            if (systemPrompt != null && !systemPrompt.isEmpty()) {
                reqBuilder.systemPrompt(systemPrompt);
                logger.debug("Using @ActionSpec llmSystemPrompt override for action '{}'",
                             action.getName());
            }
            // A negative temperature means unset and falls back to the client default. Zero is a
            // valid override, so the test is >= and not >.
            if (temperature >= 0.0f) {
                logger.debug("Using @ActionSpec llmTemperature override for action '{}': {}",
                             action.getName(), temperature);
                reqBuilder.temperature(temperature);
            } else {
                logger.debug("Sending prompt to LLM with client-default temperature");
            }
            ChatResponse response = llmClient.chat(reqBuilder.build());

            return response.getContent();

        } catch (ActionExecutionException e) {
            // Rethrown unchanged so validation errors from prompt building, such as context
            // truncated to empty, keep their category instead of being wrapped as LLM errors.
            throw e;
        } catch (Exception e) {
            // Only the exception class is logged, so prompt text and provider messages stay out of
            // the error log.
            logger.error("Error executing LLM action: errorType={}", e.getClass().getName());
            throw ActionExecutionException.fromLLMError(action.getName(), ActionType.LLM, e);
        }
    }

    /**
     * The prompt is built in a fixed order: description, then retrieved context, then input
     * parameters. Each section is skipped when it is empty.
     */
    private String buildPrompt(ActionMetadata action, Map<String, Object> parameters, Map<String, Object> context) {
        StringBuilder prompt = new StringBuilder();

        // Add description if available
        String description = action.getDescription();
        if (description != null && !description.isEmpty()) {
            prompt.append(description).append("\n\n");
        }

        appendRetrievedContext(prompt, context, action.getName());

        // Add parameters with string representation
        if (!parameters.isEmpty()) {
            prompt.append("Input:\n");
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Values are written with their toString form, so a null value prints as "null".
                prompt.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }

        return prompt.toString();
    }

    private static void appendRetrievedContext(StringBuilder prompt, Map<String, Object> context,
                                               String actionName) {
        if (context == null) {
            return;
        }
        // Boolean.TRUE.equals treats a missing flag, or one that is not a Boolean, as false.
        boolean stale = Boolean.TRUE.equals(context.get("_rag_stale_fallback"));
        boolean truncated = Boolean.TRUE.equals(context.get("_rag_context_truncated"));
        boolean hasDocuments = hasRetrievedContext(context);

        // A contextWindow small enough to keep no document is a misconfiguration, not an empty
        // corpus, so it throws rather than let the LLM proceed as if nothing was retrieved.
        if (truncated && !hasDocuments) {
            // Thrown only when the truncation flag is set but no usable documents remain. An
            // ordinary empty retrieval returns quietly below.
            throw new ActionExecutionException(
                    "Retrieved context truncated to empty: contextWindow excluded every matched "
                        + "document. This is a misconfiguration, not an empty corpus.",
                    null, actionName, ActionType.LLM,
                    ActionExecutionException.ErrorCategory.VALIDATION);
        }

        if (!hasDocuments) {
            return;
        }

        String retrieved = (String) context.get("_rag_context");
        String fenced = RetrievedContextRenderer.fence(retrieved);
        // Fencing can yield an empty string; in that case no heading is written, so the LLM never
        // sees an empty context section.
        if (fenced.isEmpty()) {
            return;
        }

        prompt.append(retrievedContextHeading(stale, truncated)).append(fenced);
        // The fenced block always ends with a newline, and then one blank line separates it from
        // the Input section.
        if (!fenced.endsWith("\n")) {
            prompt.append('\n');
        }
        prompt.append('\n');
    }

    /**
     * Picks the context-section heading describing what was actually retrieved:
     * stale cache fallback, truncation, both, or neither.
     */
    private static String retrievedContextHeading(boolean stale, boolean truncated) {
        if (stale && truncated) {
            return "Retrieved context (stale cache fallback; truncated to contextWindow):\n";
        }
        if (stale) {
            return "Retrieved context (stale cache fallback; documents may be expired):\n";
        }
        if (truncated) {
            return "Retrieved context (truncated to contextWindow; some documents omitted or shortened):\n";
        }
        return "Retrieved context:\n";
    }

    /**
     * Documents count as present only when the count is a positive Number and the context is a
     * non-blank String. Either check failing means no retrieved context.
     */
    private static boolean hasRetrievedContext(Map<String, Object> context) {
        if (context == null) {
            return false;
        }
        Object count = context.get("_rag_document_count");
        Object retrieved = context.get("_rag_context");
        return count instanceof Number number
                && number.intValue() > 0
                && retrieved instanceof String text
                && !text.isBlank();
    }
}
