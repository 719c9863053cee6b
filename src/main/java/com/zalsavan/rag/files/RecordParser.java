package com.zalsavan.rag.files;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the first line of a record that {@link AgentRecordFormat} writes. A line that does not
 * parse continues the record before it.
 *
 * <p>The {@code [conversation]} field is optional: records written before it existed are
 * fieldless.
 */
public final class RecordParser {

  /**
   * Seconds resolution with no fraction or zone, so a line whose time carries milliseconds does
   * not match and is read as a continuation.
   */
  private static final String TIMESTAMP = "(?<timestamp>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})";

  /**
   * Both fields end at the first ']', so a bracket inside a field stops the line matching. The
   * second bracket is optional so that fieldless records still parse.
   */
  private static final String FIELDS =
      "\\[(?<episodeState>[^\\]]*)\\](?: \\[(?<conversation>[^\\]]*)\\])?";

  /** The message may be empty, and a trailing space may be stripped with it. */
  private static final String MESSAGE = "(?: (?<message>.*))?";

  /**
   * The " +" after the level accepts padded levels such as "INFO  ". The writer is \S+, so a
   * logger name with a space does not match.
   */
  private static final RecordParser LOG = new RecordParser(Pattern.compile(
      "^" + TIMESTAMP + " (?<level>TRACE|DEBUG|INFO|WARN|ERROR) +" + FIELDS + " (?<writer>\\S+)" + MESSAGE + "$"),
      true);

  private final Pattern pattern;
  private final boolean leveled;

  private RecordParser(Pattern pattern, boolean leveled) {
    this.pattern = pattern;
    this.leveled = leveled;
  }

  /** {@link AgentRecordFormat#LOG_PATTERN}: the writer is the logger's simple name. */
  public static RecordParser log() {
    return LOG;
  }

  /**
   * {@link AgentRecordFormat#historyPattern}: the writer is the agent's name, taken literally
   * because it may contain spaces.
   */
  public static RecordParser history(String agentName) {
    Objects.requireNonNull(agentName, "agentName");
    // Quoted so that regex metacharacters in the name match literally. A line written under any
    // other name becomes a continuation.
    return new RecordParser(Pattern.compile(
        "^" + TIMESTAMP + " " + FIELDS + " (?<writer>" + Pattern.quote(agentName) + ")" + MESSAGE + "$"),
        false);
  }

  /** The record this line starts; empty for a continuation line. */
  public Optional<ParsedRecord> parse(String line) {
    Matcher matcher = pattern.matcher(Objects.requireNonNull(line, "line"));
    if (!matcher.matches()) {
      return Optional.empty();
    }
    // The message group is null when nothing follows the writer; it is mapped to "".
    String message = matcher.group("message");
    return Optional.of(new ParsedRecord(
        matcher.group("timestamp"),
        leveled ? Optional.of(matcher.group("level")) : Optional.empty(),
        matcher.group("episodeState"),
        Optional.ofNullable(matcher.group("conversation")),
        matcher.group("writer"),
        message == null ? "" : message));
  }

  /**
   * The fields of a record's first line.
   *
   * @param timestamp {@code yyyy-MM-dd HH:mm:ss}
   * @param level the log level; empty in history files
   * @param episodeState the episode state field
   * @param conversationField the conversation field as written; empty for a fieldless record
   * @param writer the logger or agent that wrote it
   * @param message the first line of the message
   */
  public record ParsedRecord(String timestamp, Optional<String> level, String episodeState,
                             Optional<String> conversationField, String writer, String message) {

    public ParsedRecord {
      Objects.requireNonNull(timestamp, "timestamp");
      Objects.requireNonNull(level, "level");
      Objects.requireNonNull(episodeState, "episodeState");
      Objects.requireNonNull(conversationField, "conversationField");
      Objects.requireNonNull(writer, "writer");
      Objects.requireNonNull(message, "message");
    }

    public boolean hasConversationField() {
      return conversationField.isPresent();
    }

    /** The conversation; empty when fieldless or written outside one ({@link AgentRecordFormat#NO_CONVERSATION}). */
    public Optional<String> conversationId() {
      // A blank field and the NO_CONVERSATION marker both mean no conversation.
      return conversationField.filter(field -> !field.isBlank() && !field.equals(AgentRecordFormat.NO_CONVERSATION));
    }
  }
}
