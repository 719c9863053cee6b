/*
 * Formats agent messages, LLM requests and responses, tool calls, searches and errors into
 * multi-line text blocks, each written at INFO level through one named logger. A single shared
 * instance reads two environment variables once, at construction. Every trace method returns at
 * once unless ZALSAVAN_TRACE equals "true" in any case. Colour codes are emitted only when
 * NO_COLOR is unset and a console is attached. Each call builds its own StringBuilder, so calls
 * share only those two final flags.
 */
package com.zalsavan.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detailed conversation tracing for agent-to-agent communication.
 * Enable via environment variable ZALSAVAN_TRACE=true
 */
public final class ConversationTracer {

    /**
     * The logger name is a fixed string, not this class, so log configuration must target that
     * category to show or silence traces.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.zalsavan.diagnostics.content.ConversationTracer");
    /**
     * Created when the class loads, so the environment is read once; changing ZALSAVAN_TRACE later
     * has no effect in the running JVM.
     */
    private static final ConversationTracer INSTANCE = new ConversationTracer();

    /**
     * Hours, minutes and seconds only; trace headers carry no date or sub-second part.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ANSI codes
    private static final String RESET = "\u001B[0m";
    private static final String BOLD = "\u001B[1m";
    private static final String DIM = "\u001B[2m";
    private static final String CYAN = "\u001B[36m";
    private static final String YELLOW = "\u001B[33m";
    private static final String GREEN = "\u001B[32m";
    private static final String BLUE = "\u001B[34m";
    private static final String MAGENTA = "\u001B[35m";
    private static final String WHITE = "\u001B[37m";
    private static final String RED = "\u001B[31m";

    private final boolean enabled;
    private final boolean colorsEnabled;

    private ConversationTracer() {
        String traceEnv = System.getenv("ZALSAVAN_TRACE");
        // equalsIgnoreCase on the literal tolerates a null variable, so an unset ZALSAVAN_TRACE
        // leaves tracing off.
        this.enabled = "true".equalsIgnoreCase(traceEnv);
        // Check if terminal supports colors (disable if output is redirected)
        this.colorsEnabled = System.getenv("NO_COLOR") == null && System.console() != null;
    }

    public static ConversationTracer getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Trace an agent-to-agent message being sent.
     */
    public void traceAgentMessage(String from, String to, String messageType, Map<String, Object> content) {
        // The guard comes first, so a disabled tracer skips even the timestamp and the string
        // building.
        if (!enabled) return;

        String time = LocalDateTime.now().format(TIME_FORMAT);
        // Only the exact recipient "ALL" counts as a broadcast and adds the tag.
        boolean isBroadcast = "ALL".equals(to);

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        // Header line
        sb.append(color(DIM)).append("[").append(time).append("] ").append(color(RESET));
        // color() returns an empty string when colours are off, so these codes vanish and plain
        // text remains.
        sb.append(color(CYAN + BOLD)).append(from).append(color(RESET));
        sb.append(color(DIM)).append(" -> ").append(color(RESET));
        sb.append(color(CYAN + BOLD)).append(to).append(color(RESET));

        if (isBroadcast) {
            sb.append(color(YELLOW)).append(" (BROADCAST)").append(color(RESET));
        }

        sb.append("\n");

        // Message type
        sb.append(color(YELLOW)).append("Type: ").append(messageType).append(color(RESET)).append("\n");

        // Content
        if (content != null && !content.isEmpty()) {
            // Each entry becomes one "key: value" line. The value goes through formatValue, which
            // flattens maps and cuts text to 55 characters.
            for (Map.Entry<String, Object> entry : content.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                String valueStr = formatValue(value);

                sb.append(color(WHITE + BOLD)).append(key).append(color(RESET));
                sb.append(color(DIM)).append(": ").append(color(RESET));
                sb.append(color(WHITE)).append(valueStr).append(color(RESET)).append("\n");
            }
        }

        // The text is passed as a placeholder argument, so braces inside traced content are not
        // read as format placeholders.
        logger.info("{}", sb);
    }

