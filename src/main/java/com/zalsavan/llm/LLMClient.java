/*
 * Defines the contract every LLM provider client implements: five abstract methods supply the
 * model name, temperature, max tokens and the text forms of chat and streamChat, and the default
 * methods build everything else on them. The ChatRequest overloads unpack a request and pick the
 * multimodal, temperature or plain overload. The chunk-based methods wrap streamChat or chat into
 * a sequence of start, content or tool-call, and done chunks. Multimodal variants throw unless a
 * provider overrides them, and capability checks go through getCapabilities.
 */
package com.zalsavan.llm;

import com.zalsavan.models.chat.ContentPart;

import java.util.List;

public interface LLMClient {
    String getModel();

    float getTemperature();

    /**
     * Returns the top-p (nucleus sampling) configured for this client, when supported.
     */
    default java.util.Optional<Float> getTopP() {
        return java.util.Optional.empty();
    }

    /**
     * Empty when the client sets no output limit.
     */
    java.util.Optional<Integer> getMaxTokens();

    ChatResponse chat(
            String message,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools);

    /**
     * Multimodal chat. Default impl throws for providers that do not support it.
     */
    default ChatResponse chat(
            List<ContentPart> parts,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools) {
        // chat(ChatRequest) routes every multimodal request here, so without a provider override
        // such requests fail with this exception.
        throw new UnsupportedOperationException("Multimodal chat is not supported by this provider");
    }

    default ChatResponse chat(
            String message,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools,
            float temperature) {
        // By default the temperature argument is dropped and the plain four-argument chat runs;
        // providers override this overload to use a per-call value.
        return chat(message, systemPrompt, history, tools);
    }

    java.util.stream.Stream<String> streamChat(
            String message,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools);

    /**
     * Multimodal streaming chat. Default impl throws for providers that do not support it.
     */
    default java.util.stream.Stream<String> streamChat(
            List<ContentPart> parts,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools) {
        throw new UnsupportedOperationException("Multimodal streaming is not supported by this provider");
    }

    // Convenience methods
    default ChatResponse chat(String message) {
        // The empty Optionals mean no system prompt, no history and no tools.
        return chat(message, java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.empty());
    }

    default ChatResponse chat(String message, String systemPrompt) {
        // Optional.of throws NullPointerException for a null systemPrompt, so callers without a
        // prompt should use chat(String).
        return chat(message, java.util.Optional.of(systemPrompt), java.util.Optional.empty(), java.util.Optional.empty());
    }

    /**
     * Convenience method accepting ChatRequest.
     */
    default ChatResponse chat(ChatRequest request) {
        // Multimodal is checked first, so a request with both message parts and a temperature goes
        // to the parts overload and its temperature is not passed on.
        if (request.isMultimodal()) {
            return chat(
                    request.getMessageParts(),
                    request.systemPromptOpt(),
                    request.historyOpt(),
                    request.toolsOpt()
            );
        }

        // This temperature is the request's own value, narrowed to float for the five-argument
        // chat.
        if (request.hasTemperature()) {
            return chat(
                    request.getMessage(),
                    request.systemPromptOpt(),
                    request.historyOpt(),
                    request.toolsOpt(),
                    request.getTemperature().floatValue()
            );
        }

        return chat(
                request.getMessage(),
                request.systemPromptOpt(),
                request.historyOpt(),
                request.toolsOpt()
        );
    }

    default java.util.stream.Stream<String> streamChat(ChatRequest request) {
        if (request.isMultimodal()) {
            return streamChat(
                    request.getMessageParts(),
                    request.systemPromptOpt(),
                    request.historyOpt(),
                    request.toolsOpt()
            );
        }

        // There is no temperature branch: streaming always uses the four-argument overload,
        // whatever temperature the request carries.
        return streamChat(
                request.getMessage(),
                request.systemPromptOpt(),
                request.historyOpt(),
                request.toolsOpt()
        );
    }

    /**
     * Streaming chat returning structured ChatChunk objects.
     * Permite iteracion limpia con chunks tipados.
     *
     * <p>Cada LLMClient puede override este metodo para proporcionar
     * streaming nativo. El default wrappea streamChat(String) en chunks.</p>
     *
     * @param request ChatRequest con el mensaje y configuracion
     * @return Stream de ChatChunk (start, content, done)
     */
    default java.util.stream.Stream<ChatChunk> streamChatWithSpec(ChatRequest request) {
        // Uses the request's text message only; unlike streamChat(ChatRequest) there is no
        // multimodal branch.
        return streamChatWithSpec(
                request.getMessage(),
                request.systemPromptOpt(),
                request.historyOpt(),
                request.toolsOpt()
        );
    }

