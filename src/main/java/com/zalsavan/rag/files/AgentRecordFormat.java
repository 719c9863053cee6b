/*
 * Builds the shared layout patterns for agent log and history files, which tag each line with the
 * episode-state and conversation-id MDC values. The history pattern is a format template completed
 * with an escaped agent name.
 */
package com.zalsavan.rag.files;

public final class AgentRecordFormat {

    public static final String EPISODE_STATE_MDC_KEY = "episode-state";
    public static final String CONVERSATION_MDC_KEY = "conversation-id";
    /**
     * Shown in place of the conversation id when that MDC key is unset, through the ":-" default
     * syntax.
     */
    public static final String NO_CONVERSATION = "-";

    public static final String HISTORY_EXTENSION = ".history";
    public static final String LOG_EXTENSION = ".log";

    /**
     * The lookbehind replace indents every line after a newline in a message by two spaces.
     */
    public static final String LOG_PATTERN =
            "%d{yyyy-MM-dd HH:mm:ss} %-5level [%X{" + EPISODE_STATE_MDC_KEY + "}]"
                    + " [%X{" + CONVERSATION_MDC_KEY + ":-" + NO_CONVERSATION + "}]"
                    + " %logger{0} %replace(%msg){'(?<=\\n)', '  '}%n";

    /**
     * Doubled percent signs become single ones after String.format, and the lone %s receives the
     * agent name.
     */
    public static final String HISTORY_PATTERN_TEMPLATE =
            "%%d{yyyy-MM-dd HH:mm:ss} [%%X{" + EPISODE_STATE_MDC_KEY + "}]"
                    + " [%%X{" + CONVERSATION_MDC_KEY + ":-" + NO_CONVERSATION + "}]"
                    + " %s %%replace(%%msg){'(?<=\\n)', '  '}%%n";

    private AgentRecordFormat() {}

    public static String historyPattern(String agentName) {
        // Escape characters that the pattern layout would otherwise interpret
        String escaped = agentName
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("(", "\\(")
                .replace(")", "\\)");
        // For example, an agent named "a(b)" is inserted as "a\(b\)".
        return String.format(HISTORY_PATTERN_TEMPLATE, escaped);
    }
}