    /**
     * Trace LLM request being made.
     */
    public void traceLLMRequest(String agentName, String userMessage, List<Map<String, Object>> history, List<Map<String, Object>> tools) {
        if (!enabled) return;

        String time = LocalDateTime.now().format(TIME_FORMAT);

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        // Header
        sb.append(color(BLUE + BOLD)).append("[").append(time).append("] LLM REQUEST - Agent: ").append(agentName).append("\n").append(color(RESET));

        // History
        int historySize = history != null ? history.size() : 0;
        sb.append(color(DIM)).append("History: ").append(historySize).append(" messages").append(color(RESET)).append("\n");

        if (history != null && !history.isEmpty()) {
            // Show last few messages from history
            int start = Math.max(0, history.size() - 4);
            // The window covers at most the last four history entries; with 10 entries, start is 6
            // and end is 10.
            int end = history.size();
            Map<String, Object> lastMsg = history.get(history.size() - 1);
            // Null content counts as an empty string, and a null userMessage never matches the
            // comparison below.
            String lastContent = lastMsg.get("content") != null ? lastMsg.get("content").toString() : "";

            // If last message is from user and same as userMessage, don't print it here
            if ("user".equals(lastMsg.get("role")) && lastContent.equals(userMessage)) {
                // Drops the final entry so the current user message is not printed twice, since it
                // appears again under "Message:". With 10 entries, the loop then shows entries 6
                // to 8.
                end = history.size() - 1;
            }

            for (int i = start; i < end; i++) {
                Map<String, Object> msg = history.get(i);
                String role = (String) msg.get("role");
                Object content = msg.get("content");
                String contentStr = content != null ? content.toString() : "";
                // Each history line is flattened and cut to 60 characters; a 100-character reply
                // shows its first 57 characters plus "...".
                contentStr = truncate(contentStr, 60);

                if ("user".equals(role)) {
                    sb.append(color(CYAN)).append("  USER: ").append(color(RESET));
                } else {
                    sb.append(color(GREEN)).append("  ASST: ").append(color(RESET));
                }
                sb.append(color(WHITE)).append(contentStr).append(color(RESET)).append("\n");
            }
        }

        // Current message
        sb.append(color(CYAN + BOLD)).append("Message: ").append(color(RESET));
        sb.append(color(WHITE)).append(userMessage).append(color(RESET)).append("\n");

        // Tools available
        if (tools != null && !tools.isEmpty()) {
            sb.append(color(DIM)).append("Tools: ").append(color(RESET));
            for (int i = 0; i < tools.size(); i++) {
                if (i > 0) sb.append(", ");
                // toolName accepts a top-level name or one nested under a "function" map.
                sb.append(color(YELLOW)).append(toolName(tools.get(i))).append(color(RESET));
            }
            sb.append("\n");
        }

        logger.info("{}", sb);
    }

    /**
     * Trace LLM response received.
     */
    public void traceLLMResponse(String agentName, String response) {
        if (!enabled) return;

        String time = LocalDateTime.now().format(TIME_FORMAT);

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        sb.append(color(GREEN + BOLD)).append("[").append(time).append("] LLM RESPONSE - Agent: ").append(agentName).append("\n").append(color(RESET));

        // The response is printed in full, unlike history entries, which are truncated.
        sb.append(color(WHITE)).append(response).append(color(RESET)).append("\n");

        logger.info("{}", sb);
    }

    /**
     * Trace a tool being called.
     */
    public void traceToolCall(String agentName, String toolName, Map<String, Object> args, Object result) {
        if (!enabled) return;

        String time = LocalDateTime.now().format(TIME_FORMAT);

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        sb.append(color(YELLOW + BOLD)).append("[").append(time).append("] TOOL CALL - ").append(agentName).append("\n").append(color(RESET));

        sb.append(color(WHITE + BOLD)).append(toolName).append(color(RESET));
        sb.append("(");

        if (args != null && !args.isEmpty()) {
            // Arguments are shown through the map's toString, flattened and cut to 50 characters
            // inside the parentheses.
            sb.append(color(DIM)).append(truncate(args.toString(), 50)).append(color(RESET));
        }
        sb.append(")\n");

        // Result
        sb.append(color(DIM)).append("Result: ").append(color(RESET));
        // String.valueOf prints "null" for a null result instead of throwing.
        sb.append(color(GREEN)).append(String.valueOf(result)).append(color(RESET));
        sb.append("\n");

        logger.info("{}", sb);
    }

