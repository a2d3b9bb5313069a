/*
 * Command-line tool that moves license grants into a JDBC database and reports on them. main reads
 * the first argument to pick a sub-command and passes the handler to run, which turns failures
 * into exit codes. install and migrate copy JWT strings out of an H2 .mv.db file, or run a SQL
 * script. import, sync and renew load one JWT from a file or an HTTP server through
 * importGrantFromString. update and checkout talk to a server about a local H2 file, and verify,
 * audit-verify and info only print reports. Flags are found by scanning the whole argument array,
 * DbArgs supplies the JDBC URL and credentials, and err or System.exit end the process on bad
 * input instead of throwing.
 */
package com.zenreza.license.cli;

import com.zenreza.license.LicenseException;
import com.zenreza.license.LicensePropertiesLoader;
import com.zenreza.license.audit.AuditVerifier;
import com.zenreza.license.audit.VerificationResult;
import com.zenreza.license.checkin.CheckInClient;
import com.zenreza.license.checkin.CheckInResult;
import com.zenreza.license.checkin.CheckInService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.BoundAllocation;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.util.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Standalone CLI. Example workflows:
 *
 * <pre>
 * 1. Init (create schema):
 *    java -jar license-cli.jar init \
 *         --url jdbc:postgresql://host/db --user u --password p
 *
 * 2. Import (from JWT file):
 *    java -jar license-cli.jar import \
 *         --url jdbc:postgresql://host/db --user u --password p \
 *         --grant /path/to/license.jwt
 *
 * 3. Migrate (bulk copy from H2 file into any target DB):
 *    java -jar license-cli.jar migrate \
 *         --source /path/to/license.mv.db \
 *         --url jdbc:mysql://host/db --user u --password p
 *
 * 4. Sync (fetch from REST API into any target DB):
 *    java -jar license-cli.jar sync \
 *         --server http://localhost:9090 \
 *         --server-user admin --server-password changeit \
 *         --grant-id 3fa85f64-... \
 *         --url jdbc:postgresql://host/db --user u --password p
 * </pre>
 *
 * Shared optional flags:
 * <pre>
 *   --replace            delete all existing grants before importing
 * </pre>
 *
 * Database JDBC URL examples:
 * <pre>
 *   H2:         jdbc:h2:file:/opt/db/license;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE
 *   PostgreSQL: jdbc:postgresql://host:5432/db
 *   Oracle:     jdbc:oracle:thin:@host:1521/service
 *   DB2:        jdbc:db2://host:50000/db
 *   MSSQL:      jdbc:sqlserver://host;databaseName=db
 *   MySQL:      jdbc:mysql://host:3306/db
 * </pre>
 */
public class ImportTool {

    // Load known JDBC drivers if they are on the classpath.
    static {
        // Class.forName loads each driver class so that it registers with DriverManager. A driver
        // missing from the classpath is skipped silently. Drivers not named here still depend on
        // DriverManager's own service-provider lookup.
        try { Class.forName("org.h2.Driver"); }           catch (ClassNotFoundException ignored) {}
        try { Class.forName("org.postgresql.Driver"); }   catch (ClassNotFoundException ignored) {}
    }

    /**
     * Dispatches on args[0]. With no arguments it prints usage and exits with status 0. If the
     * first argument starts with '-' and is not -h or --help, the call holds flags only and runs
     * install. Otherwise the command word is consumed and its handler is wrapped in run, which
     * maps exceptions to exit status 2 or 3.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            printUsage();
            System.exit(0);
            // This return only ends the method for the compiler, since System.exit does not return
            // normally.
            return;
        }
        // Flags-only invocation (no leading command word, and not -h/--help): treat as "install"
        if (args[0].startsWith("-") && !List.of("-h", "--help").contains(args[0])) {
            // Scanning from index 0 lets DbArgs.parse see the first argument. For example, 'java
            // -jar license-cli.jar --url jdbc:h2:... --user sa' finds --url at index 0.
            run(() -> runInstall(args, 0));
            return;
        }

        // Any other argument is taken as a command word, including a misspelled one, which falls
        // to the default branch.
        String command = args[0];
        switch (command) {
            // Scanning starts at index 1 here so that the word install itself is skipped.
            case "install"      -> run(() -> runInstall(args, 1));
            case "init"         -> run(() -> runInit(args));
            case "import"       -> run(() -> runImport(args));
            case "migrate"      -> run(() -> runMigrate(args));
            case "sync"         -> run(() -> runSync(args));
            case "renew"        -> run(() -> runRenew(args));
            case "update"       -> run(() -> runUpdate(args));
            case "checkout"     -> run(() -> runCheckout(args));
            case "verify"       -> run(() -> runVerify(args));
            case "audit-verify" -> run(() -> runAuditVerify(args));
            case "info"         -> run(() -> runInfo(args));
            // Help goes to stdout and leaves the exit status at 0.
            case "help", "--help", "-h" -> printUsage();
            default             -> {
                System.err.println("Unknown command: " + command);
                System.err.println("Run 'license-cli help' for usage.");
                // Unknown command words exit with status 1, the same code err uses for bad flags.
                System.exit(1);
            }
        }
    }

    // ─── install ──────────────────────────────────────────────────────────────

    /**
     * Installs a license into the target database. Accepts these inputs:
     * <ul>
     *   <li>H2 file: {@code {name}.mv.db} — dispatched to {@link #doMigrate}</li>
     *   <li>SQL script: {@code {name}.sql} — dispatched to {@link #doInstallSql}</li>
     *   <li>Auto-discovery ({@code install} with no {@code --source}) — looks for a {@code .mv.db}
     *       first, then falls back to a {@code .sql}. Other files are ignored.</li>
     * </ul>
     * Usage: {@code license-cli install [--source path/to/{name}.(sql|mv.db)] --url ... --user ... --password ...}
     */
    private static void runInstall(String[] args, int from) throws Exception {
        DbArgs target = DbArgs.parse(args, from);
        String sourcePath = flag(args, "--source");
        // --replace is detected anywhere in args and passed on. doMigrate and doInstallSql only
        // delete after their own checks on the source have passed.
        boolean replace = hasFlag(args, "--replace");

        // An explicit --source wins. A name ending in .sql runs as a script; any other path is
        // treated as H2, and resolveH2File adds .mv.db when it is missing. So '--source
        // /opt/license' installs /opt/license.mv.db.
        if (sourcePath != null) {
            if (sourcePath.endsWith(".sql")) {
                doInstallSql(Path.of(sourcePath), target, replace);
            } else {
                doMigrate(resolveH2File(Path.of(sourcePath)), target, replace);
            }
            return;
        }

        // findInstallSourceInSearchPath exits the process when it finds no match or too many, so
        // src is non-null here.
        InstallSource src = findInstallSourceInSearchPath();
        if (src.isSql()) {
            doInstallSql(src.path(), target, replace);
        } else {
            doMigrate(src.path(), target, replace);
        }
    }

    // ─── init ──────────────────────────────────────────────────────────────────

    private static void runInit(String[] args) throws Exception {
        // Only creates the schema; no grants are read or written.
        DbArgs db = DbArgs.parse(args, 1);
        System.out.println("Initialising license schema on: " + db.url);
        // Exceptions from schema creation reach run and give exit status 3.
        SchemaManager.createSchema(db.url, db.user, db.password);
    }

