/*
 * Keeps a BM25 keyword index over the text files found under each episode-N/<agent> folder of a
 * run folder, and answers retrieval requests from it. Each retrieve call first refreshes the
 * index. It lists the files, lets each IndexedFile read only the bytes appended since its last
 * read, and drops files missing from a complete listing. It then searches with the turn message,
 * or with the query when there is no turn message. Hits are filtered by episode and conversation,
 * records that echo the current turn are skipped, and repeated messages or notes are removed.
 * IndexedFile adds and removes its own ids in the shared index and pieces map, and all of this
 * state is changed under the instance lock that retrieve holds.
 */
package com.zalsavan.rag.files;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import com.zalsavan.annotations.Search;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.rag.RetrievalDiagnostics;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalResult;
import com.zalsavan.redaction.Masker;
import com.zalsavan.redaction.OncePerPathWarner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * The index, files and pieces persist between calls, so every call reuses what earlier refreshes
 * already read.
 */
public final class IncrementalTextFilesRetriever implements RetrievalEngine.Retriever {

  public static final String DEFAULT_SOURCE_NAME = "agent-files";

  /**
   * A longer line is cut into chunks of at most this many chars, with ids suffixed .1, .2 and so
   * on.
   */
  public static final int MAX_PIECE_CHARS = 2000;

  /**
   * Appended bytes are read in blocks of 1 MiB.
   */
  static final int READ_BLOCK = 1 << 20;

  /**
   * Only NUL bytes within the first 8192 bytes of a file mark it as binary.
   */
  static final int TEXT_PROBE = 8192;

  /**
   * Up to this many of the last consumed bytes are kept to detect a file that was rewritten rather
   * than appended to.
   */
  private static final int MARK_BYTES = 64;

  /**
   * The first search asks for topK*2 + 16 hits, capped at the index size; topK 5 gives 26.
   */
  private static final int SEARCH_MARGIN = 16;

  private static final String EPISODE_PREFIX = "episode-";

  /**
   * Limited to 18 digits, so Long.parseLong on a match cannot overflow.
   */
  private static final Pattern EPISODE_NUMBER = Pattern.compile("[0-9]{1,18}");

  private static final Pattern WHITESPACE = Pattern.compile("\\s+");

  /**
   * RUN indexes every episode. EPISODE lists only the current episode's folder and returns nothing
   * when the request names no current episode.
   */
  public enum Scope {
    RUN,
    EPISODE
  }

  private final Path runFolder;
  private final String agentName;
  private final String sourceName;
  private final Scope scope;
  private final RecordInterpreter interpreter;
  private final Masker masker;
  private final RecordParser historyParser;
  private final RecordParser logParser = RecordParser.log();

  private final BM25Index index = new BM25Index();

  /**
   * Keyed by the file's path relative to the real run folder, written with '/' separators.
   */
  private final Map<String, IndexedFile> files = new HashMap<>();
  private final OncePerPathWarner readWarner;
  private final OncePerPathWarner fieldlessWarner;
  /**
   * Piece id to line metadata, changed in step with the index so every search hit has an entry.
   */
  private final Map<String, Piece> pieces = new HashMap<>();

  private IncrementalTextFilesRetriever(Builder builder) {
    runFolder = builder.runFolder;
    agentName = builder.agentName;
    sourceName = builder.sourceName;
    scope = builder.scope;
    interpreter = builder.interpreter;
    masker = builder.masker;
    var record = LoggerFactory.getLogger(IncrementalTextFilesRetriever.class);
    readWarner = new OncePerPathWarner(record, builder.masker);
    fieldlessWarner = new OncePerPathWarner(record, builder.masker);
    // The history parser is bound to the agent name, while the log parser needs none.
    historyParser = RecordParser.history(agentName);
  }

  public static Builder builder(Path runFolder, String agentName) {
    return new Builder(runFolder, agentName);
  }

