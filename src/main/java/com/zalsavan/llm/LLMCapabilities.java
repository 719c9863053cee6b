package com.zalsavan.llm;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Interfaz para describir y consultar capacidades de modelos LLM.
 * Permite determinar programáticamente qué características soporta
 * un modelo para adaptar la interfaz de usuario dinámicamente.
 *
 * <p>Uso:</p>
 * <pre>{@code
 * LLMCapabilities caps = llmClient.getCapabilities();
 * if (caps.supportsVision()) {
 *     showImageUploadButton();
 * }
 * if (caps.supportsStreaming()) {
 *     enableStreamingOption();
 * }
 * }</pre>
 *
 * @see LLMClient
 */
public interface LLMCapabilities {

    // ========== Core Capabilities ==========

    /**
     * Indica si el modelo soporta streaming de respuestas.
     * Streaming permite mostrar tokens conforme se generan en tiempo real.
     */
    boolean supportsStreaming();

    /**
     * Indica si el modelo soporta entrada de imágenes (vision).
     * Permite al usuario subir imágenes para análisis.
     */
    boolean supportsVision();

    /**
     * Indica si el modelo soporta function calling / tool use.
     * Permite al modelo invocar herramientas predefinidas.
     */
    boolean supportsFunctionCalling();

    /**
     * Indica si el modelo soporta structured output (JSON mode).
     * Permite forzar respuestas en formato JSON específico.
     */
    boolean supportsStructuredOutput();

    /**
     * Indica si el modelo soporta mensajes de sistema (system prompt).
     */
    default boolean supportsSystemPrompt() {
        // Assumes system prompts work unless an implementation says otherwise.
        return true;
    }

    /**
     * Indica si el modelo soporta function calling paralelo.
     * Por defecto igual a supportsFunctionCalling().
     */
    default boolean supportsParallelFunctionCalls() {
        // Ties parallel calls to plain function calling unless overridden.
        return supportsFunctionCalling();
    }

    // ========== Context & Limits ==========

    /**
     * Máximo de tokens de entrada soportados por el modelo.
     * @return el context window en tokens
     */
    int getMaxInputTokens();

    /**
     * Indica si el modelo conoce su ventana de contexto.
     */
    default boolean knowsInputWindow() {
        return true;
    }

    /**
     * Máximo de tokens de salida por respuesta.
     * @return el límite de tokens generados por el modelo
     */
    int getMaxOutputTokens();

    /**
     * Context window total (input + output).
     * Por defecto igual a maxInputTokens.
     */
    default int getContextWindow() {
        // Equal to the input limit by default, not input plus output; override when the provider
        // reports a combined window.
        return getMaxInputTokens();
    }

    // ========== Supported Modalities ==========

    /**
     * Conjunto de modalidades soportadas como entrada.
     * Ejemplo: Set.of(TEXT, IMAGE, AUDIO)
     */
    Set<Modality> getSupportedModalities();

    /**
     * Indica si el modelo soporta una modalidad específica.
     */
    default boolean supportsModality(Modality modality) {
        // Delegates to getSupportedModalities(), so that set must never be null.
        return getSupportedModalities().contains(modality);
    }

    // ========== Model Identity ==========

    /**
     * Nombre del provider del modelo.
     */
    String getProviderName();

    /**
     * Identificador del modelo.
     */
    String getModelId();

    /**
     * Versión del modelo si está disponible.
     */
    default Optional<String> getModelVersion() {
        return Optional.empty();
    }

    // ========== Cost & Performance ==========

    /**
     * Costo estimado por 1K tokens de entrada.
     */
    default Optional<Double> getInputCostPer1KTokens() {
        return Optional.empty();
    }

    /**
     * Costo estimado por 1K tokens de salida.
     */
    default Optional<Double> getOutputCostPer1KTokens() {
        return Optional.empty();
    }

    /**
     * Latencia promedio estimada en milisegundos.
     */
    default Optional<Long> getEstimatedLatencyMs() {
        return Optional.empty();
    }

    // ========== Feature Flags ==========

    /**
     * Indica si el modelo soporta code execution.
     */
    default boolean supportsCodeExecution() {
        return false;
    }

    /**
     * Indica si el modelo soporta web browsing/search.
     */
    default boolean supportsWebBrowsing() {
        return false;
    }

    /**
     * Indica si el modelo puede procesar archivos adjuntos (modalidad FILE).
     */
    default boolean supportsFileUpload() {
        // File upload is inferred only from the FILE modality.
        return getSupportedModalities().contains(Modality.FILE);
    }

    /**
     * Indica si el modelo soporta extended thinking / reasoning.
     */
    default boolean supportsReasoning() {
        return false;
    }

    // ========== Metadata ==========

    /**
     * Características adicionales específicas del provider.
     */
    default Map<String, Object> getAdditionalCapabilities() {
        // Map.of() is immutable; callers must not add to the default.
        return Map.of();
    }

    /**
     * Descripción legible de las capacidades.
     */
    default String getDescription() {
        return getProviderName() + "/" + getModelId();
    }

    // ========== Capability Checking Methods ==========

    /**
     * Verifica si el modelo cumple con todos los requerimientos especificados.
     */
    default boolean meetsRequirements(boolean requiresVision, boolean requiresTools, int minContextTokens) {
        // Checks run in order vision, tools, context size; the first unmet one returns false.
        if (requiresVision && !supportsVision()) {
            return false;
        }
        if (requiresTools && !supportsFunctionCalling()) {
            return false;
        }
        // Inclusive: a model with exactly minContextTokens passes. A minContextTokens of 0 or less
        // always passes this check.
        return getMaxInputTokens() >= minContextTokens;
    }

    /**
     * Valida que el modelo soporte function calling o lanza excepción.
     */
    default void requireToolCalling() {
        if (!supportsFunctionCalling()) {
            // Tool support failure uses its own exception type, unlike streaming and vision which
            // use LLMCapabilityException factories.
            throw new com.zalsavan.exceptions.ToolCallNotSupportedException(getModelId(), getProviderName());
        }
    }

    /**
     * Valida que el modelo soporte streaming o lanza excepción.
     */
    default void requireStreaming() {
        if (!supportsStreaming()) {
            throw com.zalsavan.exceptions.LLMCapabilityException.streamingNotSupported(getModelId(), getProviderName());
        }
    }

    /**
     * Valida que el modelo soporte vision o lanza excepción.
     */
    default void requireVision() {
        if (!supportsVision()) {
            throw com.zalsavan.exceptions.LLMCapabilityException.visionNotSupported(getModelId(), getProviderName());
        }
    }

    // ========== Modality Enum ==========

    /**
     * Modalidades de entrada soportadas.
     */
    enum Modality {
        /** Texto plano */
        TEXT,
        /** Imágenes */
        IMAGE,
        /** Audio */
        AUDIO,
        /** Video */
        VIDEO,
        /** Archivos */
        FILE
    }
}
