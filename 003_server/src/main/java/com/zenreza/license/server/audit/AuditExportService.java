/*
 * Runs full audit_log exports in the background and keeps their state in an in-memory map keyed by
 * a random UUID. start registers a PENDING job and hands it to a two-thread pool; run counts rows,
 * then streams every row as CSV into a zip entry, updating done so progressPct can report
 * progress, and ends as DONE or FAILED. Callers poll find for status; delete, the scheduled purge
 * and shutdown all remove jobs through delete, which also removes the temp file.
 */
package com.zenreza.license.server.audit;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import jakarta.annotation.PreDestroy;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Writes the whole audit_log table as one CSV entry inside a temporary zip. Jobs are kept only in
 * memory, until downloaded or for an hour after they end, and their zips go with them.
 */
@Service
public class AuditExportService {

    public enum Status { PENDING, RUNNING, DONE, FAILED }

    /** Tracks a single async export job. */
    public static class Job {
        public final String id;
        public volatile Status status = Status.PENDING;
        public volatile Path file  = null;
        public volatile String error = null;
        public volatile long total = 0;
        public volatile long done  = 0;
        /** Set when the job turns DONE or FAILED. */
        public volatile Instant ended = null;

        Job(String id) { this.id = id; }

        /**
         * Percent of counted rows written, capped at 99 so a running job never shows 100 and rows
         * added after the count cannot push it past that; for example 150 of 200 gives 75, and 200
         * of 200 gives 99. A total of zero, from an empty table or a failed count, gives -1.
         */
        public int progressPct() {
            if (total <= 0) return -1;
            return (int) Math.min(99, (done * 100 / total));
        }
    }

    private final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Two daemon threads: at most two exports run at once, others wait in the queue, and the
     * threads do not hold the JVM open at exit.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "audit-export");
        t.setDaemon(true);
        return t;
    });
    private final DataSource dataSource;

    public AuditExportService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Starts an async export and returns the job id. */
    public String start() {
        Job job = new Job(UUID.randomUUID().toString());
        // Registered before submitting, so find sees the job as PENDING even before a worker picks
        // it up.
        jobs.put(job.id, job);
        executor.submit(() -> run(job));
        return job.id;
    }

    public Job find(String id) { return jobs.get(id); }

    public void delete(String id) {
        // Removing from the map first means a repeated call finds nothing and does nothing; file
        // deletion errors are ignored.
        Job j = jobs.remove(id);
        if (j != null && j.file != null) {
            try { Files.deleteIfExists(j.file); } catch (IOException ignored) {}
        }
    }

    /** Drops the jobs that ended over an hour ago and were never downloaded. */
    @Scheduled(fixedDelay = 10 * 60 * 1000L)
    public void purgeEnded() {
        Instant cutoff = Instant.now().minus(Duration.ofHours(1));
        jobs.values().stream().filter(j -> j.ended != null && j.ended.isBefore(cutoff)).forEach(j -> delete(j.id));
    }

    @PreDestroy
    void deleteAll() {
        // On shutdown every remaining job is removed along with its temp file.
        jobs.keySet().forEach(this::delete);
    }

    private void run(Job job) {
        job.status = Status.RUNNING;
        try {
            job.total = countRows();
            Path tmp = Files.createTempFile("hrl-audit-", ".zip");
            // Kept from the start, so that a failed export's file is deleted with its job too.
            job.file   = tmp;
            try (OutputStream fos = Files.newOutputStream(tmp);
                 ZipOutputStream zip = new ZipOutputStream(fos)) {
                zip.putNextEntry(new ZipEntry("audit_log.csv"));
                exportCsv(zip, job);
                zip.closeEntry();
            }
            // ended is written before status, so a reader that sees DONE or FAILED through the
            // volatile field also sees ended set.
            job.ended  = Instant.now();
            job.status = Status.DONE;
        } catch (Exception e) {
            // getMessage may be null; the API controller turns that into an empty string.
            job.error  = e.getMessage();
            job.ended  = Instant.now();
            job.status = Status.FAILED;
        }
    }

    private long countRows() {
        try (var conn = dataSource.getConnection();
             var ps   = conn.prepareStatement("SELECT COUNT(*) FROM audit_log");
             var rs   = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (java.sql.SQLException e) { return 0; }
    }

    private void exportCsv(OutputStream out, Job job) throws java.sql.SQLException {
        String sql = """
                SELECT id, instance_id, mac_address, grant_type, sequence_num,
                       grant_id, event_type, resource_type, resource_amount,
                       user_id, detail, job_name, job_id, step_name, region_name,
                       transaction_id, previous_hash, hash, created_at
                FROM audit_log ORDER BY created_at
                """;
        // Auto-flush pushes each line into the zip stream; the writer is never closed, because
        // that would close the zip before run calls closeEntry.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
        pw.println("id,instance_id,mac_address,grant_type,sequence_num," +
                   "grant_id,event_type,resource_type,resource_amount," +
                   "user_id,detail,job_name,job_id,step_name,region_name," +
                   "transaction_id,previous_hash,hash,created_at");

        try (var conn = dataSource.getConnection()) {
            // Auto-commit is off and the fetch size set so that drivers supporting it can return
            // rows in batches of 1000 instead of holding the whole table in memory.
            conn.setAutoCommit(false);
            try (var ps = conn.prepareStatement(sql,
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                ps.setFetchSize(1000);
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) {
                        pw.println(csvRow(rs));
                        // Counted per row written, which is what progressPct divides by total.
                        job.done++;
                    }
                }
            }
        }
        pw.flush();
    }

    private static String csvRow(ResultSet rs) throws java.sql.SQLException {
        // Values must stay in the header's column order. A NULL sequence_num comes out as "0",
        // while resource_amount is checked with getObject first so NULL stays an empty field.
        return Stream.of(
                rs.getString("id"),
                rs.getString("instance_id"),
                rs.getString("mac_address"),
                rs.getString("grant_type"),
                String.valueOf(rs.getLong("sequence_num")),
                rs.getString("grant_id"),
                rs.getString("event_type"),
                rs.getString("resource_type"),
                rs.getObject("resource_amount") != null ? String.valueOf(rs.getLong("resource_amount")) : null,
                rs.getString("user_id"),
                rs.getString("detail"),
                rs.getString("job_name"),
                rs.getString("job_id"),
                rs.getString("step_name"),
                rs.getString("region_name"),
                rs.getString("transaction_id"),
                rs.getString("previous_hash"),
                rs.getString("hash"),
                rs.getString("created_at")
        ).map(AuditExportService::csvEscape).collect(Collectors.joining(","));
    }

    /**
     * Null becomes an empty field; values containing a comma, quote or line break are quoted with
     * inner quotes doubled, so a"b,c becomes "a""b,c".
     */
    private static String csvEscape(String v) {
        if (v == null) return "";
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }
}