  /**
   * Refreshes the index, then takes hits in score order and keeps only those that pass the
   * filters, until topK are kept or the index is searched through.
   */
  @Override
  public synchronized RetrievalResult retrieve(RetrievalRequest request) {
    var start = System.nanoTime();
    var current = currentEpisode(request);
    if (scope == Scope.EPISODE && current.isEmpty()) {
      return RetrievalResult.empty();
    }
    var conversation = request.conversationId().orElse(null);
    refresh(request, current, conversation != null);
    if (index.size() == 0) {
      return RetrievalResult.empty();
    }
    // A blank turn message counts as absent. In that case the query is searched and no record is
    // treated as echoing the turn.
    var turn = request.turnMessage().filter(message -> !message.isBlank());
    var question = turn.orElse(request.query());
    // The turn is masked and normalized, so it compares with indexed text in the same form as that
    // text was stored.
    var told = turn.map(message -> normalized(mask(message))).orElse(null);
    int topK = request.config().topK();
    var evidence = new ArrayList<RetrievalEvidence>();
    var seen = new HashSet<String>();
    var keys = new HashSet<String>();
    var givenMessages = new ArrayList<Message>();
    int wanted = Math.min(index.size(), topK * 2 + SEARCH_MARGIN);
    // Widens the search until topK pieces survive filtering or the index is exhausted
    while (evidence.size() < topK) {
      // Each wider search returns earlier hits again, and the seen set skips them so they are not
      // judged twice.
      var hits = index.search(question, wanted);
      for (var hit : hits) {
        if (evidence.size() == topK) {
          break;
        }
        var id = hit.entry().id();
        if (!seen.add(id)) {
          continue;
        }
        var content = hit.entry().content();
        // Ids are name#line or name#line.part, so the text before the last '#' is the relative
        // file name.
        var file = id.substring(0, id.lastIndexOf('#'));
        var piece = pieces.get(id);
        if (!piece.admittedBy(current, conversation)) {
          continue;
        }
        var record = piece.message();
        // A TOLD record matching the current turn message would only repeat what was just said, so
        // it is left out.
        if (record != null && record.tellsOf(told)) {
          continue;
        }
        if (record == null) {
          // Notes are deduplicated across all files by their normalized message text. Two log
          // lines that differ only in timestamp therefore count once.
          if (!keys.add(noteKey(file, content))) {
            continue;
          }
        } else if (!givenMessages.contains(record)) {
          if (givenMessages.stream().anyMatch(record::copies)) {
            continue;
          }
          givenMessages.add(record);
        }
        evidence.add(
            new RetrievalEvidence(
                content,
                new RetrievalEvidence.Provenance(
                    sourceName, id, file, hit.score(), evidence.size() + 1, Search.Strategy.KEYWORD),
                Map.of()));
      }
      // Getting fewer hits than asked for, or having asked for the whole index, means no wider
      // search can add anything.
      if (hits.size() < wanted || wanted == index.size()) {
        break;
      }
      // Widens fourfold, computed in long so the product cannot overflow int before the cap; for
      // example 26 becomes 104.
      wanted = (int) Math.min(index.size(), (long) wanted * 4);
    }
    return new RetrievalResult(
        evidence,
        new RetrievalDiagnostics(
            Duration.ofNanos(System.nanoTime() - start),
            index.size(),
            evidence.size(),
            RetrievalDiagnostics.CacheOutcome.BYPASSED,
            List.of(),
            Map.of()));
  }

  /**
   * Parses the piece with its file's parser and keys on the record's message. Content that does
   * not parse, or comes from a plain file, is keyed on itself.
   */
  private String noteKey(String file, String content) {
    var parser = parserFor(file);
    var indexed = parser == null ? content : parser.parse(content)
        .map(RecordParser.ParsedRecord::message).orElse(content);
    return normalized(indexed);
  }

  private String mask(String text) {
    // The masker must return text; a null result throws instead of being indexed.
    return java.util.Objects.requireNonNull(masker.apply(text), "masked text");
  }

  static String normalized(String text) {
    // Collapses every whitespace run to one space and strips the ends, so "a \n\t b " becomes "a
    // b".
    return WHITESPACE.matcher(text).replaceAll(" ").strip();
  }

  private RecordParser parserFor(String file) {
    // The parser is chosen by extension. Other files have no parser, and each of their lines is a
    // note.
    if (file.endsWith(".history")) {
      return historyParser;
    }
    if (file.endsWith(".log")) {
      return logParser;
    }
    return null;
  }

