package com.zalsavan.redaction;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Logs a warning the first time a path is reported and never again for it. The path and the
 * cause's message are masked; no file content is logged. Thread-safe.
 */
public final class OncePerPathWarner {

  private final Logger logger;
  private final Masker masker;
  /**
   * add is atomic, so exactly one thread wins the first warning for a path. Entries are never
   * removed.
   */
  private final Set<Path> warned = ConcurrentHashMap.newKeySet();

  public OncePerPathWarner(Logger logger, Masker masker) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.masker = Objects.requireNonNull(masker, "masker");
  }

  /** Warns with {@code message} unless {@code path} was already warned about. */
  public void warn(Path path, String message, Throwable causeOrNull) {
    // Keyed on the absolute normalized form, so "a/../b" and "b" count as one path. The logged
    // path is still the form given. A null path throws here.
    if (!warned.add(path.toAbsolutePath().normalize())) {
      return;
    }
    String shownPath = masker.apply(path.toString());
    if (causeOrNull == null) {
      logger.warn("{}: {}", message, shownPath);
    } else {
      // The cause's class name is logged unmasked. A null cause message is shown as "-".
      logger.warn("{}: {} ({}: {})", message, shownPath, causeOrNull.getClass().getName(),
          causeOrNull.getMessage() == null ? "-" : masker.apply(causeOrNull.getMessage()));
    }
  }
}
