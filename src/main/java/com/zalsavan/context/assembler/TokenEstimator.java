package com.zalsavan.context.assembler;

import com.zalsavan.utils.TokenUtils;

import java.util.List;
import java.util.Map;

/**
 * Token estimates for context assembly, on top of {@link TokenUtils}
 * (about four characters per token, multimodal blocks at flat rates).
 *
 * <p>The model name is accepted so callers can pass it through; every model currently uses the
 * same ratio. {@code null} or empty input counts as zero tokens.
 */
public final class TokenEstimator {

    private TokenEstimator() {
    }

    /**
     * Delegates wholly to TokenUtils, so changing the character ratio there changes every estimate
     * here.
     */
    public static int estimate(String text) {
        return TokenUtils.estimateTokens(text);
    }

    /**
     * The model name is ignored, so this always equals estimate(text).
     */
    public static int estimate(String text, String modelName) {
        return estimate(text);
    }

    /**
     * modelName is ignored here too, so a message counts the same for every model.
     */
    public static int estimateMessage(Map<String, Object> message, String modelName) {
        return TokenUtils.estimateMessageTokens(message);
    }

    public static int estimateMessages(List<Map<String, Object>> messages) {
        return TokenUtils.estimateHistoryTokens(messages);
    }

    public static int estimateMessages(List<Map<String, Object>> messages, String modelName) {
        return estimateMessages(messages);
    }
}
