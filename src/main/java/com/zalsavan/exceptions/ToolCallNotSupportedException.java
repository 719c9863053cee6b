package com.zalsavan.exceptions;

/**
 * 工具调用不支持异常
 * <p>
 * 当使用的模型不支持函数调用/工具调用功能时抛出。
 * 部分模型（如某些旧版本或特定提供商的模型）不具备函数调用能力。
 *
 */
public class ToolCallNotSupportedException extends LLMCapabilityException {

    private static final String SUGGESTION =
        "Use a model with function calling support such as: " +
        "GPT-4o, GPT-4o-mini, Claude Sonnet 4, Claude 3.5 Sonnet, " +
        "Gemini 2.5 Flash, Llama 3.2, Mistral Large, or Qwen 3.";

    /**
     * 创建工具调用不支持异常
     *
     * @param model 模型名称
     * @param provider LLM 提供商
     */
    public ToolCallNotSupportedException(String model, String provider) {
        // The capability tag "function_calling" is fixed for every instance of this class.
        super(String.format("Model '%s' (%s) does not support tool calling. %s",
                model, provider, SUGGESTION),
              model, provider, "function_calling");
    }

    /**
     * 创建工具调用不支持异常（带原因）
     *
     * @param model 模型名称
     * @param provider LLM 提供商
     * @param cause 根因异常
     */
    public ToolCallNotSupportedException(String model, String provider, Throwable cause) {
        super(String.format("Model '%s' (%s) does not support tool calling. %s",
                model, provider, SUGGESTION),
              cause, model, provider, "function_calling");
    }

    /**
     * @return 建议使用的支持工具调用的模型
     */
    public String getSuggestion() {
        return SUGGESTION;
    }

}