  private static OptionalLong currentEpisode(RetrievalRequest request) {
    // The current episode comes from a metadata filter. "7" gives 7, while "episode-7" or "-1"
    // throws IllegalArgumentException.
    var value = request.metadataFilters().get("zalsavan.chat.currentEpisode");
    if (value == null) {
      return OptionalLong.empty();
    }
    if (!EPISODE_NUMBER.matcher(value).matches()) {
      throw new IllegalArgumentException(
          "zalsavan.chat.currentEpisode must be the number N of the episode-N folder, in decimal digits: " + value);
    }
    return OptionalLong.of(Long.parseLong(value));
  }

  private static long episodeOf(String folderName) {
    // "episode-12" gives 12. "episode-x", "episode-" and names without the prefix give -1, which
    // never matches a folder.
    if (!folderName.startsWith(EPISODE_PREFIX)) {
      return -1;
    }
    var number = folderName.substring(EPISODE_PREFIX.length());
    return EPISODE_NUMBER.matcher(number).matches() ? Long.parseLong(number) : -1;
  }

  private void refresh(RetrievalRequest request, OptionalLong current, boolean inConversation) {
    var found = new ArrayList<Path>();
    Path root;
    try {
      // A missing run folder leaves root null. The listing then counts as complete and empty, so
      // every indexed file is dropped. Any other failure returns and keeps the index as it was.
      root = runFolder.toRealPath();
    } catch (NoSuchFileException e) {
      root = null;
    } catch (IOException | RuntimeException e) {
      return;
    }
    // In EPISODE scope retrieve has already returned when there is no current episode, so only
    // that episode's folder is listed.
    var complete = root == null || listAgentFiles(
        root, scope == Scope.EPISODE ? current : OptionalLong.empty(), found);
    var seen = new HashSet<String>();
    for (var file : found) {
      request.throwIfAborted();
      // The relative name starts with the episode folder, which IndexedFile reads its episode
      // number from.
      var name = root.relativize(file).toString().replace('\\', '/');
      if (!under(root, file)) {
        // A file whose real path resolves outside the run folder is not indexed, and it is warned
        // about once per path.
        readWarner.warn(file, "Leaving out agent file whose real path is outside the run folder", null);
        continue;
      }
      seen.add(name);
      var indexed = files.computeIfAbsent(name, key -> new IndexedFile(key, parserFor(key)));
      try {
        // The IndexedFile is found by name, so a file seen in earlier calls resumes reading from
        // where it stopped.
        indexed.update(file);
      } catch (IOException e) {
        // A read failure keeps the pieces already indexed for the file.
        readWarner.warn(file, "Cannot read agent file; searching it as last read", e);
      }
    }
    // Only a full listing may drop files that were not seen
    if (complete) {
      // Each removed file first takes its pieces out of the index and the pieces map.
      files.entrySet().removeIf(
          entry -> {
            if (seen.contains(entry.getKey())) {
              return false;
            }
            entry.getValue().drop();
            return true;
          });
    }
    // Fieldless records of the current episode are never admitted while a conversation is
    // requested, so this is warned about once per file.
    if (current.isPresent() && inConversation) {
      for (var indexed : files.values()) {
        if (indexed.episode == current.getAsLong() && indexed.fieldless) {
          fieldlessWarner.warn(runFolder.resolve(indexed.name),
              "Leaving out current-episode records without a conversation field", null);
        }
      }
    }
  }

  private static boolean under(Path root, Path file) {
    try {
      // When the real path cannot be resolved, the file counts as inside and goes on to update,
      // where a read error is warned about instead.
      return file.toRealPath().startsWith(root);
    } catch (IOException | RuntimeException e) {
      return true;
    }
  }

  private boolean listAgentFiles(Path root, OptionalLong only, List<Path> found) {
    // Such an agent name, or a root that is not a directory without following links, yields no
    // files but a complete listing. As a result, all indexed files are dropped.
    if (agentName.isBlank()
        || agentName.contains("/") || agentName.contains("\\")
        || agentName.equals(".") || agentName.equals("..")
        || !Files.isDirectory(root, NOFOLLOW_LINKS)) {
      return true;
    }
    var complete = true;
    // Only episode-N folders are listed, and only episode `only` when it is given.
    try (var episodes = Files.newDirectoryStream(root, path -> {
      var number = episodeOf(path.getFileName().toString());
      return number >= 0 && (only.isEmpty() || number == only.getAsLong());
    })) {
      for (var episode : episodes) {
        var folder = episode.resolve(agentName);
        if (!Files.isDirectory(folder, NOFOLLOW_LINKS)) {
          continue;
        }
        try (var walk = Files.walk(folder)) {
          // Files.walk does not follow symbolic links by default, and only regular files are
          // collected.
          walk.filter(path -> Files.isRegularFile(path, NOFOLLOW_LINKS)).forEach(found::add);
        } catch (IOException | RuntimeException e) {
          complete = false;
        }
      }
    } catch (IOException | RuntimeException e) {
      // Any listing failure makes the result incomplete, so refresh keeps files it did not see
      // this time.
      complete = false;
    }
    // Sorting gives a fixed order in which files are indexed.
    found.sort(null);
    return complete;
  }