    /**
     * Stream chat with callback.
     */
    default void streamChatWithHandler(ChatRequest request, java.util.function.Consumer<ChatChunk> handler) {
        // Same text-only unpacking as streamChatWithSpec(ChatRequest).
        streamChatWithHandler(
                request.getMessage(),
                request.systemPromptOpt(),
                request.historyOpt(),
                request.toolsOpt(),
                handler
        );
    }

    default void streamChatWithHandler(
            String message,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools,
            java.util.function.Consumer<ChatChunk> handler) {
        try {
            // The start chunk is sent before any check, so a handler sees it even when the call
            // then fails.
            handler.accept(ChatChunk.start(getModel(), null));

            if (tools.isPresent() && !tools.get().isEmpty()) {
                // Checked only when tools are actually supplied; if it throws an
                // LLMCapabilityException, the catch below rethrows it to the caller instead of
                // turning it into an error chunk.
                getCapabilities().requireToolCalling();
            }

            if (tools.isEmpty() || tools.get().isEmpty()) {
                // A one-element array because the lambda can only capture effectively final
                // variables; tokens "Hel" and "lo" get content indexes 0 and 1, and the done chunk
                // reports 2.
                int[] idx = {0};
                streamChat(message, systemPrompt, history, tools)
                        .forEach(token -> handler.accept(ChatChunk.content(token, 0, idx[0]++)));
                handler.accept(ChatChunk.done(ChatChunk.FinishReason.STOP, idx[0]));
                return;
            }

            // With tools present, the reply comes from one blocking chat call rather than a
            // stream, and ChatResponse carries the tool calls as complete objects.
            ChatResponse response = chat(message, systemPrompt, history, tools);

            // ChatResponse turns null content into an empty string, so the empty check is what
            // skips the text chunk for tool-only replies.
            if (response.getContent() != null && !response.getContent().isEmpty()) {
                handler.accept(ChatChunk.content(response.getContent()));
            }

            for (com.zalsavan.llm.ChatResponse.ToolCall tc : response.getToolCalls()) {
                handler.accept(ChatChunk.toolCall(tc));
            }

            // The done chunk's count is 0 on this path, unlike the streamed path, where it is the
            // number of tokens.
            ChatChunk.FinishReason reason = response.hasToolCalls()
                    ? ChatChunk.FinishReason.TOOL_CALLS
                    : ChatChunk.FinishReason.STOP;
            handler.accept(ChatChunk.done(reason, 0));
        } catch (com.zalsavan.exceptions.LLMCapabilityException e) {
            // Every other exception, including failures from chat or streamChat, reaches the
            // handler as an error chunk built from its message and is not rethrown.
            throw e;
        } catch (Exception e) {
            handler.accept(ChatChunk.error(e.getMessage()));
        }
    }

    default java.util.stream.Stream<ChatChunk> streamChatWithSpec(
            String message,
            java.util.Optional<String> systemPrompt,
            java.util.Optional<List<java.util.Map<String, Object>>> history,
            java.util.Optional<List<java.util.Map<String, Object>>> tools) {
        // AtomicInteger gives the lambdas a mutable counter shared between the content mapping and
        // the done chunk.
        java.util.concurrent.atomic.AtomicInteger index = new java.util.concurrent.atomic.AtomicInteger(0);
        // Stream.concat is lazy, and the done chunk is built through map on Stream.of(0), so
        // index.get() runs only after every content chunk has been pulled; three tokens yield
        // start, content 0, 1, 2, then done with 3.
        return java.util.stream.Stream.concat(
                java.util.stream.Stream.of(ChatChunk.start(getModel(), null)),
                java.util.stream.Stream.concat(
                        streamChat(message, systemPrompt, history, tools)
                                .map(token -> ChatChunk.content(token, 0, index.getAndIncrement())),
                        java.util.stream.Stream.of(0).map(ignored ->
                                ChatChunk.done(ChatChunk.FinishReason.STOP, index.get())
                        )
                )
        );
    }

    default java.util.List<ModelInfo> listModels() {
        // Empty unless a provider overrides it.
        return java.util.List.of();
    }

    /**
     * Returns the provider identifier.
     *
     * Default derives from the class name: "AnthropicClient" → "anthropic".
     * Implementations may override for clearer semantics.
     */
    default String getProviderName() {
        // Every occurrence of "Client" is removed before lowercasing; for example
        // FallbackLLMClient yields "fallbackllm".
        return getClass().getSimpleName()
                .replace("Client", "")
                .toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Capabilities of the configured model. Default implementation
     * resolves via {@link ModelCapabilities#forModel(String)}.
     * Implementations may override to return the provider's own metadata.
     *
     * <p>Use this in code that needs to fail-fast on missing capabilities
     * (e.g. {@code client.getCapabilities().requireVision()}).
     */
    default com.zalsavan.llm.LLMCapabilities getCapabilities() {
        // Keyed on getModel(), so a client that decorates its model name passes that decorated
        // string to the lookup; streamChatWithHandler relies on this for its tool check.
        return ModelCapabilities.forModel(getModel());
    }
}
