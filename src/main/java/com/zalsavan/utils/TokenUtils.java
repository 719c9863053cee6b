package com.zalsavan.utils;

import java.util.List;
import java.util.Map;

/** Approximate token-count helpers. */
public class TokenUtils {
    private static final double CHARS_PER_TOKEN = 4.0;

    // Flat per-modality token estimates for non-text content blocks; rough,
    // but never zero.
    public static final int IMAGE_TOKEN_ESTIMATE = 1500;
    public static final int AUDIO_TOKEN_ESTIMATE = 1000;

    public static int estimateTokens(String text) {
        if (text == null || text.isEmpty())
            return 0;
        // The result is rounded up, so any non-empty text costs at least one token; for example, 9
        // characters gives ceil(2.25) = 3.
        return (int) Math.ceil(text.length() / CHARS_PER_TOKEN);
    }

    /** Estimate the token cost of a conversation history (list of message maps).
     */
    public static int estimateHistoryTokens(List<Map<String, Object>> history) {
        if (history == null || history.isEmpty())
            return 0;
        int total = 0;
        for (Map<String, Object> msg : history) {
            total += estimateMessageTokens(msg);
        }
        return total;
    }

    /**
     * Estimate the token cost of a single message map. Handles both raw-string
     * `content` and a multi-part `List` content (text/image/audio blocks).
     */
    public static int estimateMessageTokens(Map<String, Object> msg) {
        if (msg == null)
            return 0;
        // Only "content" is counted; role and other keys add nothing.
        return estimateContentTokens(msg.get("content"));
    }

    private static int estimateContentTokens(Object content) {
        if (content == null)
            return 0;
        if (content instanceof String s) {
            return estimateTokens(s);
        }
        if (content instanceof List<?> parts) {
            int sum = 0;
            for (Object part : parts) {
                sum += estimatePartTokens(part);
            }
            return sum;
        }
        // Some other shape (unexpected) -- fall back to a token's minimum charge.
        return 1;
    }

    private static int estimatePartTokens(Object part) {
        if (part == null)
            return 0;
        if (part instanceof String s)
            return estimateTokens(s);
        if (part instanceof Map<?, ?> map) {
            Object typeObj = map.get("type");
            // A missing or non-string type becomes "", which falls to the default branch rather
            // than throwing in the switch.
            String type = typeObj instanceof String ? (String) typeObj : "";
            switch (type) {
                case "text":
                    return estimateTokens(stringField(map, "text"));
                case "image":
                case "input_image":
                case "image_url":
                    return IMAGE_TOKEN_ESTIMATE;
                case "audio":
                case "input_audio":
                    return AUDIO_TOKEN_ESTIMATE;
                case "tool_use":
                    // String.valueOf turns a null input into "null", so a tool call with no input
                    // still costs one token for it.
                    return estimateTokens(stringField(map, "name")) + estimateTokens(String.valueOf(map.get("input")));
                case "tool_result": {
                    Object result = map.get("content");
                    // Tool results recurse through the content rules, so nested string or list
                    // content is counted the same way as a message.
                    return estimateContentTokens(result);
                }
                default:
                    // Unknown block type -- charge the shape's own serialized length.
                    return estimateTokens(String.valueOf(map));
            }
        }
        return 1;
    }

    private static String stringField(Map<?, ?> map, String key) {
        Object v = map.get(key);
        // A missing or non-string field counts as empty text, which costs 0 tokens.
        return v instanceof String ? (String) v : "";
    }
}