  /**
   * Metadata shared by every piece of a record. filtered marks lines from history or log files,
   * and fieldless marks records that lack a conversation field.
   */
  private record Piece(
      long episode,
      Message message,
      boolean filtered,
      boolean fieldless,
      String conversation) {

    /**
     * With current episode 3 and conversation "c1", these results follow. A piece of episode 2 is
     * admitted. A piece of episode 3 with conversation "c2" is not, and one of episode 3 with no
     * conversation id is admitted unless it is fieldless. Plain-file pieces are always admitted.
     */
    boolean admittedBy(OptionalLong current, String requested) {
      if (!filtered) {
        return true;
      }
      if (current.isEmpty() || requested == null) {
        return false;
      }
      if (episode != current.getAsLong()) {
        return true;
      }
      if (fieldless) {
        return false;
      }
      return conversation == null || conversation.equals(requested);
    }
  }

  /**
   * A TOLD or SAID record whose text grows by each continuation line. Both cached forms are
   * cleared on append.
   */
  private static final class Message {
    private final boolean told;
    private final boolean truncated;
    private final StringBuilder text;
    private final UnaryOperator<String> unwrap;
    private String normalized;
    private String message;

    Message(RecordInterpreter.Reading reading) {
      told = reading.kind() == RecordInterpreter.Reading.Kind.TOLD;
      text = new StringBuilder(reading.text());
      truncated = reading.truncated();
      unwrap = reading.message();
    }

    void append(String line) {
      text.append('\n').append(line);
      normalized = null;
      message = null;
    }

    private String normalized() {
      if (normalized == null) {
        normalized = IncrementalTextFilesRetriever.normalized(text.toString());
      }
      return normalized;
    }

    private String message() {
      if (message == null) {
        // The reading's unwrap function may give null. In that case the whole normalized text
        // serves as the message.
        var unwrapped = unwrap.apply(text.toString());
        message = unwrapped == null
            ? normalized()
            : IncrementalTextFilesRetriever.normalized(unwrapped);
      }
      return message;
    }

    /**
     * Equal messages of the same kind are copies, and so is a truncated message that is a
     * non-empty prefix of the other. For example, a truncated "hello wor" copies "hello world".
     */
    boolean copies(Message other) {
      if (told != other.told) {
        return false;
      }
      var mine = message();
      var theirs = other.message();
      return mine.equals(theirs)
          || truncated && !mine.isEmpty() && theirs.startsWith(mine)
          || other.truncated && !theirs.isEmpty() && mine.startsWith(theirs);
    }

