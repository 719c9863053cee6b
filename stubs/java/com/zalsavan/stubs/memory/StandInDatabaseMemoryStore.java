package com.zalsavan.stubs.memory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * STAND-IN for the framework's database memory-store module ({@code @MemorySpec(persistence = DATABASE)}):
 * keeps each session's history in the table {@code zalsavan_memory} (created if missing) of the
 * PostgreSQL database named by {@code ZV_PG_URL} / {@code ZV_PG_USER} (the factory hands a service
 * no URL).
 */
public class StandInDatabaseMemoryStore extends StandInMirroredMemoryStore {

    private static Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(
            System.getenv().getOrDefault("ZV_PG_URL", "jdbc:postgresql://localhost:5432/postgres"),
            System.getenv().getOrDefault("ZV_PG_USER", "postgres"), null);
        connection.createStatement().execute(
            "CREATE TABLE IF NOT EXISTS zalsavan_memory (session_id TEXT PRIMARY KEY, history TEXT NOT NULL)");
        return connection;
    }

    @Override
    protected String read(String session) {
        try (Connection c = connect();
             PreparedStatement select = c.prepareStatement("SELECT history FROM zalsavan_memory WHERE session_id = ?")) {
            select.setString(1, session);
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? row.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the memory of " + session, e);
        }
    }

    @Override
    protected void write(String session, String json) {
        try (Connection c = connect();
             PreparedStatement upsert = c.prepareStatement("INSERT INTO zalsavan_memory (session_id, history) VALUES (?, ?)"
                 + " ON CONFLICT (session_id) DO UPDATE SET history = EXCLUDED.history")) {
            upsert.setString(1, session);
            upsert.setString(2, json);
            upsert.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write the memory of " + session, e);
        }
    }
}