    // ─── import ────────────────────────────────────────────────────────────────

    private static void runImport(String[] args) throws Exception {
        DbArgs db = DbArgs.parse(args, 1);
        // --grant and -g are synonyms. flag returns the value after the earliest occurrence of
        // either.
        String grantFile  = flag(args, "--grant", "-g");
        boolean replace   = hasFlag(args, "--replace");
        // err exits with status 1, so grantFile is non-null past this line.
        if (grantFile == null) err("--grant is required");

        // Deletion runs first, before the file is read and before the JWT is loaded.
        if (replace) deleteAllGrants(db);

        // trim removes surrounding whitespace such as a trailing newline, so only the token text
        // reaches the loader.
        String jwt = Files.readString(Path.of(grantFile)).trim();
        importGrantFromString(jwt, db);
    }

    // ─── migrate ───────────────────────────────────────────────────────────────

    /**
     * Copies all grants from a single H2 license file into any target database.
     * Usage: {@code license-cli migrate --source /opt/db/license --url jdbc:h2:... --user u --password p [--replace]}
     */
    private static void runMigrate(String[] args) throws Exception {
        DbArgs target   = DbArgs.parse(args, 1);
        String sourcePath = flag(args, "--source");
        boolean replace   = hasFlag(args, "--replace");

        // migrate never searches directories, unlike install; the message points the user to
        // install for that.
        if (sourcePath == null) err("--source is required for 'migrate' — use 'install' for auto-discovery");

        // A path without the suffix is accepted: /opt/db/license resolves to
        // /opt/db/license.mv.db. A missing file exits with status 1.
        doMigrate(resolveH2File(Path.of(sourcePath)), target, replace);
    }

    // ─── sync ──────────────────────────────────────────────────────────────────

    private static void runSync(String[] args) throws Exception {
        // Fetches GET {server}/api/grants/{id}/jwt, expects a JSON body with a jwt field, and
        // imports that token the same way as a file-based grant.
        DbArgs db       = DbArgs.parse(args, 1);
        String server   = flag(args, "--server", "-s");
        String grantId  = flag(args, "--grant-id", "-g");
        String apiUser  = flag(args, "--server-user");
        String apiPass  = flag(args, "--server-password");

        if (server  == null) err("--server is required");
        if (grantId == null) err("--grant-id is required");

        // stripTrailing removes only trailing whitespace. A trailing slash in --server is kept and
        // shows up in the URL.
        String base = server.stripTrailing();
        // The grant id is put into the path exactly as typed.
        String url  = base + "/api/grants/" + grantId + "/jwt";

        System.out.println("Fetching grant from: " + url);
        // Credentials are optional. apiCall adds Basic authorization only when --server-user is
        // non-blank.
        HttpResponse<String> resp = apiCall("GET", url, apiUser, apiPass);

        // The status checks run in order, so 401 and 404 get specific messages and any other
        // non-200 code gets a generic one. Each of them exits with status 1.
        if (resp.statusCode() == 401) err("authentication failed — check --server-user/--server-password");
        if (resp.statusCode() == 404) err("grant not found on server (id: " + grantId + ")");
        if (resp.statusCode() != 200) err("server returned HTTP " + resp.statusCode());

        // A missing or blank jwt value ends the command with status 1 before anything is written
        // to the database.
        String jwt = Json.getString(resp.body(), "jwt");
        if (jwt == null || jwt.isBlank()) err("server response did not contain a jwt field");

        importGrantFromString(jwt, db);
    }

    // ─── renew ─────────────────────────────────────────────────────────────────

    /**
     * Requests an on-demand renewal of a locally-installed grant: reads the grant's
     * current JWT from the local database, sends it to the server's refresh endpoint,
     * and stores the returned JWT in the local database.
     */
    private static void runRenew(String[] args) throws Exception {
        DbArgs db       = DbArgs.parse(args, 1);
        String server   = flag(args, "--server", "-s");
        String grantId  = flag(args, "--grant-id", "-g");
        String apiUser  = flag(args, "--server-user");
        String apiPass  = flag(args, "--server-password");

        if (server  == null) err("--server is required");
        if (grantId == null) err("--grant-id is required");

        // The token is read through plain JDBC, not the repository. A null result means no row has
        // this id, and the command ends with status 1 before any network call.
        String currentJwt = readLocalRawJwt(db, grantId);
        if (currentJwt == null) {
            err("grant " + grantId + " not found in the local database — cannot prove "
                    + "possession for renewal (import it first, or double-check --grant-id)");
        }

        String base = server.stripTrailing();
        // Same base-URL handling as sync, but aimed at the refresh endpoint with POST.
        String url  = base + "/api/grants/" + grantId + "/refresh";

        System.out.println("Requesting renewal from: " + url);
        // The body is a JSON object with one key, rawJwt, holding the current token as a JSON
        // string.
        String body = Json.object(new String[]{"rawJwt", Json.str(currentJwt)});
        HttpResponse<String> resp = apiCall("POST", url, apiUser, apiPass, body);

        if (resp.statusCode() == 401) err("authentication failed — check --server-user/--server-password");
        // A 403 is reported as either a revocation or a mismatch between the local and server JWT.
        // The response body is not read to tell the two apart.
        if (resp.statusCode() == 403) err("grant has been revoked, or the locally-installed "
                + "JWT no longer matches the server's record (re-run 'sync' first) — cannot renew");
        if (resp.statusCode() == 404) err("grant not found on server (id: " + grantId + ")");
        if (resp.statusCode() != 200) err("server returned HTTP " + resp.statusCode());

        String jwt = Json.getString(resp.body(), "jwt");
        if (jwt == null || jwt.isBlank()) err("server response did not contain a jwt field");

        // The renewed JWT goes through the same load-and-store path as import. What happens to an
        // existing row with the same id is up to GrantRepository.store.
        importGrantFromString(jwt, db);
        System.out.println("Renewal complete.");
    }

    // ─── update ────────────────────────────────────────────────────────────────