    /**
     * Trace a search/retrieval operation.
     */
    public void traceSearchTool(String toolName, String query) {
        if (!enabled) return;

        String time = LocalDateTime.now().format(TIME_FORMAT);

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        sb.append(color(MAGENTA + BOLD)).append("[").append(time).append("] SEARCHING - ").append(toolName).append("\n").append(color(RESET));

        sb.append(color(DIM)).append("Query: ").append(color(RESET));
        // The query is printed as given, with no truncation or newline flattening.
        sb.append(color(WHITE)).append(query).append(color(RESET)).append("\n");

        logger.info("{}", sb);
    }

    /**
     * Trace an error.
     */
    public void traceError(String agentName, String error) {
        if (!enabled) return;

        String time = LocalDateTime.now().format(TIME_FORMAT);

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        sb.append(color(RED + BOLD)).append("[").append(time).append("] ERROR - ").append(agentName).append("\n").append(color(RESET));

        // The error text is printed in full, in red, beneath the header.
        sb.append(color(RED)).append(error).append(color(RESET)).append("\n");

        logger.info("{}", sb);
    }

    // ==================== HELPERS ====================

    private String color(String code) {
        // All colour output passes through here; when disabled, every code becomes empty and no
        // escape sequences reach redirected output.
        return colorsEnabled ? code : "";
    }

    private String truncate(String s, int maxLen) {
        if (s == null) return "";
        // Remove newlines for single-line display
        s = s.replace("\n", " ").replace("\r", "");
        // Newlines become spaces and carriage returns are removed before the length check, so the
        // result is one line of at most maxLen characters.
        if (s.length() <= maxLen) return s;
        // Keeps maxLen - 3 characters, so the added ellipsis brings the total to exactly maxLen.
        return s.substring(0, maxLen - 3) + "...";
    }

    private String toolName(Map<String, Object> tool) {
        if (tool == null) return "<null>";
        // A top-level "name" key is preferred; the nested "function" map is consulted only when it
        // is absent. "<unnamed>" covers a descriptor with neither.
        Object name = tool.get("name");
        if (name == null) {
            Object fn = tool.get("function");
            // The pattern match checks the type, so a "function" value that is not a map is
            // ignored.
            if (fn instanceof Map<?, ?> fnMap) {
                name = fnMap.get("name");
            }
        }
        return name != null ? name.toString() : "<unnamed>";
    }

    private String padRight(String s, int n) {
        if (n <= 0) return "";
        return String.format("%-" + n + "s", s);
    }

    private String[] wordWrap(String text, int maxWidth) {
        if (text == null || text.isEmpty()) return new String[]{""};
        text = text.replace("\r\n", "\n");

        String[] paragraphs = text.split("\n");
        List<String> result = new ArrayList<>();

        for (String para : paragraphs) {
            if (para.length() <= maxWidth) {
                result.add(para);
                continue;
            }

            StringBuilder line = new StringBuilder();
            String[] words = para.split(" ");

            for (String word : words) {
                if (line.length() + word.length() + 1 > maxWidth) {
                    if (line.length() > 0) {
                        result.add(line.toString());
                        line = new StringBuilder();
                    }
                    // Handle very long words
                    while (word.length() > maxWidth) {
                        result.add(word.substring(0, maxWidth));
                        word = word.substring(maxWidth);
                    }
                }
                if (line.length() > 0) line.append(" ");
                line.append(word);
            }

            if (line.length() > 0) {
                result.add(line.toString());
            }
        }

        return result.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    private String formatValue(Object value) {
        // A null value renders as the literal text null rather than being dropped.
        if (value == null) return "null";

        String str = value.toString();

        // If it is a map, format it nicely
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            StringBuilder sb = new StringBuilder();
            // Entries are joined as key=value pairs separated by commas, without braces, in the
            // map's iteration order; {a=1, b=2} becomes "a=1, b=2".
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(e.getKey()).append("=").append(e.getValue());
            }
            str = sb.toString();
        }

        // Truncate if too long
        int maxWidth = 55;
        // The 55-character cap applies after map flattening; longer text ends in "...".
        return truncate(str, maxWidth);
    }
}
