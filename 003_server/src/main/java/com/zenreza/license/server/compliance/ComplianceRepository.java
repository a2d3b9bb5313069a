/*
 * Persists each compliance Result as one row, holding its JSON serialization plus a few columns
 * used for listing and lookup. The constructor creates the table if it is absent, so the other
 * methods can rely on it existing. save inserts a row, listAnalyses reads the light columns newest
 * first, and find reads the JSON back into a Result. SQL and JSON failures are rethrown as
 * IllegalStateException with the cause attached.
 */
package com.zenreza.license.server.compliance;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.stereotype.Repository;

/**
 * Stores compliance analyses in a self-created {@code compliance_analysis}
 * table of the application's data source.
 *
 * <p>The full {@link ComplianceAnalysis.Result} is persisted as a JSON
 * blob in {@code result_json}; id, filename, analysis time and verification
 * mode are also kept as columns, with {@code analyzed_at} used for ordering
 * the history list.
 */
@Repository
public class ComplianceRepository {

    private final DataSource dataSource;
    private final ObjectMapper mapper;

    public ComplianceRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        // JavaTimeModule lets Instant fields round-trip. Turning off unknown-property failures
        // lets stored JSON with extra fields still load into the current records.
        this.mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Runs during construction, so if the table cannot be created, the repository is never
        // built.
        ensureTable();
    }

    private void ensureTable() {
        // The id column holds at most 36 characters. verification_mode holds at most 16, and the
        // longest mode name, STRUCTURAL_ONLY, has 15.
        String ddl = """
                CREATE TABLE IF NOT EXISTS compliance_analysis (
                    id                 VARCHAR(36)  PRIMARY KEY,
                    filename           VARCHAR(255),
                    analyzed_at        TIMESTAMP    NOT NULL,
                    verification_mode  VARCHAR(16)  NOT NULL,
                    result_json        TEXT         NOT NULL
                )
                """;
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(ddl);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize compliance_analysis table", e);
        }
    }

    public void save(ComplianceAnalysis.Result result) {
        try {
            // Serializing before opening a connection means a JSON failure touches no database
            // state.
            String json = mapper.writeValueAsString(result);
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "INSERT INTO compliance_analysis "
                         + "(id, filename, analyzed_at, verification_mode, result_json) "
                         + "VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, result.id());
                ps.setString(2, result.filename());
                // analyzed_at is NOT NULL. A null analyzedAt fails here and surfaces as the
                // wrapped IllegalStateException.
                ps.setTimestamp(3, Timestamp.from(result.analyzedAt()));
                ps.setString(4, result.verificationMode().name());
                ps.setString(5, json);
                // A plain INSERT, so saving an id that already exists fails on the primary key
                // instead of replacing the row.
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to save compliance analysis", e);
        }
    }

    /** Lightweight history row — avoids deserializing the full result_json blob per row. */
    public record Summary(
            String id,
            String filename,
            Instant analyzedAt) {}

    public List<Summary> listAnalyses() {
        List<Summary> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT id, filename, analyzed_at FROM compliance_analysis "
                     + "ORDER BY analyzed_at DESC")) {
            while (rs.next()) {
                out.add(new Summary(
                        rs.getString("id"),
                        rs.getString("filename"),
                        rs.getTimestamp("analyzed_at").toInstant()));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to list compliance analyses", e);
        }
        return out;
    }

    /** Returns the full stored result, or {@code null} if no such id exists. */
    public ComplianceAnalysis.Result find(String id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT result_json FROM compliance_analysis WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing id returns null, which the controller turns into a 404.
                if (!rs.next()) return null;
                // Only result_json is read, so the Result is rebuilt entirely from the JSON, not
                // from the separate columns.
                return mapper.readValue(rs.getString(1), ComplianceAnalysis.Result.class);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load compliance analysis " + id, e);
        }
    }
}