    /**
     * Locates the H2 database file (auto-detected via {@link #findH2InSearchPath()} if
     * {@code --path} isn't given), runs a check-in
     * ({@link CheckInService#performCheckInForRenewal}) against the admin server for every
     * online grant in it, and prints a per-grant summary. Offline grants are shown but skipped.
     *
     * <pre>
     * license-cli update --server http://localhost:9090
     * </pre>
     */
    private static void runUpdate(String[] args) throws Exception {
        // Takes no DbArgs: the database is always a local H2 file opened as user sa with an empty
        // password.
        String server  = flag(args, "--server", "-s");
        String pathArg = flag(args, "--path");
        String apiUser = flag(args, "--server-user");
        String apiPass = flag(args, "--server-password");

        if (server == null) err("--server is required (the admin server's base URL, e.g. http://host:9090)");

        // --path accepts the file with or without .mv.db. Without --path, exactly one .mv.db must
        // exist across the working directory and the JAR directory.
        Path h2File = pathArg != null ? resolveH2File(Path.of(pathArg)) : findH2InSearchPath();
        String h2Base = h2Base(h2File);
        // h2Base is absolute and has no suffix. For example, /opt/lic/license.mv.db gives
        // jdbc:h2:file:/opt/lic/license;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE, the same URL form
        // that migrate and checkout build.
        String jdbcUrl = "jdbc:h2:file:" + h2Base + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
        // Check-ins go to {server}/api/checkin; a trailing slash in --server is kept as typed.
        String checkInUrl = server.stripTrailing() + "/api/checkin";

        System.out.println("Database: " + h2File.toAbsolutePath());
        System.out.println("Server:   " + checkInUrl);
        System.out.println();

        LicenseDataSource dataSource = new LicenseDataSource(jdbcUrl, "sa", "");
        KeyStore keyStore = new KeyStore();
        // The same KeyStore instance is handed to both the repository and the check-in service
        // built below.
        GrantRepository grantRepository = new GrantRepository(dataSource, keyStore, SecurityConfig.getInstance());

        // An empty database prints a note and returns before any client is built, so no request is
        // sent.
        List<Grant> grants = grantRepository.findAll();
        if (grants.isEmpty()) {
            System.out.println("No grants found in this database.");
            return;
        }

        // Credentials are passed only when --server-user is non-blank; otherwise the client is
        // built from the URL alone.
        CheckInClient checkInClient = (apiUser != null && !apiUser.isBlank())
                ? new CheckInClient(checkInUrl, apiUser, apiPass)
                : new CheckInClient(checkInUrl);
        CheckInService checkInService = new CheckInService(grantRepository, new HardwareInfo(), keyStore, checkInClient);

        int updated = 0, unchanged = 0, offline = 0, failed = 0;

        // Each online grant is checked in on its own. An exception is counted as failed and the
        // loop goes on, so one bad grant does not stop the others.
        for (Grant grant : grants) {
            String label = grant.getId() + " (" + grant.getTenant() + "/" + grant.getProduct() + ")";
            if (!grant.isOnline()) {
                System.out.println("  " + label + " — offline grant, skipped");
                offline++;
                continue;
            }
            try {
                CheckInResult result = checkInService.performCheckInForRenewal(grant);
                System.out.println("  " + label + " -> " + result.getMessage());
                // The updated/unchanged split rests only on the result text. A successful result
                // whose message contains 'updated' in any case, such as 'Grant updated' or
                // 'UPDATED expiry', counts as updated. Every other success and every unsuccessful
                // result counts as unchanged.
                if (result.isSuccess() && result.getMessage() != null
                        && result.getMessage().toLowerCase(Locale.ROOT).contains("updated")) {
                    updated++;
                } else {
                    unchanged++;
                }
            } catch (Exception e) {
                failed++;
                System.out.println("  " + label + " -> FAILED: " + e.getMessage());
            }
        }

        System.out.println();
        // Each grant increments exactly one counter, so the four numbers add up to the number of
        // grants found.
        System.out.printf("Done: %d updated, %d unchanged, %d offline (skipped), %d failed%n",
                updated, unchanged, offline, failed);
    }

    /**
     * Scans the current working directory and the directory containing the JAR for a
     * single {@code .mv.db} local H2 license database. Exits with an error if none is
     * found or if more than one is present.
     */
    private static Path findH2InSearchPath() throws IOException {
        // Reuses collectInstallSources and ignores the .sql matches, so an H2 file is required
        // here even when a script sits beside it.
        List<Path> h2Candidates = new ArrayList<>();
        List<Path> sqlIgnored = new ArrayList<>();
        collectInstallSources(Path.of("").toAbsolutePath(), h2Candidates, sqlIgnored);
        Path jarDir = jarDirectory();
        // The JAR directory is scanned only when it differs from the working directory. Scanning
        // the same directory twice would list every file twice and trip the multiple-files check.
        if (!jarDir.equals(Path.of("").toAbsolutePath())) {
            collectInstallSources(jarDir, h2Candidates, sqlIgnored);
        }
        // Both directories count together: one .mv.db in each is already two candidates and ends
        // with status 1.
        if (h2Candidates.size() > 1) {
            System.err.println("Multiple .mv.db files found. Use --path to pick one:");
            h2Candidates.forEach(p -> System.err.println("  " + p.toAbsolutePath()));
            System.exit(1);
        }
        if (h2Candidates.isEmpty()) {
            System.err.println("No .mv.db license database found.");
            System.err.println("Expected location: current directory (" + Path.of("").toAbsolutePath()
                    + ") or next to this JAR.");
            System.err.println();
            System.err.println("Either place the license .mv.db file next to this JAR and re-run, or specify it");
            System.err.println("explicitly: --path /path/to/license (with or without the .mv.db suffix)");
            System.exit(1);
        }
        return h2Candidates.get(0);
    }