    /**
     * Only TOLD records can echo the turn. Both the whole text and the unwrapped message are
     * compared, and a truncated record matches when the turn starts with it.
     */
    boolean tellsOf(String told) {
      if (!this.told || told == null) {
        return false;
      }
      for (var candidate : List.of(normalized(), message())) {
        if (candidate.equals(told) || truncated && !candidate.isEmpty() && told.startsWith(candidate)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Tracks one file. consumed counts bytes up to the last newline read, ids belong to complete
   * lines, and tailIds belong to the unterminated last line, which is indexed again on every read.
   */
  private final class IndexedFile {
    private final String name;
    private final long episode;
    private final RecordParser parser;
    private boolean fieldless;
    private long consumed;
    private byte[] mark = new byte[0];
    private Object fileKey;
    private long seenSize = -1;
    private long seenModified;
    private int lines;
    private final List<String> ids = new ArrayList<>();
    private final List<String> tailIds = new ArrayList<>();
    private boolean binary;
    /**
     * This is the record that continuation lines join, and it carries over between reads of
     * appended bytes.
     */
    private Piece current;
    private boolean skipping;

    IndexedFile(String name, RecordParser parser) {
      this.name = name;
      // Names always begin with the episode folder, because listing only collects files under
      // episode-N/<agent>.
      episode = episodeOf(name.substring(0, name.indexOf('/')));
      this.parser = parser;
      current = beforeAnyRecord();
    }

    private Piece beforeAnyRecord() {
      // Lines ahead of the first record of a parsed file count as filtered and fieldless. They are
      // then admitted only while outside the current episode of a requested conversation.
      return new Piece(episode, null, parser != null, parser != null, null);
    }

    void update(Path file) throws IOException {
      var attributes = Files.readAttributes(file, BasicFileAttributes.class, NOFOLLOW_LINKS);
      var size = attributes.size();
      var key = attributes.fileKey();
      var modified = attributes.lastModifiedTime().toMillis();
      // When size, modification time and file key are all unchanged, the file is not opened at
      // all.
      if (size == seenSize && modified == seenModified && Objects.equals(key, fileKey)) {
        return;
      }
      // Shrinking, a different file key or changed last bytes each mean the content was replaced.
      // The file is then dropped and read again from byte 0.
      if (size < consumed
          || fileKey != null && key != null && !fileKey.equals(key)
          || !markHolds(file)) {
        drop();
      }
      fileKey = key;
      // A binary file stays unread until a drop clears the flag.
      if (!binary) {
        read(file, size);
      }
      seenSize = size;
      seenModified = modified;
    }

    // Checks that the last bytes already read are still in place, so only appends are read incrementally
    private boolean markHolds(Path file) throws IOException {
      // The mark is read at the bytes that end at consumed. A short read, such as from a file
      // truncated in place, fails the check.
      if (mark.length == 0) {
        return true;
      }
      var found = ByteBuffer.allocate(mark.length);
      try (var channel = Files.newByteChannel(file, NOFOLLOW_LINKS)) {
        channel.position(consumed - mark.length);
        while (found.hasRemaining() && channel.read(found) > 0) {
        }
      }
      return !found.hasRemaining() && Arrays.equals(found.array(), mark);
    }

    private void read(Path file, long size) throws IOException {
      // The unterminated tail is read again from consumed, so its old pieces go first.
      removeAll(tailIds);
      var carry = new byte[0];
      try (var in = Files.newInputStream(file, NOFOLLOW_LINKS)) {
        // skipNBytes throws EOFException when the file is shorter than consumed, and update passes
        // that on as an IOException.
        in.skipNBytes(consumed);
        var position = consumed;
        var remaining = size - consumed;
        while (remaining > 0) {
          var block = in.readNBytes((int) Math.min(READ_BLOCK, remaining));
          // The file ended before its recorded size, so reading stops there.
          if (block.length == 0) {
            break;
          }
          remaining -= block.length;
          // A NUL byte near the start marks the file as binary
          if (position < TEXT_PROBE && hasNul(block, (int) Math.min(block.length, TEXT_PROBE - position))) {
            removeAll(ids);
            removeAll(tailIds);
            binary = true;
            return;
          }
          position += block.length;
          var bytes = carry.length == 0 ? block : concat(carry, block);
          // '\n' is never part of a multi-byte UTF-8 sequence, so decoding up to it splits no
          // character. Zero means no newline, and then the whole block is carried.
          int complete = lastNewline(bytes) + 1;
          if (complete > 0) {
            addLines(splitLines(new String(bytes, 0, complete, StandardCharsets.UTF_8)));
            consumed += complete;
            // The old mark is joined with up to 64 new consumed bytes, and only the last 64 are
            // kept. This way the mark stays correct even when a block adds just a few bytes.
            mark = lastBytes(concat(mark, Arrays.copyOfRange(bytes, Math.max(0, complete - MARK_BYTES), complete)));
          }
          carry = Arrays.copyOfRange(bytes, complete, bytes.length);
        }
      }
      if (carry.length > 0) {
        // The unterminated line is indexed but not consumed. Its line number is lines + 1 and does
        // not advance, so the line keeps that number once its newline arrives.
        var line = new String(carry, StandardCharsets.UTF_8).stripTrailing();
        var parsed = parser == null ? Optional.<RecordParser.ParsedRecord>empty() : parser.parse(line);
        var shown = mask(line);
        tailIds.addAll(addLine(name + "#" + (lines + 1), shown,
            parser == null || parsed.isPresent(), parsed, false));
      }
    }

    private void addLines(List<String> raw) {
      if (parser == null) {
        // The whole batch is masked at once and split again. The line count follows the masked
        // lines, which may differ from the raw ones.
        for (var line : masked(String.join("\n", raw))) {
          lines++;
          ids.addAll(addLine(name + "#" + lines, line, true, Optional.empty(), true));
        }
        return;
      }
      var end = 0;
      for (var start = 0; start < raw.size(); start = end) {
        // The first line of a batch may not parse, in which case it continues the record left open
        // by the previous read.
        var parsed = parser.parse(raw.get(start));
        // A record runs on until the next line that parses as a record
        end = start + 1;
        while (end < raw.size() && parser.parse(raw.get(end)).isEmpty()) {
          end++;
        }
        // A record and its continuation lines are masked together, so a masker can act across the
        // line breaks.
        var shown = masked(String.join("\n", raw.subList(start, end)));
        for (var offset = 0; offset < shown.size(); offset++) {
          lines++;
          ids.addAll(addLine(name + "#" + lines, shown.get(offset), offset == 0 && parsed.isPresent(),
              offset == 0 ? parsed : Optional.empty(), true));
        }
      }
    }

    private Optional<RecordParser.ParsedRecord> shown(String line, Optional<RecordParser.ParsedRecord> parsed) {
      // Unparsed lines stay unparsed. A masked line that no longer parses falls back to the raw
      // record with each field masked separately.
      if (parsed.isEmpty()) {
        return parsed;
      }
      return parser.parse(line)
          .or(() -> parsed.map(record -> new RecordParser.ParsedRecord(
              record.timestamp(),
              record.level(),
              mask(record.episodeState()),
              record.conversationField().map(IncrementalTextFilesRetriever.this::mask),
              mask(record.writer()),
              mask(record.message()))));
    }

    private List<String> masked(String text) {
      var masked = mask(text);
      if (!masked.contains("\n")) {
        return List.of(masked);
      }
      // A limit of -1 keeps trailing empty lines, so the masked text yields as many lines as it
      // has line breaks plus one.
      var lines = masked.split("\r?\n", -1);
      return List.of(lines);
    }

    private List<String> addLine(String id, String line, boolean starts, Optional<RecordParser.ParsedRecord> parsed, boolean complete) {
      boolean skip;
      Piece piece;
      if (starts) {
        // DEBUG and TRACE records are left out without consulting the interpreter. A null reading
        // throws.
        var reading = leftOutLevel(parsed) ? RecordInterpreter.Reading.leftOut()
            : Objects.requireNonNull(interpreter.read(name, line, shown(line, parsed)), "reading");
        skip = reading.kind() == RecordInterpreter.Reading.Kind.LEFT_OUT;
        Message message = switch (reading.kind()) {
          case TOLD, SAID -> new Message(reading);
          case NOTE, LEFT_OUT -> null;
        };
        piece = new Piece(
            episode,
            message,
            parser != null,
            parsed.map(record -> !record.hasConversationField()).orElse(false),
            parsed.flatMap(RecordParser.ParsedRecord::conversationId).orElse(null));
        // A tail line does not become the current record, so continuation handling is unaffected
        // until the line is complete.
        if (complete) {
          current = piece;
          skipping = skip;
        }
      } else {
        piece = current;
        skip = skipping;
        // Continuation text joins the open Message only for complete lines, so the tail, which is
        // read again later, is not appended twice.
        if (complete && current.message() != null) {
          current.message().append(line);
        }
      }
      // A left-out record still becomes current, so its continuation lines are skipped as well.
      if (skip) {
        return List.of();
      }
      if (complete && piece.fieldless() && !line.isBlank()) {
        fieldless = true;
      }
      return addPieces(id, line, piece);
    }

    void drop() {
      // The state is reset to its freshly built form, so the next read starts at byte 0 with no
      // record open.
      removeAll(ids);
      removeAll(tailIds);
      consumed = 0;
      mark = new byte[0];
      lines = 0;
      fileKey = null;
      seenSize = -1;
      binary = false;
      current = beforeAnyRecord();
      skipping = false;
      fieldless = false;
    }

    private void removeAll(List<String> pieceIds) {
      for (var id : pieceIds) {
        index.remove(id);
        pieces.remove(id);
      }
      pieceIds.clear();
    }

    private List<String> addPieces(String id, String line, Piece piece) {
      var added = new ArrayList<String>();
      // Blank lines get no piece but still use a line number.
      if (line.isBlank()) {
        return added;
      }
      if (line.length() <= MAX_PIECE_CHARS) {
        add(id, line, piece, added);
        return added;
      }
      var start = 0;
      var number = 1;
      while (start < line.length()) {
        // A 4500-char line gives .1 for 0-2000, .2 for 2000-4000 and .3 for 4000-4500. A chunk
        // ending on a high surrogate is cut one char earlier so the surrogate pair stays together.
        var end = Math.min(line.length(), start + MAX_PIECE_CHARS);
        if (end < line.length() && Character.isHighSurrogate(line.charAt(end - 1))) {
          end--;
        }
        var part = line.substring(start, end);
        start = end;
        if (!part.isBlank()) {
          add(id + "." + number, part, piece, added);
        }
        // Blank chunks still advance the number, so each part number keeps its place in the line.
        number++;
      }
      return added;
    }

    private void add(String id, String content, Piece piece, List<String> added) {
      // Every piece is stored as an EPISODIC memory entry.
      index.add(new MemoryEntry(id, content, MemoryTier.EPISODIC));
      pieces.put(id, piece);
      added.add(id);
    }
  }

  private static boolean leftOutLevel(Optional<RecordParser.ParsedRecord> parsed) {
    // Matching is exact and case-sensitive, so "debug" is not left out.
    return parsed.flatMap(RecordParser.ParsedRecord::level)
        .filter(level -> level.equals("DEBUG") || level.equals("TRACE"))
        .isPresent();
  }

  private static boolean hasNul(byte[] bytes, int length) {
    for (int i = 0; i < length; i++) {
      if (bytes[i] == 0) {
        return true;
      }
    }
    return false;
  }

  private static int lastNewline(byte[] bytes) {
    for (int i = bytes.length - 1; i >= 0; i--) {
      if (bytes[i] == '\n') {
        return i;
      }
    }
    // The result is -1 when there is no newline, which makes the complete byte count 0 in read.
    return -1;
  }

  private static byte[] concat(byte[] first, byte[] second) {
    var joined = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, joined, first.length, second.length);
    return joined;
  }

  private static byte[] lastBytes(byte[] bytes) {
    // An array of 64 bytes or fewer is returned unchanged.
    return bytes.length <= MARK_BYTES ? bytes
        : Arrays.copyOfRange(bytes, bytes.length - MARK_BYTES, bytes.length);
  }

  private static List<String> splitLines(String text) {
    if (text.isEmpty()) {
      return List.of();
    }
    // The text ends with a newline, so the last split element is empty and dropped. For example,
    // "a\r\nb\n" gives ["a", "b"].
    var lines = text.split("\r?\n", -1);
    return List.of(lines).subList(0, lines.length - 1);
  }

  /**
   * Defaults are the agent-files source name, RUN scope, the NONE interpreter and a masker that
   * changes nothing.
   */
  public static final class Builder {

    private final Path runFolder;
    private final String agentName;
    private String sourceName = DEFAULT_SOURCE_NAME;
    private Scope scope = Scope.RUN;
    private RecordInterpreter interpreter = RecordInterpreter.NONE;
    private Masker masker = Masker.noOp();

    private Builder(Path runFolder, String agentName) {
      this.runFolder = Objects.requireNonNull(runFolder, "runFolder");
      this.agentName = Objects.requireNonNull(agentName, "agentName");
    }

    public Builder sourceName(String sourceName) {
      Objects.requireNonNull(sourceName, "sourceName");
      // The name is reported in each evidence's provenance, so a blank name is rejected.
      if (sourceName.isBlank()) {
        throw new IllegalArgumentException("sourceName must not be blank");
      }
      this.sourceName = sourceName;
      return this;
    }

    public Builder scope(Scope scope) {
      this.scope = Objects.requireNonNull(scope, "scope");
      return this;
    }

    public Builder interpreter(RecordInterpreter interpreter) {
      this.interpreter = Objects.requireNonNull(interpreter, "interpreter");
      return this;
    }

    public Builder masker(Masker masker) {
      this.masker = Objects.requireNonNull(masker, "masker");
      return this;
    }

    public IncrementalTextFilesRetriever build() {
      return new IncrementalTextFilesRetriever(this);
    }
  }
}
