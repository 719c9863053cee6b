package com.zalsavan.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * STAND-IN LLM: no LLM service can be reached where this project is built and tested, so this client
 * plays the model for the tests and the README example. It is not part of the library.
 *
 * <p>Its replies are computed from the request, never canned:</p>
 * <ul>
 *   <li>a message that carries tool results ("Tool execution results:", as the agent's tool loop sends
 *       them) is answered with those results;</li>
 *   <li>when tools are offered and the message names one of them, it returns a call of that tool, with
 *       arguments read from a JSON object in the message or from {@code name=value} / {@code name: value}
 *       pairs for the tool's declared parameters;</li>
 *   <li>any other message gets a reply built from its own text.</li>
 * </ul>
 * Its default model id, {@code llama3.2}, is one for which ModelCapabilities reports function calling.
 */
public class StandInLLMClient implements LLMClient {

    public static final String DEFAULT_MODEL = "llama3.2";
    private static final String TOOL_RESULTS = "Tool execution results:";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String model;
    private final float temperature;
    private final Integer maxTokens;
    private final Float topP;

    public StandInLLMClient() {
        this(DEFAULT_MODEL, 0.0f, null, null);
    }

    public StandInLLMClient(String model, float temperature, Integer maxTokens, Float topP) {
        this.model = model == null || model.isBlank() ? DEFAULT_MODEL : model;
        this.temperature = temperature;
        this.maxTokens = maxTokens;
        this.topP = topP;
    }

    @Override public String getModel() { return model; }
    @Override public float getTemperature() { return temperature; }
    @Override public Optional<Integer> getMaxTokens() { return Optional.ofNullable(maxTokens); }
    @Override public Optional<Float> getTopP() { return Optional.ofNullable(topP); }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        String text = message == null ? "" : message;
        int inputTokens = tokens(text) + systemPrompt.map(StandInLLMClient::tokens).orElse(0);
        if (!text.contains(TOOL_RESULTS)) {
            ChatResponse.ToolCall call = findToolCall(text, tools.orElse(List.of()));
            if (call != null) {
                return ChatResponse.withUsage("", List.of(call), inputTokens, 1);
            }
        }
        String reply = reply(text);
        return ChatResponse.withUsage(reply, List.of(), inputTokens, tokens(reply));
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        String reply = reply(message == null ? "" : message);
        // Pieces of the reply keep their trailing space, so joining them gives the reply back.
        return Pattern.compile("(?<=\\s)").splitAsStream(reply);
    }

    /** The reply to a message: the tool results it carries, or its own text. */
    static String reply(String message) {
        int at = message.indexOf(TOOL_RESULTS);
        if (at >= 0) {
            String results = message.substring(at + TOOL_RESULTS.length()).trim()
                .replaceAll("\\[[^\\]]+\\] Success: ", "");
            return "The tools answered: " + results;
        }
        String trimmed = message.trim();
        return trimmed.isEmpty() ? "Hello! What can I do for you?" : "You said: " + trimmed;
    }

    @SuppressWarnings("unchecked")
    private static ChatResponse.ToolCall findToolCall(String message, List<Map<String, Object>> tools) {
        String lower = message.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> defs = new ArrayList<>();
        for (Map<String, Object> tool : tools) {
            defs.add(tool.get("function") instanceof Map<?, ?> fn ? (Map<String, Object>) fn : tool);
        }
        defs.sort(Comparator.comparingInt((Map<String, Object> d) -> String.valueOf(d.get("name")).length()).reversed());
        for (Map<String, Object> def : defs) {
            String name = String.valueOf(def.get("name"));
            if (Pattern.compile("(?<![\\w-])" + Pattern.quote(name.toLowerCase(Locale.ROOT)) + "(?![\\w-])")
                    .matcher(lower).find()) {
                return new ChatResponse.ToolCall(name, arguments(message, def.get("parameters")));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> arguments(String message, Object schema) {
        int open = message.indexOf('{');
        int close = message.lastIndexOf('}');
        if (open >= 0 && close > open) {
            try {
                return JSON.readValue(message.substring(open, close + 1), new TypeReference<Map<String, Object>>() { });
            } catch (Exception notJson) {
                // not a JSON object: the arguments are read as name=value pairs below
            }
        }
        Map<String, Object> properties = schema instanceof Map<?, ?> s && s.get("properties") instanceof Map<?, ?> p
            ? (Map<String, Object>) p : Map.of();
        Map<String, Object> args = new LinkedHashMap<>();
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(property.getKey())
                + "\\s*[=:]\\s*(\"([^\"]*)\"|'([^']*)'|[^\\s,;]+)").matcher(message);
            if (m.find()) {
                String raw = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(1);
                String type = property.getValue() instanceof Map<?, ?> ps ? String.valueOf(ps.get("type")) : "string";
                args.put(property.getKey(), typed(raw, type));
            }
        }
        return args;
    }

    private static Object typed(String raw, String type) {
        try {
            return switch (type) {
                case "integer" -> Long.parseLong(raw);
                case "number" -> Double.parseDouble(raw);
                case "boolean" -> Boolean.parseBoolean(raw);
                default -> raw;
            };
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    private static int tokens(String text) {
        return Math.max(1, text.length() / 4);
    }
}
