package com.zalsavan.prompt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto-ingest of project-context files (ZALSAVAN.md, .zalsavan.md, CLAUDE.md) from
 * the user's working directory and its ancestors. Returns the first match
 * found walking up from {@code startDir} to the filesystem root, OR up to the
 * enclosing git repository boundary if one is encountered along the way.
 *
 * <p>Per-file caps prevent runaway ingestion of generated content. Files
 * larger than {@link #maxBytes} are skipped with a warning rather than
 * truncated.
 *
 * <p>Lookup order (highest priority first within each directory):
 * <ol>
 *   <li>{@code .zalsavan.md} &mdash; canonical, hidden, tool-oriented</li>
 *   <li>{@code ZALSAVAN.md} &mdash; visible fallback</li>
 *   <li>{@code CLAUDE.md} &mdash; ecosystem convention compatibility</li>
 * </ol>
 */
public final class ProjectContextLoader {

    private static final Logger log = LoggerFactory.getLogger(ProjectContextLoader.class);

    /** Default per-file size cap (64 KB). Generated context files exceeding
     *  this are skipped (with a warning) rather than truncated. */
    public static final int DEFAULT_MAX_BYTES = 64 * 1024;

    /**
     * List order is the priority within one directory; the first readable file under the cap wins.
     */
    public static final List<String> CANDIDATE_FILENAMES =
            List.of(".zalsavan.md", "ZALSAVAN.md", "CLAUDE.md");

    private final int maxBytes;

    public ProjectContextLoader() {
        this(DEFAULT_MAX_BYTES);
    }

    public ProjectContextLoader(int maxBytes) {
        // Zero is refused too, since every file would then be skipped.
        if (maxBytes <= 0) {
            throw new IllegalArgumentException(
                    "maxBytes must be positive, got: " + maxBytes);
        }
        this.maxBytes = maxBytes;
    }

    /**
     * Loaded project context: the file path that matched and its content.
     *
     * @param path the resolved file path; never {@code null}
     * @param content raw file content (UTF-8); never {@code null}
     */
    public record ProjectContext(Path path, String content) {
        public ProjectContext {
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(content, "content");
        }

        /** Render the content for system-prompt ingestion. Prepends a header
         *  that names the source file. */
        public String asSystemPromptSection() {
            return "## Project context (from " + path.getFileName() + ")\n\n" + content;
        }
    }

    /**
     * Walk up from {@code startDir}, looking for any candidate file per
     * {@link #CANDIDATE_FILENAMES}. Stops at the first match, the first
     * {@code .git} boundary, or the filesystem root.
     *
     * @param startDir directory to walk up from; e.g. {@code Paths.get("")}
     *        for the current working directory
     * @return the first match, or empty if none found
     */
    public Optional<ProjectContext> load(Path startDir) {
        Objects.requireNonNull(startDir, "startDir");
        if (!Files.isDirectory(startDir)) {
            log.debug("startDir does not exist or is not a directory: {}", startDir);
            return Optional.empty();
        }
        // Made absolute first, since getParent on a relative path such as "" returns null right
        // away and would stop the walk.
        Path current = startDir.toAbsolutePath().normalize();
        while (current != null) {
            for (String name : CANDIDATE_FILENAMES) {
                Path candidate = current.resolve(name);
                if (Files.isRegularFile(candidate)) {
                    try {
                        long size = Files.size(candidate);
                        // A file over the cap is skipped, not truncated, and the next candidate in
                        // the same directory is tried.
                        if (size > maxBytes) {
                            log.warn("project context {} exceeds size cap ({} > {} bytes); skipping",
                                    candidate, size, maxBytes);
                            continue;
                        }
                        // Size is checked first so an oversized file is never read into memory.
                        String content = Files.readString(candidate, StandardCharsets.UTF_8);
                        log.debug("loaded project context {} ({} bytes)", candidate, size);
                        return Optional.of(new ProjectContext(candidate, content));
                    } catch (IOException e) {
                        log.warn("could not read project context {}: {}", candidate, e.toString());
                        // fall through to next candidate / directory
                    }
                }
            }
            // Stop at the enclosing git repository boundary so we don't
            // accidentally OK a ZALSAVAN.md from outside the project tree.
            if (Files.isDirectory(current.resolve(".git"))) {
                log.debug("walk stopped at .git boundary: {}", current);
                return Optional.empty();
            }
            // getParent returns null at the filesystem root, which ends the loop.
            current = current.getParent();
        }
        return Optional.empty();
    }

    /** Convenience: load from the current working directory. */
    public Optional<ProjectContext> loadFromCwd() {
        return load(Paths.get(""));
    }
}
