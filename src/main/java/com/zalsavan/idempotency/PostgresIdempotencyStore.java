package com.zalsavan.idempotency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * PostgreSQL-backed {@link IdempotencyStore}.
 *
 * <p>Uses plain JDBC + Jackson-based JSON serialisation rather than JPA.</p>
 *
 * <ul>
 *   <li><strong>Column {@code entry_json}:</strong> TEXT holding the
 *       Jackson-serialised {@link IdempotencyEntry}.</li>
 *   <li><strong>Wire format:</strong> serialisation lives in an internal
 *       {@code IdempotencyEntryCodec} — treat it as an implementation
 *       detail, not a stable public API.</li>
 * </ul>
 *
 * <h3>Table schema (as created by {@link #createTableIfMissing()})</h3>
 * <pre>
 *   CREATE TABLE idempotency_entries (
 *       idempotency_key VARCHAR(512) PRIMARY KEY,
 *       entry_json      TEXT NOT NULL,
 *       expires_at      TIMESTAMP WITH TIME ZONE NOT NULL
 *   );
 *   CREATE INDEX idx_idempotency_entries_expires_at ON idempotency_entries (expires_at);
 * </pre>
 *
 * <p>Expired rows are invisible to {@link #get(String)} but are only physically
 * removed by {@link #invalidate(String)} or
 * {@link #purgeExpired()}.</p>
 */
public final class PostgresIdempotencyStore implements IdempotencyStore {

    public static final String DEFAULT_TABLE = "idempotency_entries";

    private final DataSource dataSource;
    private final String table;

    public PostgresIdempotencyStore(DataSource dataSource) {
        this(dataSource, DEFAULT_TABLE);
    }

    public PostgresIdempotencyStore(DataSource dataSource, String table) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource cannot be null");
        this.table = Objects.requireNonNull(table, "table cannot be null");
        // The table name is concatenated into SQL, so only plain identifiers are allowed; this
        // also keeps the derived index name valid.
        if (!table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("table name must be a plain SQL identifier: " + table);
        }
    }

    @Override
    public Optional<IdempotencyEntry> get(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        String sql = "SELECT entry_json FROM " + table + " WHERE idempotency_key = ? AND expires_at > ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            // Expired rows may still exist; the expires_at filter hides them.
            ps.setTimestamp(2, Timestamp.from(Instant.now()));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                String json = rs.getString(1);
                // A malformed row surfaces as IllegalStateException from the codec, not
                // SQLException.
                return Optional.of(IdempotencyEntryCodec.decode(json));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "PostgresIdempotencyStore.get failed for key=" + key + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void put(String key, IdempotencyEntry entry, Duration ttl) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(entry, "entry cannot be null");
        Objects.requireNonNull(ttl, "ttl cannot be null");
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive: " + ttl);
        }
        // Encoded before opening a connection so a serialisation failure never starts a
        // transaction.
        String json = IdempotencyEntryCodec.encode(entry);
        Timestamp expiresAt = Timestamp.from(Instant.now().plus(ttl));

        String updateSql = "UPDATE " + table + " SET entry_json = ?, expires_at = ? WHERE idempotency_key = ?";
        String insertSql = "INSERT INTO " + table + " (idempotency_key, entry_json, expires_at) VALUES (?, ?, ?)";
        try (Connection c = dataSource.getConnection()) {
            // Two-statement UPSERT: try UPDATE, fall back to INSERT; if the
            // INSERT fails, retry as UPDATE. Both run in one explicit
            // transaction.
            boolean priorAuto = c.getAutoCommit();
            // Autocommit is turned off so the UPDATE/INSERT pair commits or rolls back together.
            c.setAutoCommit(false);
            try {
                int updated = runUpdate(c, updateSql, json, expiresAt, key);
                if (updated == 0) {
                    Savepoint beforeInsert = c.setSavepoint();
                    try {
                        // On PostgreSQL a failed statement aborts the transaction, so a lost insert
                        // race is rolled back to the savepoint before the fallback UPDATE runs.
                        runInsert(c, insertSql, key, json, expiresAt);
                    } catch (SQLException raceLost) {
                        c.rollback(beforeInsert);
                        // Another thread/process may have inserted between our
                        // UPDATE and INSERT. Fall back to an UPDATE.
                        runUpdate(c, updateSql, json, expiresAt, key);
                    }
                }
                // Reached even when the fallback UPDATE touched zero rows; that outcome is not
                // checked.
                c.commit();
            } catch (SQLException e) {
                // If rollback itself throws, that exception replaces the original one.
                c.rollback();
                throw e;
            } finally {
                // Restores the caller's autocommit mode because the connection may return to a
                // pool.
                c.setAutoCommit(priorAuto);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "PostgresIdempotencyStore.put failed for key=" + key + ": " + e.getMessage(), e);
        }
    }

    private static int runUpdate(Connection c, String sql, String json, Timestamp expiresAt, String key)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, json);
            ps.setTimestamp(2, expiresAt);
            ps.setString(3, key);
            return ps.executeUpdate();
        }
    }

    private static void runInsert(Connection c, String sql, String key, String json, Timestamp expiresAt)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, json);
            ps.setTimestamp(3, expiresAt);
            ps.executeUpdate();
        }
    }

    @Override
    public void invalidate(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        String sql = "DELETE FROM " + table + " WHERE idempotency_key = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "PostgresIdempotencyStore.invalidate failed for key=" + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Expired rows are filtered on read, so {@link #size()} counts only
     * non-expired entries.
     */
    @Override
    public int size() {
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE expires_at > ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns a row; the 0 fallback only guards an empty result set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "PostgresIdempotencyStore.size failed: " + e.getMessage(), e);
        }
    }

    /**
     * Physically delete rows whose {@code expires_at} is in the past.
     * Returns the number of rows removed.
     */
    public int purgeExpired() {
        // Uses <= so it removes exactly the rows get no longer sees (get uses >).
        String sql = "DELETE FROM " + table + " WHERE expires_at <= ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "PostgresIdempotencyStore.purgeExpired failed: " + e.getMessage(), e);
        }
    }

    /**
     * Create the backing table and index if absent. DDL failures surface as
     * {@link IllegalStateException}.
     */
    public void createTableIfMissing() {
        String createTable = "CREATE TABLE IF NOT EXISTS " + table + " ("
                + "idempotency_key VARCHAR(512) PRIMARY KEY, "
                + "entry_json      TEXT NOT NULL, "
                + "expires_at      TIMESTAMP WITH TIME ZONE NOT NULL"
                + ")";
        // Example: table "idem" gives index name "idx_idem_expires_at".
        String createIndex = "CREATE INDEX IF NOT EXISTS idx_" + table + "_expires_at "
                + "ON " + table + " (expires_at)";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(createTable)) {
            ps.executeUpdate();
            try (PreparedStatement ps2 = c.prepareStatement(createIndex)) {
                ps2.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "PostgresIdempotencyStore.createTableIfMissing failed: " + e.getMessage(), e);
        }
    }
}
