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
 *   <li>a message that asks for a format ("Respond with a valid JSON object", "... valid YAML",
 *       "... in TOON format", "... in TONL format", as output parsers ask) and whose text before that
 *       request gives values for the requested fields ({@code name=value} pairs or a JSON object) is
 *       answered with those fields rendered in that format;</li>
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
        String structured = structured(message);
        if (structured != null) {
            return structured;
        }
        int at = message.indexOf(TOOL_RESULTS);
        if (at >= 0) {
            String results = message.substring(at + TOOL_RESULTS.length()).trim()
                .replaceAll("\\[[^\\]]+\\] Success: ", "");
            return "The tools answered: " + results;
        }
        String trimmed = message.trim();
        return trimmed.isEmpty() ? "Hello! What can I do for you?" : "You said: " + trimmed;
    }

    /**
     * The fields the format request names (from its example block), filled from the text before the
     * request and written in the requested format; null when no format is asked or no field is given.
     */
    private static String structured(String message) {
        Matcher ask = FORMAT_REQUEST.matcher(message);
        if (!ask.find()) {
            return null;
        }
        String format = ask.group(1).toLowerCase(Locale.ROOT);
        String example = message.substring(ask.end());
        List<String> fields = new ArrayList<>();
        Matcher header = Pattern.compile("\\[\\w+]\\{([^}]*)}:").matcher(example);
        if (header.find()) {
            for (String def : header.group(1).split(",")) {
                fields.add(def.split(":")[0].trim());
            }
        } else {
            Matcher key = Pattern.compile("(?m)^\\s*\"?([A-Za-z_]\\w*)\"?\\s*:").matcher(example);
            while (key.find()) {
                fields.add(key.group(1));
            }
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        fields.forEach(f -> schema.put(f, Map.of("type", "any")));
        Map<String, Object> given = arguments(message.substring(0, ask.start()), Map.of("properties", schema));
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields) {
            if (given.containsKey(field)) {
                values.put(field, given.get(field) instanceof String raw ? scalar(raw) : given.get(field));
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder("```" + format + "\n");
        try {
            switch (format) {
                case "json" -> out.append(JSON.writeValueAsString(values));
                case "tonl" -> {
                    List<String> cells = new ArrayList<>();
                    values.values().forEach(v -> cells.add(cell(v)));
                    out.append("data[1]{").append(String.join(",", values.keySet())).append("}:\n  ")
                        .append(String.join(", ", cells));
                }
                default -> values.forEach((k, v) -> out.append(k).append(": ").append(cell(v)).append('\n'));
            }
        } catch (Exception e) {
            return null;
        }
        return out.append("\n```").toString();
    }

    private static final Pattern FORMAT_REQUEST =
        Pattern.compile("Respond (?:with (?:a )?valid|in) (JSON|YAML|TOON|TONL)\\b");

    /** A value read from text: a number or boolean when it reads as one, else the text. */
    private static Object scalar(String raw) {
        if (raw.matches("-?\\d+")) return Long.parseLong(raw);
        if (raw.matches("-?\\d+\\.\\d+")) return Double.parseDouble(raw);
        if (raw.equals("true") || raw.equals("false")) return Boolean.parseBoolean(raw);
        return raw;
    }

    /** One value in the line formats: strings JSON-quoted, lists inline. */
    private static String cell(Object value) {
        try {
            if (value instanceof List<?> list) {
                List<String> items = new ArrayList<>();
                list.forEach(v -> items.add(cell(v)));
                return "[" + String.join(", ", items) + "]";
            }
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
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