    /** Returns the raw stored JWT for {@code grantId} in the install DB, or {@code null} if no such row exists. */
    private static String readLocalRawJwt(DbArgs db, String grantId) throws Exception {
        // The id is bound as a statement parameter, and only the first matching row is read.
        try (Connection c = DriverManager.getConnection(db.url(), db.user(), db.password());
             PreparedStatement ps = c.prepareStatement("SELECT raw_jwt FROM grants WHERE id = ?")) {
            ps.setString(1, grantId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // ─── shared HTTP helper ────────────────────────────────────────────────────

    private static HttpResponse<String> apiCall(String method, String url,
                                                String user, String password)
            throws IOException, InterruptedException {
        // Delegates with a null body, which means an empty body and no Content-Type header.
        return apiCall(method, url, user, password, null);
    }

    private static HttpResponse<String> apiCall(String method, String url,
                                                String user, String password,
                                                String jsonBody)
            throws IOException, InterruptedException {

        // A new client is built for each call, with a 10-second connect timeout. NORMAL redirects
        // are followed, except from HTTPS to HTTP. No overall request timeout is set, so a slow
        // response waits on the server.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        HttpRequest.BodyPublisher bodyPublisher = jsonBody != null
                ? HttpRequest.BodyPublishers.ofString(jsonBody)
                : HttpRequest.BodyPublishers.noBody();

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .method(method, bodyPublisher);

        // Content-Type is set only when a JSON body is sent; GET calls carry no body headers.
        if (jsonBody != null) {
            builder.header("Content-Type", "application/json");
        }

        // Basic credentials are sent only for a non-blank user, and a null password becomes empty.
        // For example, user admin with no password encodes 'admin:' as YWRtaW46.
        if (user != null && !user.isBlank()) {
            String encoded = Base64.getEncoder()
                    .encodeToString((user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8));
            builder.header("Authorization", "Basic " + encoded);
        }

        // The response body is decoded into a String; checking the status code is left to the
        // caller.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    // Variant of apiCall that returns the response body as raw bytes.
    private static HttpResponse<byte[]> apiCallBytes(String method, String url,
                                                     String user, String password,
                                                     String jsonBody)
            throws IOException, InterruptedException {

        // Same request setup as apiCall; only the body handler differs. It keeps the checkout
        // response as bytes so the caller chooses the decoding, which is UTF-8 in runCheckout.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        HttpRequest.BodyPublisher bodyPublisher = jsonBody != null
                ? HttpRequest.BodyPublishers.ofString(jsonBody)
                : HttpRequest.BodyPublishers.noBody();

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .method(method, bodyPublisher);

        if (jsonBody != null) {
            builder.header("Content-Type", "application/json");
        }

        if (user != null && !user.isBlank()) {
            String encoded = Base64.getEncoder()
                    .encodeToString((user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8));
            builder.header("Authorization", "Basic " + encoded);
        }

        // The bytes are returned whatever the status, so an error body can still be read for its
        // message.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    // ─── checkout (License Borrowing) ──────────────────────────────────────────

    /**
     * Checks out an offline license from a thin server ("License Borrowing"): posts the
     * requested cores, days, user and this machine's primary MAC to the thin server's
     * {@code /checkout} endpoint, executes the returned SQL script into a fresh H2
     * database file, and prints the grants it contains.
     *
     * <p>If not given as flags, {@code --thin-server}, {@code --cores} and
     * {@code --server-user}/{@code --server-password} are read from
     * {@code license.server.api}, {@code license.cores} and
     * {@code license.server.user}/{@code license.server.password} in the license
     * properties (the user/password pair is used only if both are set). Explicit flags
     * always win. {@code --days} must always be given explicitly.
     *
     * @see #runSync
     * @see #doInstallSql
     */
    private static void runCheckout(String[] args) throws Exception {
        String thinServerUrl = flag(args, "--thin-server", "-t");
        String coresStr = flag(args, "--cores", "-c");
        String daysStr = flag(args, "--days", "-d");
        String apiUser = flag(args, "--server-user");
        String apiPass = flag(args, "--server-password");
        String output = flag(args, "--output", "-o");
        // The default output path is relative to the working directory.
        if (output == null) {
            output = "./license-checkout.mv.db";
        }

        // The properties file is loaded only when at least one of the three values is missing.
        // Explicit flags are never overwritten, because each value is filled only while it is
        // still null.
        if (thinServerUrl == null || coresStr == null || (apiUser == null)) {
            Properties props = LicensePropertiesLoader.load(null);
            if (props != null) {
                if (thinServerUrl == null) {
                    thinServerUrl = props.getProperty("license.server.api");
                }
                if (coresStr == null) {
                    coresStr = props.getProperty("license.cores");
                }
                if (apiUser == null) {
                    String defaultUser = props.getProperty("license.server.user");
                    String defaultPass = props.getProperty("license.server.password");
                    // The stored user and password are taken only as a pair. If either is missing,
                    // apiUser stays null and no Authorization header is sent.
                    if (defaultUser != null && defaultPass != null) {
                        apiUser = defaultUser;
                        apiPass = defaultPass;
                    }
                }
            }
        }

        if (thinServerUrl == null) err("--thin-server is required (or set license.server.api in license.properties)");
        if (coresStr == null) err("--cores is required (or set license.cores in license.properties)");
        // --days has no properties fallback.
        if (daysStr == null) err("--days is required");

        int cores;
        int days;
        // Both values are parsed in one block, so a bad value in either gives the same message.
        // For example, --cores 4 --days 7d fails on days.
        try {
            cores = Integer.parseInt(coresStr);
            days = Integer.parseInt(daysStr);
        } catch (NumberFormatException e) {
            err("--cores and --days must be integers");
            // This return is needed for definite assignment of cores and days, because the
            // compiler cannot see that err exits.
            return;
        }

        HardwareInfo hardwareInfo = new HardwareInfo();
        // Only the primary MAC is sent; other interfaces on this machine are not part of the
        // request.
        MacAddress primaryMac = hardwareInfo.getPrimaryMac();

        String checkoutUrl = thinServerUrl.stripTrailing() + "/checkout";
        System.out.println("Requesting offline checkout from: " + checkoutUrl);
        System.out.println("  cores: " + cores + ", days: " + days + ", mac: " + primaryMac);
        // The user.name property may be absent, and then the JSON literal null is sent instead of
        // a string.
        String userId = System.getProperty("user.name");
        // cores and days are passed as raw numeric text. The two string values go through
        // Json.str, and userId falls back to the bare literal null.
        String body = Json.object(new String[]{
                "cores", String.valueOf(cores),
                "days", String.valueOf(days),
                "userId", userId != null ? Json.str(userId) : "null",
                "macAddress", Json.str(primaryMac.getAddress())
        });

        HttpResponse<byte[]> resp = apiCallBytes("POST", checkoutUrl, apiUser, apiPass, body);

        if (resp.statusCode() == 401) err("authentication failed — check --server-user/--server-password");
        // For any non-200 status the body is read as UTF-8, and an error field is added to the
        // message when present.
        if (resp.statusCode() != 200) {
            String errBody = new String(resp.body(), StandardCharsets.UTF_8);
            String errMsg = Json.getString(errBody, "error");
            err("thin server returned HTTP " + resp.statusCode() + (errMsg != null ? ": " + errMsg : ""));
            return;
        }

        String sqlScript = new String(resp.body(), StandardCharsets.UTF_8);
        Path outputPath = Path.of(output);
        // The regex removes only a trailing .mv.db. So /work/out.mv.db becomes /work/out, and a
        // name without the suffix is kept: -o /work/out also writes /work/out.mv.db.
        String h2Base = outputPath.toAbsolutePath().toString().replaceAll("\\.mv\\.db$", "");

        // Remove any previous checkout so every run starts from a clean database file.
        Files.deleteIfExists(Path.of(h2Base + ".mv.db"));
        Files.deleteIfExists(Path.of(h2Base + ".trace.db"));

        String h2Url = "jdbc:h2:file:" + h2Base + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
        // The response body is run as a SQL script into the fresh file. H2 creates that file on
        // the first connection, as user sa with an empty password.
        executeSqlScript(h2Url, "sa", "", sqlScript);

        System.out.println();
        System.out.println("Offline license written to: " + outputPath.toAbsolutePath());
        // The grants are read back from the file just written, not from the response.
        printCheckedOutGrants(h2Base);
        System.out.println("While offline, point LicenseClient at it:");
        // The printed URL is the same h2Url used to write the file, so it can be pasted as is.
        System.out.println("  LicenseClient.builder().licenseJdbc(\"" + h2Url + "\", \"sa\", \"\")...build();");
    }

    /**
     * Prints the JWT claims of every grant actually written to the checkout database
     * {@code h2Base + ".mv.db"} — read straight back from the database itself so this
     * reflects exactly what was written to disk, not just what the server returned.
     */
    private static void printCheckedOutGrants(String h2Base) {
        // A failure while opening the database or loading any row ends the listing with a single
        // note instead of an exception. The checkout file has already been written by then.
        String h2Url = "jdbc:h2:file:" + h2Base + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
        KeyStore keyStore = new KeyStore();
        try (Connection c = DriverManager.getConnection(h2Url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT raw_jwt FROM grants ORDER BY imported_at")) {
            System.out.println();
            System.out.println("Grants included in this checkout:");
            System.out.println();
            while (rs.next()) {
                // A new loader is built for each row, all sharing one KeyStore.
                Grant grant = new GrantLoader(keyStore).load(rs.getString("raw_jwt"), false);
                printGrantInfo(grant);
            }
        } catch (Exception e) {
            System.out.println("(could not read back grant details: " + e.getMessage() + ")");
        }
    }

    // ─── verify ────────────────────────────────────────────────────────────────

    private static void runVerify(String[] args) throws Exception {
        DbArgs db      = DbArgs.parse(args, 1);
        String typeFlag = flag(args, "--type");

        System.out.println("Verifying license from: " + db.url);
        System.out.println();

        KeyStore keyStore = new KeyStore();
        LicenseDataSource dataSource = LicenseDataSource.builder()
                .jdbcUrl(db.url).username(db.user).password(db.password).build();
        GrantRepository repository = new GrantRepository(dataSource, keyStore, SecurityConfig.getInstance());

        List<Grant> grants;
        if (typeFlag != null) {
            // The flag is upper-cased before parsing, so --type batch and --type BATCH select the
            // same type.
            GrantType type = GrantType.fromString(typeFlag.toUpperCase());
            grants = repository.findAllByType(type);
            // With --type, an empty result throws LicenseException, which run reports with exit
            // status 2.
            if (grants.isEmpty()) throw new LicenseException(
                    LicenseException.ErrorCode.MISSING_GRANT,
                    "No grant of type " + type + " found in database");
        } else {
            // Without --type, every GrantType is queried. A type whose lookup throws is dropped
            // silently, so the list holds only the types that could be read.
            grants = Stream.of(GrantType.values())
                    .flatMap(t -> {
                        try { return repository.findAllByType(t).stream(); }
                        catch (Exception e) { return Stream.empty(); }
                    })
                    .collect(Collectors.toList());
            // An empty combined list is also a LicenseException and exit status 2.
            if (grants.isEmpty()) throw new LicenseException(
                    LicenseException.ErrorCode.MISSING_GRANT,
                    "No grants found in database. Use --type to specify: BATCH, RUNTIME, HSORT, SDK");
        }

        HardwareInfo hw = new HardwareInfo();
        MacAddress primary = hw.getPrimaryMac();
        System.out.println("Found " + grants.size() + " grant(s)\n");

        for (Grant grant : grants) {
            printGrantInfo(grant);
            System.out.println();

            // The checks run from most to least severe: beyond grace, then in grace, then plain
            // expiry. A grant past its grace window never shows the milder labels.
            if (grant.isExpiredWithGrace()) {
                System.out.println("Status: EXPIRED (beyond grace period)");
            } else if (grant.isInGracePeriod()) {
                System.out.println("Status: EXPIRED (in grace period)");
            } else if (grant.isExpired()) {
                System.out.println("Status: EXPIRED");
            } else {
                // toDays truncates. With 36 hours left it shows 1 day, and with under 24 hours it
                // shows 0.
                long days = Duration.between(Instant.now(), grant.getExpiresAt()).toDays();
                System.out.println("Status: VALID (" + days + " days remaining)");
            }

            // For BOUND grants every local MAC is matched against the grant's allocations. This
            // shows which interfaces on this machine are licensed and for how many cores.
            if (grant.getMode() == GrantMode.BOUND) {
                System.out.println();
                System.out.println("=== This Machine ===");
                for (MacAddress mac : hw.getMacAddresses()) {
                    BoundAllocation alloc = grant.getAllocationForMac(mac.getAddress());
                    String tag    = mac.equals(primary) ? " [PRIMARY]" : "";
                    String status = alloc != null
                            ? "LICENSED (" + alloc.cores() + " cores)"
                            : "not licensed";
                    System.out.println("  " + mac + tag + " → " + status);
                }
            }
            System.out.println();
            System.out.println("─".repeat(60));
            System.out.println();
        }
    }

    // ─── audit-verify ──────────────────────────────────────────────────────────

    /**
     * Verifies the audit log hash chains in the database, or only the chain of
     * {@code --instance <id>} if given, and prints the result for each chain.
     *
     * <p>Exits with code 4 if at least one chain failed verification.
     */
    private static void runAuditVerify(String[] args) throws Exception {
        DbArgs db = DbArgs.parse(args, 1);
        String instanceFlag = flag(args, "--instance");

        System.out.println("Verifying audit chain(s) in: " + db.url);
        System.out.println();

        AuditVerifier verifier = new AuditVerifier(db.url, db.user, db.password);
        Map<String, VerificationResult> results;
        // A single --instance gives a one-entry LinkedHashMap, so the printing loop below handles
        // both cases the same way.
        if (instanceFlag != null) {
            results = new LinkedHashMap<>();
            results.put(instanceFlag, verifier.verify(instanceFlag));
        } else {
            results = verifier.verifyAll();
        }

        // An empty map means nothing was checked, and the command returns with exit status 0.
        if (results.isEmpty()) {
            System.out.println("No audit chains found (audit_log is empty).");
            return;
        }

        boolean anyBroken = false;
        for (Map.Entry<String, VerificationResult> entry : results.entrySet()) {
            VerificationResult result = entry.getValue();
            // Each line starts with a check mark or a cross depending on isIntact, followed by the
            // key and the result description. Sample anomalies are printed only for broken chains.
            System.out.println((result.isIntact() ? "✓ " : "✗ ") + entry.getKey() + " — " + result.describe());
            if (!result.isIntact()) {
                anyBroken = true;
                for (String anomaly : result.getSampleAnomalies()) {
                    System.out.println("    - " + anomaly);
                }
            }
        }

        System.out.println();
        System.out.println(results.size() + " chain(s) checked.");
        // Exit status 4 differs from run's 2 and 3, so scripts can tell a broken chain from a
        // failed command.
        if (anyBroken) {
            System.err.println();
            System.err.println("One or more audit chains failed verification.");
            System.exit(4);
        }
    }

    // ─── info ──────────────────────────────────────────────────────────────────

    private static void runInfo(String[] args) throws Exception {
        // Reads only hardware data; no database flags are parsed.
        HardwareInfo hw = new HardwareInfo();
        System.out.println("=== Hardware Information ===");
        System.out.println();
        System.out.println("Physical cores:     " + hw.getPhysicalCoreCount());
        System.out.println("Logical processors: " + hw.getLogicalProcessorCount());
        System.out.println();
        System.out.println("MAC addresses:");
        MacAddress primary = hw.getPrimaryMac();
        for (MacAddress mac : hw.getMacAddresses()) {
            // The primary MAC is found by equals, so a MAC listed twice is marked every time it
            // appears.
            String marker  = mac.equals(primary) ? " [PRIMARY]" : "";
            String virtual = mac.isVirtual() ? " (virtual)" : "";
            System.out.println("  " + mac + marker + virtual);
        }
    }

    // ─── core operations ───────────────────────────────────────────────────────

    /**
     * Reads all raw JWT strings from the source H2 file, creates the schema on the
     * target database, optionally clears existing grants, then imports
     * every grant via {@link GrantRepository#store}.
     */
    private static void doMigrate(Path h2File, DbArgs target, boolean replace) throws Exception {
        String dbBase = h2Base(h2File);
        String h2Url  = "jdbc:h2:file:" + dbBase + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";

        System.out.println("Source:  " + h2File.toAbsolutePath());
        System.out.println("Target:  " + target.url);
        System.out.println();

        // 1. Read raw JWTs from the source H2 file
        List<String> jwts = new ArrayList<>();
        // All JWTs are read, and the source connection closed, before the target is touched.
        // Ordering by imported_at keeps the grants in their original import order.
        try (Connection c = DriverManager.getConnection(h2Url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT raw_jwt FROM grants ORDER BY imported_at")) {
            while (rs.next()) jwts.add(rs.getString("raw_jwt"));
        }

        // An empty source returns before schema creation and before any deletion, so --replace has
        // no effect in that case.
        if (jwts.isEmpty()) {
            System.out.println("No grants found in source database.");
            return;
        }

        // 2. Ensure schema exists on the target
        System.out.println("Initialising schema on target...");
        // Schema creation comes before the optional delete, because DELETE FROM grants needs the
        // table to exist.
        SchemaManager.createSchema(target.url, target.user, target.password);
        System.out.println();

        // 3. Optionally delete existing grants
        if (replace) deleteAllGrants(target);

        // 4. Import each grant through the normal GrantRepository path
        KeyStore keyStore    = new KeyStore();
        // One KeyStore instance is shared by the loader and the repository.
        GrantLoader loader   = new GrantLoader(keyStore);
        LicenseDataSource ds = LicenseDataSource.builder()
                .jdbcUrl(target.url).username(target.user).password(target.password).build();
        GrantRepository repo = new GrantRepository(ds, keyStore, SecurityConfig.getInstance());

        int imported = 0;
        // Grants are stored one at a time. If load or store throws, the grants already stored stay
        // in the target and the exception reaches run, giving exit status 2 or 3.
        for (String jwt : jwts) {
            Grant grant = loader.load(jwt, false);
            printGrantInfo(grant);
            repo.store(grant);
            System.out.println("  ✓ Imported");
            System.out.println();
            imported++;
        }
        System.out.println("Done — " + imported + " grant(s) installed into " + target.url);
    }

    /**
     * Reads a SQL script and executes every statement directly against the target
     * database, without verifying the grants it contains.
     *
     * @param sqlFile  path to a .sql file
     * @param target   JDBC URL / credentials for the target database
     * @param replace  when true, delete all existing grants before importing
     */
    private static void doInstallSql(Path sqlFile, DbArgs target, boolean replace) throws Exception {
        // A missing script exits with status 1 before any deletion.
        if (!Files.exists(sqlFile)) {
            System.err.println("Error: SQL script not found: " + sqlFile.toAbsolutePath());
            System.exit(1);
            return;
        }
        System.out.println("Source:  " + sqlFile.toAbsolutePath());
        System.out.println("Target:  " + target.url);
        System.out.println();

        if (replace) deleteAllGrants(target);

        String script = Files.readString(sqlFile);
        // The script runs with the target credentials, and the grant rows it holds are inserted as
        // written, without going through GrantLoader.
        int executed = executeSqlScript(target.url, target.user, target.password, script);
        System.out.println("Done — " + executed + " statement(s) executed against " + target.url);
    }

    /**
     * Executes every statement in {@code script} against the target database.
     * Outside single-quoted literals (a base64url JWT may hold {@code --}), removes everything
     * from {@code --} to the end of the line and splits on semicolons. Returns the number of
     * statements actually executed.
     */
    private static int executeSqlScript(String jdbcUrl, String user, String password, String script)
            throws SQLException {
        // Splits the script one character at a time, with one flag tracking whether it is inside
        // single quotes. A doubled quote, as in 'it''s', flips the flag twice and so stays inside
        // the literal. Trace: "INSERT INTO t VALUES ('a--b'); -- note\nSELECT 1" yields "INSERT
        // INTO t VALUES ('a--b')" and " \nSELECT 1". The comment text is dropped, both pieces
        // strip to non-empty statements, and the method returns 2.
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char ch = script.charAt(i);
            // On '--' outside quotes, i jumps to just before the newline, so the loop's i++ lands
            // on it and the newline is kept. With no newline, the rest of the script is skipped.
            if (!quoted && script.startsWith("--", i)) {
                int eol = script.indexOf('\n', i);
                i = (eol < 0 ? script.length() : eol) - 1;
            } else if (!quoted && ch == ';') {
                // The semicolon itself is not kept, so each statement is sent without a
                // terminator.
                statements.add(current.toString());
                current.setLength(0);
            } else {
                if (ch == '\'') quoted = !quoted;
                current.append(ch);
            }
        }
        // Text after the last semicolon becomes a final piece, which is blank when the script ends
        // with ';'.
        statements.add(current.toString());
        int executed = 0;
        // All statements share one connection. The first failing statement throws SQLException and
        // the rest are not run; earlier ones stay applied under JDBC's default auto-commit.
        try (Connection c = DriverManager.getConnection(jdbcUrl, user, password)) {
            for (String stmt : statements) {
                stmt = stmt.strip();
                // Blank pieces, such as those between two consecutive semicolons, are skipped and
                // not counted.
                if (!stmt.isEmpty()) {
                    c.createStatement().execute(stmt);
                    executed++;
                }
            }
        }
        return executed;
    }

    /**
     * Loads, verifies, and stores a JWT grant string into the given database.
     * Used by {@code import}, {@code sync} and {@code renew}.
     */
    private static void importGrantFromString(String jwt, DbArgs db) throws Exception {
        KeyStore keyStore = new KeyStore();
        GrantLoader loader = new GrantLoader(keyStore);

        System.out.println("Verifying grant signature...");
        // loader.load runs before anything is stored. If it throws, nothing is written and run
        // reports the error.
        Grant grant = loader.load(jwt, false);
        System.out.println("Verified.");
        System.out.println();
        printGrantInfo(grant);
        System.out.println();

        System.out.println("Storing in: " + db.url);
        LicenseDataSource ds = LicenseDataSource.builder()
                .jdbcUrl(db.url).username(db.user).password(db.password).build();
        // Each call builds its own data source and repository from DbArgs; nothing is kept between
        // commands.
        GrantRepository repo = new GrantRepository(ds, keyStore, SecurityConfig.getInstance());
        repo.store(grant);
        System.out.println("Grant imported successfully.");

        System.out.println();
        // The MAC check happens after storing, so a grant for another machine is still stored and
        // only a warning is printed.
        HardwareInfo hw = new HardwareInfo();
        MacAddress mac  = hw.getPrimaryMac();
        System.out.println("This machine's primary MAC: " + mac);
        if (grant.getMode() == GrantMode.BOUND) {
            BoundAllocation alloc = grant.getAllocationForMac(mac.getAddress());
            if (alloc != null) {
                System.out.println("Licensed for " + alloc.cores() + " cores.");
            } else {
                System.out.println("WARNING: this machine's MAC is NOT in the grant.");
                // The licensed MACs are printed from the grant's bound-instance keys, so the user
                // can compare them with the primary MAC above.
                System.out.println("Licensed MACs: " + grant.getBoundInstances().keySet());
            }
        }
    }

    // ─── helpers ───────────────────────────────────────────────────────────────

    /** A discovered install source: either a SQL script or a H2 database file. */
    private record InstallSource(Path path, boolean isSql) {}

    /**
     * Scans the current working directory and the directory containing this JAR for a
     * single installable source. A {@code .mv.db} is preferred; otherwise a {@code .sql}
     * install script is used. Multiple matches of one kind, or none at all, cause an
     * error pointing the user at {@code --source}. Other files are ignored.
     *
     * @throws IOException if the directory cannot be read
     */
    private static InstallSource findInstallSourceInSearchPath() throws IOException {
        List<Path> h2Candidates = new ArrayList<>();
        List<Path> sqlCandidates = new ArrayList<>();
        collectInstallSources(Path.of("").toAbsolutePath(), h2Candidates, sqlCandidates);
        Path jarDir = jarDirectory();
        // Same guard as in findH2InSearchPath, so that the working directory is not counted twice.
        if (!jarDir.equals(Path.of("").toAbsolutePath())) {
            collectInstallSources(jarDir, h2Candidates, sqlCandidates);
        }
        // More than one .mv.db is an error even when there is exactly one .sql, because H2 files
        // are considered first.
        if (h2Candidates.size() > 1) {
            System.err.println("Multiple .mv.db files found. Use --source to pick one:");
            h2Candidates.forEach(p -> System.err.println("  " + p.toAbsolutePath()));
            System.exit(1);
        }
        // A single .mv.db wins over any number of .sql files, which are then not checked at all.
        if (!h2Candidates.isEmpty()) return new InstallSource(h2Candidates.get(0), false);
        if (sqlCandidates.size() > 1) {
            System.err.println("Multiple .sql install scripts found. Use --source to pick one:");
            sqlCandidates.forEach(p -> System.err.println("  " + p.toAbsolutePath()));
            System.exit(1);
        }
        if (!sqlCandidates.isEmpty()) return new InstallSource(sqlCandidates.get(0), true);
        System.err.println("No .mv.db license database or .sql install script found.");
        System.err.println("Expected location: current directory (" + Path.of("").toAbsolutePath() + ")");
        System.err.println();
        System.err.println("Either:");
        System.err.println("  1. Place the license .mv.db file (or a .sql install script) in the same directory as this JAR and re-run.");
        System.err.println("  2. Specify it explicitly: --source /path/to/license.mv.db (or .sql)");
        System.exit(1);
        // This line only satisfies the compiler, since System.exit above does not return normally.
        return null; // unreachable
    }

    /** Collects all .mv.db and .sql files in {@code dir} into their respective lists. */
    private static void collectInstallSources(Path dir, List<Path> h2Out, List<Path> sqlOut)
            throws IOException {
        // A missing path or a non-directory adds nothing instead of throwing. Only direct entries
        // are listed, not subdirectories.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> ls = Files.list(dir)) {
            ls.forEach(p -> {
                String name = p.getFileName().toString();
                // Matching is by file-name suffix only. license.mv.db goes to h2Out and
                // install.sql to sqlOut, while license.trace.db is ignored.
                if (name.endsWith(".mv.db")) {
                    h2Out.add(p);
                } else if (name.endsWith(".sql")) {
                    sqlOut.add(p);
                }
            });
        }
    }

    /**
     * Returns the path to the {@code .mv.db} file, appending the suffix if absent.
     * Exits with an error if the file does not exist.
     */
    private static Path resolveH2File(Path supplied) {
        // Adds the suffix only when it is absent: /opt/db/license becomes /opt/db/license.mv.db,
        // and /opt/db/license.mv.db is kept as given.
        Path file = supplied.toString().endsWith(".mv.db") ? supplied : Path.of(supplied + ".mv.db");
        // A missing file exits with status 1, so callers always get a path to an existing file.
        if (!Files.exists(file)) {
            System.err.println("Error: H2 database file not found: " + file.toAbsolutePath());
            System.exit(1);
        }
        return file;
    }

    /** Strips the {@code .mv.db} suffix to produce the H2 base URL path, made absolute as H2 requires. */
    private static String h2Base(Path mvDbFile) {
        // For example, license.mv.db in /opt becomes /opt/license. A path without the suffix comes
        // back unchanged but made absolute.
        String name = mvDbFile.toAbsolutePath().toString();
        return name.endsWith(".mv.db") ? name.substring(0, name.length() - ".mv.db".length()) : name;
    }

    /** Returns the directory containing this JAR, or the current directory as a fallback. */
    private static Path jarDirectory() {
        try {
            // When packaged, the code source location is the JAR file, so its parent is returned.
            // When run from a classes directory, the location is itself a directory and is
            // returned as is. Any failure, including a null code source, falls back to the working
            // directory.
            URI loc = ImportTool.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path p = Path.of(loc);
            return Files.isRegularFile(p) ? p.getParent() : p;
        } catch (Exception e) {
            return Path.of("").toAbsolutePath();
        }
    }

    /**
     * Prints the common claims, then per-MAC core allocations for BOUND grants, or quotas for any
     * other mode.
     */
    private static void printGrantInfo(Grant grant) {
        System.out.println("=== Grant ===");
        System.out.println("ID:      " + grant.getId());
        System.out.println("Tenant:  " + grant.getTenant());
        System.out.println("Product: " + grant.getProduct());
        System.out.println("Edition: " + grant.getEdition());
        System.out.println("Type:    " + grant.getType());
        System.out.println("Metering: " + grant.getMeteringType());
        System.out.println("Mode:    " + grant.getMode());
        System.out.println("Issued:  " + grant.getIssuedAt());
        // The EXPIRED marker uses isExpired only; grace-period status is reported separately by
        // verify.
        System.out.println("Expires: " + grant.getExpiresAt() + (grant.isExpired() ? "  ← EXPIRED" : ""));

        if (grant.getMode() == GrantMode.BOUND) {
            for (var e : grant.getBoundInstances().entrySet()) {
                System.out.println("  MAC " + e.getKey() + " → " + e.getValue().cores() + " cores");
            }
        } else {
            for (var e : grant.getQuotas().entrySet()) {
                System.out.println("  " + e.getKey() + " quota: " + e.getValue());
            }
        }
    }

    /**
     * Deletes every row of grants with no filter and prints the driver's update count. The table
     * must already exist.
     */
    private static void deleteAllGrants(DbArgs target) throws Exception {
        System.out.println("Deleting existing grants from target...");
        try (Connection conn = DriverManager.getConnection(target.url, target.user, target.password)) {
            int deleted = conn.createStatement().executeUpdate("DELETE FROM grants");
            System.out.println("  → " + deleted + " existing grant(s) deleted.");
        }
        System.out.println();
    }

    /** Returns the value immediately following the first matching flag, or null. */
    private static String flag(String[] args, String... names) {
        // The loop stops one short of the end, so args[i + 1] is always in range. A flag given as
        // the last argument counts as absent: ['--source'] gives null. The earliest position that
        // matches any of the names wins.
        for (int i = 0; i < args.length - 1; i++) {
            for (String name : names) {
                if (name.equals(args[i])) return args[i + 1];
            }
        }
        return null;
    }

    /** Returns true if any of the named flags appears anywhere in the argument list. */
    private static boolean hasFlag(String[] args, String... names) {
        // Matches exact strings at any position, including the value slot that follows another
        // flag.
        for (String arg : args) {
            for (String name : names) {
                if (name.equals(arg)) return true;
            }
        }
        return false;
    }

    /**
     * Never returns normally: it prints the message and exits with status 1, so callers treat
     * values past an err guard as checked.
     */
    private static void err(String message) {
        System.err.println("Error: " + message);
        System.exit(1);
    }

    /**
     * LicenseException is caught first so its error code is reported, with exit status 2. Any
     * other exception prints a stack trace and exits with status 3. Normal completion returns,
     * leaving the exit status at 0 unless the command exited itself.
     */
    private static void run(ThrowingRunnable r) {
        try {
            r.run();
        } catch (LicenseException e) {
            System.err.println("License error: " + e.getMessage() + " [" + e.getErrorCode() + "]");
            System.exit(2);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace(System.err);
            System.exit(3);
        }
    }

    /**
     * Lets the handlers declare checked exceptions, which java.lang.Runnable cannot.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        /**
         * Any exception thrown here is caught by run.
         */
        void run() throws Exception;
    }

    // ─── usage ─────────────────────────────────────────────────────────────────

    private static void printUsage() {
        // Prints help to stdout. It is reached when there are no arguments, and for help, --help
        // or -h.
        System.out.println("Fernwood License CLI");
        System.out.println();
        System.out.println("QUICKSTART");
        System.out.println("  Place this JAR and the license .mv.db file in the same folder, then:");
        System.out.println();
        System.out.println("    java -jar license-cli.jar --url jdbc:postgresql://db-host/licenses \\");
        System.out.println("                              --user app --password secret");
        System.out.println();
        System.out.println("  The CLI will create the schema and import the license automatically.");
        System.out.println();
        System.out.println("COMMANDS");
        System.out.println("  (no command)  Auto-install from .mv.db or .sql script in current directory");
        System.out.println("  install       Same as above, with optional --source override (.mv.db or .sql)");
        System.out.println("  init          Create the license schema (tables) in a database");
        System.out.println("  import        Import a grant from a JWT file");
        System.out.println("  migrate       Copy grants from an H2 file into any target database");
        System.out.println("  sync          Fetch and import a grant from the license server");
        System.out.println("  renew         Request an on-demand renewal from the license server and import it");
        System.out.println("  update        Check in every online grant in a local H2 database with the admin");
        System.out.println("                server, storing any admin-side change (expiry/cores) that came back");
        System.out.println("  checkout      \"License Borrowing\" — check out an offline H2 license from a thin server");
        System.out.println("  verify        Verify the installed license in a database");
        System.out.println("  audit-verify  Verify audit log hash chain(s) haven't been tampered with");
        System.out.println("  info          Show this machine's hardware info (MACs, cores)");
        System.out.println();
        System.out.println("DATABASE FLAGS  (required for most commands)");
        // The short forms -U, -u and -p are the ones DbArgs.parse accepts.
        System.out.println("  --url,      -U <jdbc-url>   Target database JDBC URL");
        System.out.println("  --user,     -u <username>   Database username");
        System.out.println("  --password, -p <password>   Database password");
        System.out.println();
        System.out.println("  Supported databases: PostgreSQL, H2, Oracle, DB2, MSSQL, MySQL");
        System.out.println();
        System.out.println("OTHER FLAGS");
        System.out.println("  --source <path>       H2 .mv.db file (install / migrate), or a standalone .sql");
        System.out.println("                        install script from the admin server's \"Download install SQL\" (install only)");
        System.out.println("  --replace             Delete ALL existing grants before importing (default: false)");
        System.out.println("  --grant,  -g <path>   JWT file path (import)");
        System.out.println("  --server, -s <url>    License server base URL (sync, renew, update)");
        System.out.println("  --grant-id   <id>     Grant ID to fetch/renew (sync, renew)");
        System.out.println("  --path       <path>   H2 database to update (update — auto-detected if there's");
        System.out.println("                        exactly one .mv.db next to this JAR or in the current directory)");
        System.out.println("  --server-user <user>  License server API username (sync, renew, update, checkout —");
        System.out.println("                        auto-detected from license.server.user/password if not given, checkout only)");
        System.out.println("  --server-password <p> License server API password (sync, renew, update, checkout)");
        System.out.println("  --thin-server, -t <url> Thin server base URL (checkout — auto-detected from");
        System.out.println("                          license.server.api in license.properties if not given)");
        System.out.println("  --cores,       -c <n>   Cores to borrow per grant (checkout — auto-detected from");
        System.out.println("                          license.cores in license.properties if not given)");
        System.out.println("  --days,        -d <n>   Days the checkout lasts (checkout — always required explicitly)");
        System.out.println("  --output,      -o <path> Where to write the offline .mv.db (checkout, default ./license-checkout.mv.db)");
        System.out.println("  --type       <type>   Grant type: BATCH|RUNTIME|HSORT|SDK (verify)");
        System.out.println("  --instance   <id>     Only check this instance's chain (audit-verify)");
        System.out.println();
        System.out.println("EXAMPLES");
        System.out.println("  # Auto-install (JAR + .mv.db in same folder)");
        System.out.println("  java -jar license-cli.jar --url jdbc:postgresql://host/db --user app --password s3cr3t");
        System.out.println();
        System.out.println("  # Update existing installation (delete old grants, install new ones)");
        System.out.println("  java -jar license-cli.jar --url jdbc:postgresql://host/db --user app --password s3cr3t --replace");
        System.out.println();
        System.out.println("  # Install from explicit file");
        System.out.println("  java -jar license-cli.jar install --source /opt/license.mv.db \\");
        System.out.println("       --url jdbc:postgresql://host/db --user app --password s3cr3t");
        System.out.println();
        System.out.println("  # Only create schema");
        System.out.println("  java -jar license-cli.jar init --url jdbc:postgresql://host/db --user app --password s3cr3t");
        System.out.println();
        System.out.println("  # Update every online grant in an H2 database (JAR + .mv.db in same folder)");
        System.out.println("  java -jar license-cli.jar update --server http://admin-host:9090");
        System.out.println();
        System.out.println("  # Verify installed license");
        System.out.println("  java -jar license-cli.jar verify --url jdbc:postgresql://host/db --user app --password s3cr3t");
        System.out.println();
        System.out.println("  # Verify every audit chain's hash chain hasn't been tampered with");
        System.out.println("  java -jar license-cli.jar audit-verify --url jdbc:postgresql://host/db --user app --password s3cr3t");
    }

    // ─── DB args record ────────────────────────────────────────────────────────

    private record DbArgs(String url, String user, String password) {

        /**
         * Scans from index from and keeps the last value seen for each key, since later matches
         * overwrite earlier ones. ++i skips the value so it is not read as a flag. user and
         * password default to empty strings, and a missing or blank --url exits with status 1, so
         * '--user sa' alone fails.
         */
        static DbArgs parse(String[] args, int from) {
            String url = null, user = "", pass = "";
            for (int i = from; i < args.length; i++) {
                switch (args[i]) {
                    // A trailing flag with no value leaves the default in place.
                    case "--url",      "-U" -> { if (++i < args.length) url  = args[i]; }
                    case "--user",     "-u" -> { if (++i < args.length) user = args[i]; }
                    case "--password", "-p" -> { if (++i < args.length) pass = args[i]; }
                }
            }
            if (url == null || url.isBlank()) {
                System.err.println("Error: --url is required");
                System.err.println("  e.g. --url jdbc:postgresql://db-host/licenses");
                System.exit(1);
            }
            return new DbArgs(url, user, pass);
        }
    }
}
