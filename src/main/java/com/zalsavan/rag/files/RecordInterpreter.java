package com.zalsavan.rag.files;

import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Tells the {@link IncrementalTextFilesRetriever} what a record of the agent's files says:
 * a message to the agent, one from it, a note, or nothing to index.
 */
@FunctionalInterface
public interface RecordInterpreter {

  /** Reads every record as a note. */
  RecordInterpreter NONE = (fileName, line, parsed) -> Reading.note();

  /**
   * @param fileName the file relative to the run folder, e.g. {@code episode-3/agent/x.history}
   * @param line the masked first line of the record
   * @param parsed the masked parse; empty when the file has no record format
   * @return the reading; never null
   */
  Reading read(String fileName, String line, Optional<RecordParser.ParsedRecord> parsed);

  /**
   * What a record is.
   *
   * @param kind what it says
   * @param text the text a TOLD or SAID message starts with; continuation lines are appended
   * @param truncated whether the record holds only a prefix of the message
   * @param message unwraps the accumulated text to the bare message, or returns null when the
   *        text is not wrapped
   */
  record Reading(Kind kind, String text, boolean truncated, UnaryOperator<String> message) {

    public enum Kind {
      /** A message sent to the agent; dropped when it repeats the turn message. */
      TOLD,
      /** A message the agent sent. */
      SAID,
      /** Any other record. */
      NOTE,
      /** Not indexed. */
      LEFT_OUT
    }

    /**
     * text may be empty but not null, and truncated is accepted with any kind.
     */
    public Reading {
      Objects.requireNonNull(kind, "kind");
      Objects.requireNonNull(text, "text");
      Objects.requireNonNull(message, "message");
    }

    /**
     * The message function always returns null here, meaning the text is not wrapped. Both NOTE
     * and LEFT_OUT readings carry empty text.
     */
    public static Reading note() {
      return new Reading(Kind.NOTE, "", false, text -> null);
    }

    public static Reading leftOut() {
      return new Reading(Kind.LEFT_OUT, "", false, text -> null);
    }
  }
}
