package com.zalsavan.reliability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * {@link CheckpointStore} backed by SQLite via raw JDBC.
 *
 * <h2>Schema</h2>
 * A single table is auto-created on first use:
 * <pre>
 * CREATE TABLE IF NOT EXISTS checkpoint (
 *   run_id         TEXT    NOT NULL,
 *   step_index     INTEGER NOT NULL,
 *   captured_at    TEXT    NOT NULL,    -- ISO-8601
 *   state          BLOB    NOT NULL,
 *   metadata_json  TEXT    NOT NULL,
 *   prev_id        TEXT,
 *   PRIMARY KEY (run_id, step_index)
 * );
 * </pre>
 *
 * <h2>Thread-safety</h2>
 * Each call opens its own JDBC connection. This class does not pool
 * connections.
 */
public final class SqliteCheckpointStore implements CheckpointStore, AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The (run_id, step_index) primary key allows one row per step; save relies on it for INSERT
     * OR REPLACE.
     */
    private static final String DDL = """
            CREATE TABLE IF NOT EXISTS checkpoint (
              run_id         TEXT    NOT NULL,
              step_index     INTEGER NOT NULL,
              captured_at    TEXT    NOT NULL,
              state          BLOB    NOT NULL,
              metadata_json  TEXT    NOT NULL,
              prev_id        TEXT,
              PRIMARY KEY (run_id, step_index)
            );
            """;

    private final String jdbcUrl;

    /**
     * Open or create a SQLite store at the given database file.
     *
     * @param dbFile path to the SQLite database file; parent directories
     *               are created if missing
     * @throws IllegalStateException if initialising the schema fails
     */
    public SqliteCheckpointStore(final Path dbFile) {
        Objects.requireNonNull(dbFile, "dbFile cannot be null");
        // Pre-create the parent directory BEFORE the JDBC driver opens the
        // file, because sqlite-jdbc does not create intermediate dirs.
        try {
            Path parent = dbFile.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
        } catch (Exception e) {
            throw new UncheckedIOException("Failed to prep parent dir for SQLite store", e instanceof IOException ioe ? ioe : new IOException(e));
        }
        // The absolute path makes the URL independent of any later change to the working
        // directory.
        this.jdbcUrl = "jdbc:sqlite:" + dbFile.toAbsolutePath();
        // The DDL runs on every construction; IF NOT EXISTS makes this a no-op once the table
        // exists.
        try (Connection c = open(); Statement st = c.createStatement()) {
            st.execute(DDL);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialise SQLite checkpoint store", e);
        }
    }

    @Override
    public void save(final Checkpoint cp) {
        Objects.requireNonNull(cp, "cp cannot be null");
        // INSERT OR REPLACE overwrites an existing row with the same runId and stepIndex, matching
        // the S3 store's overwrite of the same key.
        String sql = "INSERT OR REPLACE INTO checkpoint "
                + "(run_id, step_index, captured_at, state, metadata_json, prev_id) "
                + "VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection c = open(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, cp.runId());
            ps.setInt(2, cp.stepIndex());
            // Instant.toString gives ISO-8601 UTC text, which truncate compares as strings against
            // before.toString().
            ps.setString(3, cp.capturedAt().toString());
            ps.setBytes(4, cp.state());
            ps.setString(5, MAPPER.writeValueAsString(cp.metadata()));
            // An absent previous id is stored as SQL NULL, and mapRow turns NULL back into an
            // empty Optional.
            ps.setString(6, cp.previousCheckpointId().orElse(null));
            ps.executeUpdate();
        } catch (SQLException | com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException("Failed to save checkpoint " + cp.checkpointId(), e);
        }
    }

    @Override
    public Optional<Checkpoint> latest(final String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        String sql = "SELECT run_id, step_index, captured_at, state, metadata_json, prev_id "
                + "FROM checkpoint WHERE run_id = ? ORDER BY step_index DESC LIMIT 1";
        try (Connection c = open(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, runId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapRow(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load latest checkpoint for " + runId, e);
        }
    }

    @Override
    public List<Checkpoint> history(final String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        String sql = "SELECT run_id, step_index, captured_at, state, metadata_json, prev_id "
                + "FROM checkpoint WHERE run_id = ? ORDER BY step_index ASC";
        List<Checkpoint> out = new ArrayList<>();
        try (Connection c = open(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, runId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load history for " + runId, e);
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public void truncate(final String runId, final Instant before) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(before, "before cannot be null");
        String sql = "DELETE FROM checkpoint "
                + "WHERE run_id = ? "
                + "  AND captured_at < ? "
                // Always keep the run's most recent checkpoint,
                // so we do not throw away the run's last known state.
                + "  AND step_index < (SELECT MAX(step_index) FROM checkpoint WHERE run_id = ?)";
        try (Connection c = open(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, runId);
            ps.setString(2, before.toString());
            // runId is bound twice because the subquery has its own placeholder.
            ps.setString(3, runId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to truncate checkpoints for " + runId, e);
        }
    }

    @Override
    public void close() {
        // Each operation opens its own connection &mdash; nothing to release here.
    }

    // ----- helpers -----

    private Connection open() throws SQLException {
        // A fresh connection is opened on every call and closed by the caller's
        // try-with-resources; nothing is held between calls.
        return DriverManager.getConnection(jdbcUrl);
    }

    private static Checkpoint mapRow(final ResultSet rs) throws SQLException {
        String runId = rs.getString("run_id");
        int stepIndex = rs.getInt("step_index");
        Instant capturedAt = Instant.parse(rs.getString("captured_at"));
        byte[] state = rs.getBytes("state");
        String metadataJson = rs.getString("metadata_json");
        String prevId = rs.getString("prev_id");
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata;
        try {
            // Metadata is parsed into a plain Map, so nested values come back as Jackson's default
            // maps, lists and boxed numbers.
            metadata = MAPPER.readValue(metadataJson, Map.class);
        } catch (Exception e) {
            // A parse failure is wrapped as SQLException so callers report it through their usual
            // SQL error path, naming the run and step.
            throw new SQLException("Corrupt metadata JSON for " + runId + ":" + stepIndex, e);
        }
        return new Checkpoint(
                runId, stepIndex, capturedAt, state, metadata,
                Optional.ofNullable(prevId));
    }
}
