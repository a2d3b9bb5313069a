package com.zenreza.license;

import com.zenreza.license.audit.AuditConfig;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.AuditLevel;
import com.zenreza.license.audit.HsortAuditEvent;
import com.zenreza.license.audit.RuntimeAuditEvent;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.checkin.CheckInClient;
import com.zenreza.license.checkin.CheckInResult;
import com.zenreza.license.checkin.CheckInService;
import com.zenreza.license.checkin.RenewalService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.db.SqlDialect;
import com.zenreza.license.developer.DeveloperBootstrap;
import com.zenreza.license.enforcement.AllocationRepository;
import com.zenreza.license.enforcement.BoundEnforcer;
import com.zenreza.license.enforcement.LicenseEnforcer;
import com.zenreza.license.enforcement.PoolConfig;
import com.zenreza.license.enforcement.PoolEnforcer;
import com.zenreza.license.enforcement.ThinPoolEnforcer;
import com.zenreza.license.hardware.CoreAffinityEnforcer;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.security.SecurityGuard;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Primary public API for Heirloom license enforcement.
 * Builder pattern construction, hardware discovery, and enforcement dispatch.
 */
public class LicenseClient implements AutoCloseable {

    private final LicenseDataSource licenseDataSource;
    private final GrantRepository grantRepository;
    private final GrantType grantType;
    private final Integer requestedCores;
    private final HardwareInfo hardwareInfo;
    private final KeyStore keyStore;
    private final SecurityConfig securityConfig;
    private final CheckInService checkInService;
    private final PoolConfig poolConfig;
    private final SignedAuditService auditService;
    private final String user;
    private final String macOverride;
    private final boolean demoMode;
    private final boolean renewalEnabled;
    private final WorkloadResource runtimeResource;

    /**
     * The {@link MeteringType} this client meters and queries grants against,
     * derived from {@link #runtimeResource}: {@link MeteringType#TRANSACTIONS} for
     * {@link WorkloadResource#TRANSACTION}, {@link MeteringType#CORE} otherwise.
     */
    private final MeteringType meteringType;

    /**
     * The optional edition scope set via {@link Builder#edition}, or {@code null}
     * for edition-agnostic clients.
     */
    private final Edition edition;

    /**
     * Whether programStarted / programCompleted use the allocation model
     * (check-out / check-in) rather than the audit-log model.
     * <p>
     * Derived from {@link #runtimeResource} at construction time when the caller
     * does not override via the {@link Builder#allocation(boolean)} builder setter.
     */
    private final boolean useAllocation;

    /**
     * When non-null, thin pool mode is active: allocation is delegated to the
     * remote service at this URL. Set from {@link Builder#thinPoolServerUrl}.
     */
    private final String thinPoolServerUrl;

    /**
     * Optional Basic-Auth credentials for the service at {@link #thinPoolServerUrl}.
     */
    private final String serverUsername;
    private final String serverPassword;

    /**
     * Lazily initialized enforcer.
     */
    private volatile LicenseEnforcer enforcer;

    /**
     * Last license result from {@link #check()} or {@link #checkPermission()}.
     */
    private volatile LicenseResult lastResult;

    /**
     * Cached grant ID, lazily resolved on first audit call.
     */
    private volatile String cachedGrantId;

    /**
     * Cached grant for per-program allocation.
     */
    private volatile Grant cachedGrant;

    /**
     * Cached instance ID for per-program enforcers.
     */
    private volatile String cachedInstanceId;

    /**
     * Whether {@link #close()} has been called.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Per-program enforcer tracking for stack-based allocation.
     * Key: programName, Value: deque of LicenseEnforcer instances (LIFO).
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedDeque<LicenseEnforcer>> programAllocations
            = new ConcurrentHashMap<>();

    /**
     * The renewal service. Started lazily by the first {@link #check()} or
     * {@link #checkPermission()} call when {@link Builder#enableRenewal} was specified.
     * Declared volatile for safe double-checked locking reads.
     */
    private volatile RenewalService renewalService;

    private LicenseClient(LicenseDataSource licenseDataSource,
                          GrantRepository grantRepository,
                          GrantType grantType,
                          Integer requestedCores,
                          HardwareInfo hardwareInfo,
                          KeyStore keyStore,
                          SecurityConfig securityConfig,
                          CheckInService checkInService,
                          PoolConfig poolConfig,
                          SignedAuditService auditService,
                          String user,
                          String macOverride,
                          boolean demoMode,
                          WorkloadResource runtimeResource,
                          Boolean allocation,
                          boolean renewalEnabled,
                          Edition edition,
                          String thinPoolServerUrl,
                          String serverUsername,
                          String serverPassword) throws LicenseException {
        this.licenseDataSource = licenseDataSource;
        this.grantRepository = grantRepository;
        this.grantType = grantType;
        this.requestedCores = requestedCores;
        this.hardwareInfo = hardwareInfo;
        this.keyStore = keyStore;
        this.securityConfig = securityConfig;
        this.checkInService = checkInService;
        this.poolConfig = poolConfig;
        this.auditService = auditService;
        this.user = user;
        this.macOverride = macOverride;
        this.demoMode = demoMode;
        this.renewalEnabled = renewalEnabled;
        this.edition = edition;
        this.thinPoolServerUrl = thinPoolServerUrl;
        this.serverUsername = serverUsername;
        this.serverPassword = serverPassword;
        // A null resource becomes CORE. forTesting and bootstrap pass null, so they meter CORE and
        // default to CORE's allocation model.
        WorkloadResource res = runtimeResource != null ? runtimeResource : WorkloadResource.CORE;
        this.runtimeResource = res;
        // Derived, not independently set: TRANSACTION meters against the
        // TRANSACTIONS pool, everything else against CORE.
        this.meteringType = res == WorkloadResource.TRANSACTION
                ? MeteringType.TRANSACTIONS : MeteringType.CORE;
        // Default mode derived from resource; explicit Boolean from builder overrides.
        this.useAllocation = (allocation != null) ? allocation : res.usesAllocation();

        // The integrity check runs after every field is assigned and before the shutdown hook is
        // registered. If it throws, no hook is left pointing at a half-built client.
        SecurityGuard.verifyClassIntegrity(LicenseClient.class, securityConfig);

        // Register JVM shutdown hook so close() also runs on JVM exit.
        Runtime.getRuntime().addShutdownHook(
                new Thread(
                        () -> {
                            // close() also guards itself with compare-and-set. This early test
                            // only avoids a redundant call on JVM exit after an explicit close.
                            if (!closed.get()) {
                                close();
                            }
                        },
                        "license-shutdown"));
    }

    /**
     * Creates a new builder for LicenseClient construction.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder for LicenseClient construction.
     * All methods return the builder instance for chaining.
     */
    public static final class Builder {

        private GrantType grantType;

        /**
         * The grant type exactly as supplied to {@link #grantType}, before
         * {@code ETP} is rewritten to {@code RUNTIME}. Used by the
         * {@code .properties} resolver to pick the {@code license.<grantType>.<key>}
         * section; {@code null} means only the bare {@code license.<key>} keys are read.
         */
        private GrantType grantTypeAsGiven;
        private Integer cores;
        private Path verifyingKeyDir;
        private String licenseJdbcUrl;
        private String licenseUsername = "";
        private String licensePassword = "";
        private DataSource licenseDataSource;
        private String licenseJndiName;
        private SqlDialect licenseDialect;
        private String poolServerUrl;
        private String poolJdbcUrl;
        private String poolUsername = "";
        private String poolPassword = "";
        private DataSource poolDataSource;
        private Integer poolLeaseTtlSeconds;
        private Integer poolHeartbeatIntervalSeconds;
        private String auditJdbcUrl;
        private String auditUsername = "";
        private String auditPassword = "";
        private DataSource auditDataSource;
        private String instanceLabel;
        private String user;
        private String checkInUrl;
        // Appended after the primary check-in URL(s).
        private final List<String> additionalCheckInUrls = new ArrayList<>();

        // Optional Basic-Auth credentials; see Builder.serverCredentials.
        private String serverUsername;
        private String serverPassword;
        private String trialMacOverride;
        private boolean demoMode;
        private boolean renewalEnabled;
        private AuditLevel auditLevel = AuditLevel.ALL;
        private WorkloadResource runtimeResource = WorkloadResource.CORE;

        /** Tracks whether {@link #runtimeResource(WorkloadResource)} was explicitly called,
         * so {@link #fromProperties()} knows not to override it. */
        private boolean runtimeResourceExplicitlySet;

        /**
         * Allocation tri-state: {@code null} = derive from {@link #runtimeResource}
         * at construction. Set via {@link #allocation(boolean)}.
         */
        private Boolean allocation;

        /**
         * Optional edition scope set via {@link #edition(Edition)}.
         * {@code null} = edition-agnostic.
         */
        private Edition edition;

        /**
         * Thin pool mode switch. When non-null, allocation is delegated to the
         * remote service at this base URL. Mutually exclusive with the local
         * grant-resolution fields, enforced by {@link #buildThin()}.
         */
        private String thinPoolServerUrl;

        /**
         * True when both the H2 license database and the thin pool URL were
         * resolved from the properties file; {@link #build()} then uses the thin
         * client only when the server is reachable and otherwise falls back to
         * the local grant database.
         */
        private boolean thinWithH2Fallback;

        private Builder() {
        }

        /**
         * Sets the grant type for licence enforcement.
         *
         * <p>{@code GrantType.ETP} is rewritten to {@code GrantType.RUNTIME}.</p>
         *
         * @param type the grant type
         * @return this builder
         */
        public Builder grantType(GrantType type) {
            this.grantTypeAsGiven = type;
            // grantTypeAsGiven keeps the original type so property lookup can still use the ETP
            // section.
            this.grantType = (type == GrantType.ETP) ? GrantType.RUNTIME : type;
            return this;
        }

        /**
         * Declares the number of cores required by this workload.
         *
         * <p>Cannot be combined with
         * {@link #runtimeResource(WorkloadResource) runtimeResource(}{@link WorkloadResource#TRANSACTION}{@code )};
         * {@link #build()} fails fast on that combination.</p>
         *
         * @param cores number of cores required
         * @return this builder
         */
        public Builder cores(int cores) {
            this.cores = cores;
            return this;
        }

        /**
         * Sets the directory containing public key files used to verify JWT grants.
         *
         * @param dir the key directory
         * @return this builder
         */
        public Builder verifyingKeyDir(Path dir) {
            this.verifyingKeyDir = dir;
            return this;
        }

        /**
         * Configures the license database using a JNDI datasource name.
         *
         * @param jndiName the JNDI name to lookup
         * @return this builder
         */
        public Builder licenseJdbc(String jndiName) {
            this.licenseJndiName = jndiName;
            return this;
        }

        /**
         * Configures the license database using a JDBC URL, username, and password.
         *
         * @param url      the JDBC URL
         * @param username the database username
         * @param password the database password
         * @return this builder
         */
        public Builder licenseJdbc(String url, String username, String password) {
            this.licenseJdbcUrl = url;
            this.licenseUsername = username;
            this.licensePassword = password;
            return this;
        }

        /**
         * Configures the license database using a pre-built {@link DataSource}.
         *
         * <p>Does not set a dialect; unless {@link #licenseDialect(SqlDialect)} is
         * also called, {@link SqlDialect#POSTGRESQL} is assumed.</p>
         *
         * @param dataSource the pre-configured license database datasource
         * @return this builder
         */
        public Builder licenseJdbc(DataSource dataSource) {
            this.licenseDataSource = dataSource;
            return this;
        }

        /**
         * Configures the license database from a pre-built {@link DataSource}.
         *
         * <p>When no dialect is specified via {@link #licenseDialect(SqlDialect)},
         * {@link SqlDialect#POSTGRESQL} is assumed.</p>
         *
         * @param dataSource the pre-configured license database datasource
         * @return this builder
         */
        public Builder licenseDataSource(DataSource dataSource) {
            this.licenseDataSource = dataSource;
            return this;
        }

        /**
         * Sets the SQL dialect of the license database when using a
         * {@link DataSource} or JNDI name. Defaults to {@link SqlDialect#POSTGRESQL}.
         *
         * @param dialect the SQL dialect
         * @return this builder
         */
        public Builder licenseDialect(SqlDialect dialect) {
            this.licenseDialect = dialect;
            return this;
        }

        /**
         * Sets the URL of the pool server.
         *
         * @param url the pool server base URL
         * @return this builder
         */
        public Builder poolServerUrl(String url) {
            this.poolServerUrl = url;
            return this;
        }

        /**
         * Enables thin pool mode: allocation is delegated to the remote service
         * at this base URL and no grant is resolved locally. Check-ins and renewal
         * do not run. Mutually exclusive with the local grant-resolution fields;
         * {@link #build()} fails fast if any of them are also set.
         *
         * <p>When the value comes from the properties file together with an H2
         * license database, the build checks the server's reachability and falls
         * back to the local grant database when it is not up.</p>
         *
         * @param url the service base URL
         * @return this builder
         */
        public Builder thinPoolServerUrl(String url) {
            this.thinPoolServerUrl = url;
            return this;
        }

        /**
         * Configures a pool connection via JDBC URL.
         *
         * @param url the JDBC URL of the pool database
         * @return this builder
         */
        public Builder poolJdbc(String url) {
            this.poolJdbcUrl = url;
            return this;
        }

        /**
         * Configures a pool connection via JDBC URL and credentials.
         *
         * @param jdbcUrl  the JDBC URL of the pool database
         * @param username the database username
         * @param password the database password
         * @return this builder
         */
        public Builder poolJdbc(String jdbcUrl, String username, String password) {
            this.poolJdbcUrl = jdbcUrl;
            this.poolUsername = username;
            this.poolPassword = password;
            return this;
        }

        /**
         * Configures a pool connection via a pre-built {@link DataSource}.
         *
         * @param dataSource the pre-configured pool database datasource
         * @return this builder
         */
        public Builder poolDataSource(DataSource dataSource) {
            this.poolDataSource = dataSource;
            return this;
        }

        /**
         * Overrides the pool seat lease TTL in seconds.
         *
         * @param seconds lease TTL
         * @return this builder
         */
        public Builder poolLeaseTtlSeconds(int seconds) {
            this.poolLeaseTtlSeconds = seconds;
            return this;
        }

        /**
         * Overrides how often the pool sends a seat heartbeat in seconds.
         *
         * @param seconds heartbeat interval
         * @return this builder
         */
        public Builder poolHeartbeatIntervalSeconds(int seconds) {
            this.poolHeartbeatIntervalSeconds = seconds;
            return this;
        }

        /**
         * Configures a dedicated JDBC audit backend.
         *
         * @param jdbcUrl the database URL
         * @return this builder
         */
        public Builder auditJdbc(String jdbcUrl) {
            this.auditJdbcUrl = jdbcUrl;
            return this;
        }

        /**
         * Configures a dedicated JDBC audit backend.
         *
         * @param jdbcUrl  the database URL
         * @param username the database username
         * @param password the database password
         * @return this builder
         */
        public Builder auditJdbc(String jdbcUrl, String username, String password) {
            this.auditJdbcUrl = jdbcUrl;
            this.auditUsername = username;
            this.auditPassword = password;
            return this;
        }

        /**
         * Configures a dedicated audit backend using a pre-built {@link DataSource}.
         *
         * @param dataSource the pre-configured DataSource to use for audit
         * @return this builder
         */
        public Builder auditDataSource(DataSource dataSource) {
            this.auditDataSource = dataSource;
            return this;
        }

        /**
         * Sets an explicit instance label for audit events.
         * When not set, the label is auto-generated from the local hostname or a UUID.
         *
         * @param label the instance label (e.g. {@code "batch-server-1"})
         * @return this builder
         */
        public Builder instanceLabel(String label) {
            this.instanceLabel = label;
            return this;
        }

        /**
         * Sets the bound user for this library instance, passed to the audit
         * service and the enforcers.
         *
         * @param user the bound user identifier
         * @return this builder
         */
        public Builder user(String user) {
            this.user = user;
            return this;
        }

        /**
         * Sets an explicit check-in URL, used instead of the URLs from
         * {@link SecurityConfig#getEffectiveCheckinUrls()}.
         *
         * @param url the check-in server URL
         * @return this builder
         */
        public Builder checkInUrl(String url) {
            this.checkInUrl = url;
            return this;
        }

        /**
         * Appends a fallback check-in URL after the primary check-in URL(s).
         * Multiple fallbacks keep the order in which they are added.
         *
         * @param url the fallback URL — null/blank entries are ignored
         * @return this builder
         */
        public Builder addCheckInFallbackUrl(String url) {
            if (url != null && !url.isBlank()) {
                this.additionalCheckInUrls.add(url);
            }
            return this;
        }

        /**
         * Sets the optional HTTP Basic-Auth credentials used for the check-in
         * client, the pool server and the thin pool server.
         *
         * @param username the Basic-Auth username
         * @param password the Basic-Auth password
         * @return this builder
         */
        public Builder serverCredentials(String username, String password) {
            this.serverUsername = username;
            this.serverPassword = password;
            return this;
        }

        /**
         * Enables demo mode for POOL + RUNTIME enforcement.
         *
         * <p>A dummy MAC address is generated and used in memory in place of the
         * real hardware MAC addresses.</p>
         *
         * <p>Only permitted with trial edition, {@link GrantMode#POOL} grants of type
         * {@link GrantType#RUNTIME}. Any other combination throws
         * {@link LicenseRejectedException} when the grant is resolved.</p>
         *
         * @return this builder
         */
        public Builder demoMode() {
            // A later trialMacOverride(...) replaces the generated MAC but leaves demoMode on, so
            // the demo-mode restrictions still apply.
            this.trialMacOverride = HardwareInfo.generateDummyMac();
            this.demoMode = true;
            return this;
        }

        /**
         * Enables background renewal for online grants.
         *
         * <p>If left disabled, customers must invoke {@link LicenseClient#forceCheckIn()}
         * to initiate renewal manually.
         *
         * <p>The poll interval comes from
         * {@link SecurityConfig#getRenewalPollIntervalSeconds()}.
         *
         * <p>Call {@link LicenseClient#close()} to stop the renewal service.
         *
         * @return this builder
         */
        public Builder enableRenewal() {
            this.renewalEnabled = true;
            return this;
        }

        /**
         * Sets the audit level controlling what classes of events are written.
         * Defaults to {@link AuditLevel#ALL}.
         *
         * <p>Has no effect if no audit backend is configured.
         *
         * @param level the audit level
         * @return this builder
         */
        public Builder auditLevel(AuditLevel level) {
            this.auditLevel = level;
            return this;
        }

        /**
         * Declares which resource the workload draws on. The metered
         * {@link MeteringType} and the default allocation-vs-audit-log model are
         * derived from this value. {@link WorkloadResource#TRANSACTION} cannot be
         * combined with {@link #cores(int)} — see {@link #build()}.
         *
         * <p>This explicit setter always wins over the {@code license.metering}
         * properties key.</p>
         *
         * @param resource the workload resource
         * @return this builder
         */
        public Builder runtimeResource(WorkloadResource resource) {
            this.runtimeResource = resource;
            this.runtimeResourceExplicitlySet = true;
            return this;
        }

        /**
         * Scopes this client to a single grant {@link Edition}; grant lookups
         * are then filtered by this edition.
         *
         * @param edition the edition to scope grant resolution to
         * @return this builder
         */
        public Builder edition(Edition edition) {
            this.edition = edition;
            return this;
        }

        /**
         * Loads settings from the automatically located {@code .properties} file,
         * filling in only fields not already set on this builder.
         *
         * @return this builder
         * @throws LicenseException if a property value is invalid
         */
        public Builder fromProperties() throws LicenseException {
            return fromProperties(null);
        }

        /**
         * Loads settings from the named {@code .properties} file, filling in only
         * fields not already set on this builder.
         *
         * @param path the properties file to load, or {@code null} for automatic lookup
         * @return this builder
         * @throws LicenseException if a property value is invalid
         */
        public Builder fromProperties(String path) throws LicenseException {
            Properties props = LicensePropertiesLoader.load(path);
            // This is captured before the H2 lookup, so an explicitly configured license database
            // is never replaced by a discovered H2 file.
            boolean explicitLicenseDbAlreadySet =
                    this.licenseJdbcUrl != null || this.licenseDataSource != null
                            || this.licenseJndiName != null;
            // Captured before the properties below may populate it.
            boolean explicitThinUrlAlreadySet = this.thinPoolServerUrl != null;
            boolean h2ResolvedHere = false;
            // An explicit thin URL always builds a thin client, so no H2 file is looked for then.
            if (!explicitLicenseDbAlreadySet && !explicitThinUrlAlreadySet) {
                // Default H2 database first, then an explicit h2.db property.
                String h2Base = LicensePropertiesLoader.findDefaultH2Database();
                if (h2Base == null) {
                    String explicitDb = propValue(props, "h2.db");
                    if (explicitDb != null && !explicitDb.isBlank()) {
                        // The H2 file URL names the database without its ".mv.db" extension, which
                        // is stripped case-insensitively. For example, "/data/lic.MV.DB" becomes
                        // "jdbc:h2:file:/data/lic;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE".
                        h2Base = explicitDb.replaceAll("(?i)\\.mv\\.db$", "");
                    }
                }
                if (h2Base != null) {
                    // H2 runs in PostgreSQL compatibility mode with lower-cased identifiers. The
                    // JDBC-URL path in resolveLicenseDataSource passes no dialect.
                    this.licenseJdbcUrl = "jdbc:h2:file:" + h2Base
                            + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
                    this.licenseUsername = "sa";
                    this.licensePassword = "";
                    h2ResolvedHere = true;
                }
            }

            // The H2 default above is still applied when no properties file exists. Only the
            // property-driven settings below are skipped.
            if (props == null) return this;

            if (edition == null) {
                String v = propValue(props, "type");
                if (v != null && !v.isBlank()) {
                    try {
                        edition = Edition.valueOf(v.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        throw new LicenseException(
                                LicenseException.ErrorCode.CONFIGURATION_ERROR,
                                "license.type must be one of production/developer/trial, "
                                        + "got: " + v);
                    }
                }
            }

            // Explicit runtimeResource(...) wins; an unrecognised token fails fast.
            if (!runtimeResourceExplicitlySet) {
                String v = propValue(props, "metering");
                if (v != null && !v.isBlank()) {
                    WorkloadResource resource;
                    switch (v.toUpperCase(Locale.ROOT)) {
                        case "CORES":
                            resource = WorkloadResource.CORE;
                            break;
                        case "TRANSACTIONS":
                            resource = WorkloadResource.TRANSACTION;
                            break;
                        default:
                            throw new LicenseException(
                                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                                    "license.metering must be cores or transactions, "
                                            + "got: " + v);
                    }
                    this.runtimeResource = resource;
                }
            }

            // This depends on metering having been resolved just above. A "transactions" metering
            // property suppresses license.cores, so properties alone cannot trigger the
            // cores-versus-TRANSACTION error in build().
            if (this.cores == null && runtimeResource != WorkloadResource.TRANSACTION) {
                String v = propValue(props, "cores");
                if (v != null && !v.isBlank()) {
                    try {
                        this.cores = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        throw new LicenseException(
                                LicenseException.ErrorCode.CONFIGURATION_ERROR,
                                "license.cores must be an integer, got: " + v);
                    }
                }
            }

            boolean thinUrlResolvedHere = false;
            if (!explicitThinUrlAlreadySet) {
                String v = propValue(props, "server.api");
                if (v != null && !v.isBlank()) {
                    this.thinPoolServerUrl = v;
                    thinUrlResolvedHere = true;
                }
            }

            // Both resolved from properties: build() decides by reachability.
            if (h2ResolvedHere && thinUrlResolvedHere) {
                this.thinWithH2Fallback = true;
            }

            // Bind the server.* credential pair without overriding explicit
            // serverCredentials(...).
            if (this.serverUsername == null) {
                String u = propValue(props, "server.user");
                String p = propValue(props, "server.password");
                if (u != null && !u.isBlank() && p != null) {
                    this.serverUsername = u;
                    this.serverPassword = p;
                }
            }

            return this;
        }

        /**
         * Reads a {@code .properties} value: the {@code license.<grantType>.<key>}
         * entry is consulted first when a grant type was given, falling back to
         * {@code license.<key>} when the type-specific one is absent or blank.
         */
        private String propValue(Properties props, String key) {
            if (props == null) return null;
            // The section is chosen by the type as given, so ETP reads "license.etp.cores" before
            // "license.cores", not the runtime section. A typed section is read only if
            // grantType(...) was called before fromProperties. A blank bare value is returned as
            // is, and callers test isBlank.
            if (grantTypeAsGiven != null) {
                String typed = props.getProperty(
                        "license." + grantTypeAsGiven.name().toLowerCase(Locale.ROOT)
                                + "." + key);
                if (typed != null && !typed.isBlank()) return typed;
            }
            return props.getProperty("license." + key);
        }

        /**
         * Sets whether programStarted / programCompleted use the allocation model
         * (check-out / check-in) or the audit-log model.
         *
         * <p>When not called, the mode is derived from the runtime resource.</p>
         *
         * @param useAllocation {@code true} for allocation, {@code false} for audit-log
         * @return this builder
         */
        public Builder allocation(boolean useAllocation) {
            this.allocation = useAllocation;
            return this;
        }

        /**
         * Sets a trial MAC address override.
         *
         * <p>Only permitted when the active grant is trial edition; otherwise
         * {@link LicenseRejectedException} is thrown when the grant is resolved.
         *
         * @param macAddress the MAC address to use (e.g. {@code "00:11:22:33:44:55"})
         * @return this builder
         */
        public Builder trialMacOverride(String macAddress) {
            this.trialMacOverride = macAddress;
            return this;
        }

        /**
         * Builds the LicenseClient with the configured settings.
         *
         * @throws LicenseException if the configuration is invalid, no grant is found,
         *         or construction fails
         */
        public LicenseClient build() throws LicenseException {
            // Fold in the properties file before validating.
            fromProperties();

            if (grantType == null) {
                throw new LicenseException(
                        LicenseException.ErrorCode.CONFIGURATION_ERROR,
                        "grantType is required — call .grantType(GrantType.XXX) on the builder");
            }
            if (cores != null && runtimeResource == WorkloadResource.TRANSACTION) {
                throw new LicenseException(
                        LicenseException.ErrorCode.CONFIGURATION_ERROR,
                        "cores(...) and runtimeResource(WorkloadResource.TRANSACTION) are mutually "
                                + "exclusive on the builder — cores() implies a CORE-metered "
                                + "grant, TRANSACTION implies a TRANSACTIONS-metered grant. "
                                + "Specify at most one.");
            }
            // A blank thin pool URL counts as unset.
            if (thinPoolServerUrl != null && !thinPoolServerUrl.isBlank()) {
                // The reachability probe is used only when both the H2 database and the thin URL
                // came from properties. An explicit thin URL always builds a thin client.
                return thinWithH2Fallback ? buildWithThinFallback() : buildThin();
            }
            return buildLocal();
        }

        /**
         * Uses the thin pool client when the server answers its health endpoint,
         * otherwise the local grant database.
         */
        private LicenseClient buildWithThinFallback() throws LicenseException {
            // The probe runs on every build, and each of the connect and request phases can wait
            // up to 3 seconds.
            if (isThinServerReachable(thinPoolServerUrl)) {
                return buildThin();
            }
            return buildLocal();
        }

        // Any response below 500 counts as reachable; exceptions and timeouts do not.
        private static boolean isThinServerReachable(String baseUrl) {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(3))
                        .build();
                HttpRequest request = HttpRequest
                        .newBuilder(URI.create(baseUrl.stripTrailing() + "/actuator/health"))
                        .timeout(Duration.ofSeconds(3))
                        .GET()
                        .build();
                HttpResponse<Void> response =
                        client.send(request, HttpResponse.BodyHandlers.discarding());
                // Status codes are read as follows: 200, 401 or 404 count as reachable, while 500
                // or 503, a timeout, or any exception count as down.
                return response.statusCode() < 500;
            } catch (Exception e) {
                return false;
            }
        }

        private LicenseClient buildLocal() throws LicenseException {
            // This must stay in step with the constructor's derivation. Otherwise the existence
            // check below would look for a grant of a different meter than the one the client
            // later queries.
            MeteringType desiredMeteringType = runtimeResource == WorkloadResource.TRANSACTION
                    ? MeteringType.TRANSACTIONS : MeteringType.CORE;

            // 1. Resolve LicenseDataSource
            LicenseDataSource resolvedLicenseDs = resolveLicenseDataSource();

            // 2. Initialize infrastructure
            SecurityConfig securityConfig = SecurityConfig.getInstance();
            KeyStore keyStore = new KeyStore(verifyingKeyDir);
            HardwareInfo hardwareInfo = new HardwareInfo();

            // 3. Check for an existing grant of this meter and edition,
            //    fall back to token bootstrap if needed.
            GrantRepository grantRepository = new GrantRepository(
                    resolvedLicenseDs, keyStore, securityConfig);

            // Existence is checked for this grant type, meter and edition together. A grant of the
            // same type but another meter or edition does not count.
            if (!grantRepository.existsByType(grantType, desiredMeteringType, edition)) {
                Optional<String> token = DeveloperBootstrap.findActivationToken();
                if (token.isPresent()) {
                    // The bootstrapped client is built only from the data source, token, server
                    // URL and grant type. Builder settings such as audit, pool, user, cores,
                    // edition and renewal are not carried over.
                    return bootstrap(resolvedLicenseDs, token.get(),
                            DeveloperBootstrap.getServerUrl(), grantType);
                }
                throw new LicenseNotFoundException(
                        LicenseException.ErrorCode.NO_GRANT_FOR_BOOTSTRAP,
                        "No license grant of type " + grantType + " found in the database. "
                        + "Import a grant with 'license-cli import' or set "
                        + "HEIRLOOM_ACTIVATION_TOKEN.");
            }

            // 4. Initialize signed audit service
            SignedAuditService resolvedAuditService = buildAuditService(hardwareInfo, grantType);

            // 5. Initialize check-in service with the primary URL(s) plus fallbacks
            CheckInService checkInService = new CheckInService(
                    grantRepository, hardwareInfo, keyStore,
                    new CheckInClient(resolveCheckInUrls(),
                            serverUsername, serverPassword),
                    resolvedAuditService);

            // 6. Resolve pool config
            PoolConfig resolvedPoolConfig = buildPoolConfig();

            return new LicenseClient(resolvedLicenseDs, grantRepository, grantType,
                    cores, hardwareInfo, keyStore, securityConfig, checkInService,
                    resolvedPoolConfig, resolvedAuditService, user, trialMacOverride, demoMode,
                    runtimeResource, allocation, renewalEnabled, edition, null, null, null);
        }

        /**
         * Assembles the thin pool client without a grant repository, check-in
         * service, pool config or audit service. Rejects explicitly configured
         * local grant-resolution fields with a {@code CONFIGURATION_ERROR}.
         */
        private LicenseClient buildThin() throws LicenseException {
            // These flags also see fields filled in by fromProperties, not only explicit builder
            // calls.
            boolean licenseDbConfigured = (licenseJdbcUrl != null)
                    || (licenseDataSource != null) || (licenseJndiName != null);
            boolean poolConfigured = (poolServerUrl != null)
                    || (poolJdbcUrl != null) || (poolDataSource != null);
            // A license database resolved from properties alongside the thin URL is allowed.
            if (poolConfigured || (licenseDbConfigured && !thinWithH2Fallback)) {
                throw new LicenseException(
                        LicenseException.ErrorCode.CONFIGURATION_ERROR,
                        "thinPoolServerUrl(...) is mutually exclusive with "
                                + "licenseJdbc/poolServerUrl/poolJdbc/poolDataSource "
                                + "on the builder — thin pool mode never resolves a "
                                + "grant locally, so none of those are read.");
            }

            HardwareInfo hardwareInfo = new HardwareInfo();
            SecurityConfig securityConfig = SecurityConfig.getInstance();
            KeyStore keyStore = new KeyStore(verifyingKeyDir);
            // The thin client gets no repository, check-in service, pool config or audit service,
            // and renewal is forced off. log() is then a no-op, and checkPermission and
            // forceCheckIn throw.
            return new LicenseClient(null, null, grantType, cores, hardwareInfo, keyStore,
                    securityConfig, null, null, null, user, trialMacOverride, demoMode,
                    runtimeResource, allocation, false, edition, thinPoolServerUrl,
                    serverUsername, serverPassword);
        }

        /**
         * Builds the primary-then-fallbacks list of check-in URLs: the builder's
         * {@code checkInUrl} or else {@link SecurityConfig#getEffectiveCheckinUrls()},
         * followed by all added fallbacks in registration order.
         */
        private List<String> resolveCheckInUrls() {
            List<String> urls = new ArrayList<>();
            // An explicit checkInUrl replaces the configured URLs instead of being added to them.
            // For example, checkInUrl A with fallbacks B and C gives [A, B, C].
            if (checkInUrl != null && !checkInUrl.isBlank()) {
                urls.add(checkInUrl);
            } else {
                urls.addAll(SecurityConfig.getEffectiveCheckinUrls());
            }
            urls.addAll(additionalCheckInUrls);
            return urls;
        }

        private LicenseDataSource resolveLicenseDataSource() throws LicenseDatabaseException {
            // Precedence is DataSource, then JNDI name, then JDBC URL, then the environment. The
            // PostgreSQL dialect default applies only to the first two.
            if (licenseDataSource != null) {
                return new LicenseDataSource(licenseDataSource,
                        licenseDialect != null ? licenseDialect : SqlDialect.POSTGRESQL);
            }
            if (licenseJndiName != null && !licenseJndiName.isBlank()) {
                try {
                    // Only NamingException is wrapped. A bound object that is not a DataSource
                    // surfaces as a ClassCastException.
                    DataSource ds = (DataSource) new InitialContext().lookup(licenseJndiName);
                    return new LicenseDataSource(ds,
                            licenseDialect != null ? licenseDialect : SqlDialect.POSTGRESQL);
                } catch (NamingException e) {
                    throw new LicenseDatabaseException(
                            "JNDI lookup failed for '" + licenseJndiName + "': " + e.getMessage(), e);
                }
            }
            if (licenseJdbcUrl != null && !licenseJdbcUrl.isBlank()) {
                return new LicenseDataSource(licenseJdbcUrl, licenseUsername, licensePassword);
            }
            return LicenseDataSource.fromEnvironment();
        }

        /** Applies optional seat-lease sizing overrides to a {@link PoolConfig.Builder}. */
        private PoolConfig.Builder poolConfigBuilder() {
            PoolConfig.Builder builder = PoolConfig.builder();
            if (poolLeaseTtlSeconds != null) {
                builder.leaseTtlSeconds(poolLeaseTtlSeconds);
            }
            if (poolHeartbeatIntervalSeconds != null) {
                builder.heartbeatIntervalSeconds(poolHeartbeatIntervalSeconds);
            }
            return builder;
        }

        private PoolConfig buildPoolConfig() {
            // Precedence is pool server URL, then pool DataSource, then pool JDBC URL. Null makes
            // the enforcers fall back to the license database.
            if (poolServerUrl != null && !poolServerUrl.isBlank()) {
                // The serverCredentials pair is reused for the pool server.
                return poolConfigBuilder()
                        .serverUrl(poolServerUrl)
                        .serverUsername(serverUsername)
                        .serverPassword(serverPassword)
                        .build();
            }
            if (poolDataSource != null) {
                return poolConfigBuilder().dataSource(poolDataSource).build();
            }
            if (poolJdbcUrl != null && !poolJdbcUrl.isBlank()) {
                return poolConfigBuilder().jdbcUrl(poolJdbcUrl).username(poolUsername).password(poolPassword).build();
            }
            return null;
        }

        private SignedAuditService buildAuditService(HardwareInfo hardwareInfo, GrantType grantType) {
            AuditConfig config = null;

            // Precedence is audit DataSource, audit JDBC URL, license DataSource, license JDBC
            // URL, then the environment. A JNDI-only license database is not among them, and an H2
            // URL from properties sends audit to that same file.
            if (auditDataSource != null) {
                config = AuditConfig.builder().dataSource(auditDataSource).level(auditLevel).build();
            } else if (auditJdbcUrl != null && !auditJdbcUrl.isBlank()) {
                config = AuditConfig.builder().jdbcUrl(auditJdbcUrl)
                        .username(auditUsername).password(auditPassword).level(auditLevel).build();
            } else if (licenseDataSource != null) {
                config = AuditConfig.builder().dataSource(licenseDataSource).level(auditLevel).build();
            } else if (licenseJdbcUrl != null && !licenseJdbcUrl.isBlank()) {
                config = AuditConfig.builder().jdbcUrl(licenseJdbcUrl)
                        .username(licenseUsername).password(licensePassword).level(auditLevel).build();
            } else {
                // Any failure to resolve the environment database disables auditing instead of
                // failing the build.
                try {
                    LicenseDataSource envDs = LicenseDataSource.fromEnvironment();
                    config = AuditConfig.builder().jdbcUrl(envDs.getJdbcUrl())
                            .username(envDs.getUsername()).password(envDs.getPassword())
                            .level(auditLevel).build();
                } catch (Exception e) {
                    // No resolvable audit database; auditing stays disabled
                }
            }

            if (config == null) {
                return null;
            }

            String label = resolveInstanceLabel();
            // grantType has already had ETP rewritten, so the ID looks like
            // "batch-server-1:RUNTIME".
            String instanceId = label + ":" + grantType.name();
            String mac;
            try {
                // An undiscoverable MAC does not prevent auditing; the service is created with a
                // null MAC.
                mac = hardwareInfo.getPrimaryMac().getAddress();
            } catch (LicenseException e) {
                mac = null;
            }
            return SignedAuditService.create(config, instanceId, mac, grantType, user);
        }

        private String resolveInstanceLabel() {
            if (instanceLabel != null && !instanceLabel.isBlank()) {
                return instanceLabel;
            }
            try {
                String host = InetAddress.getLocalHost().getHostName();
                // A "localhost" name would not tell instances apart, so it falls through to a
                // random label.
                if (host != null && !host.isBlank() && !host.equals("localhost")) {
                    return host;
                }
            } catch (Exception e) {
                // fallthrough
            }
            // This is 12 hex characters of a random UUID, for example "instance-" followed by 12
            // hex digits. It changes on every build.
            return "instance-" + UUID.randomUUID()
                    .toString().replace("-", "").substring(0, 12);
        }
    }

    /**
     * HSort audit writer. Logs job-level events through {@link #log(AuditEvent)}.
     */
    public final class HsortWriter {

        public void jobStarted(String jobName, String jobId) {
            LicenseClient.this.log(HsortAuditEvent.jobStarted(jobName, jobId, null));
        }

        public void jobStarted(String jobName, String jobId, String user) {
            LicenseClient.this.log(HsortAuditEvent.jobStarted(jobName, jobId, user));
        }

        public void jobStarted(String jobName, String jobId, String stepName, String user) {
            LicenseClient.this.log(HsortAuditEvent.jobStarted(jobName, jobId, stepName, user));
        }

        public void jobCompleted(String jobName, String jobId) {
            LicenseClient.this.log(HsortAuditEvent.jobCompleted(jobName, jobId, null));
        }

        public void jobCompleted(String jobName, String jobId, String user) {
            LicenseClient.this.log(HsortAuditEvent.jobCompleted(jobName, jobId, user));
        }

        public void jobCompleted(String jobName, String jobId, String stepName, String user) {
            LicenseClient.this.log(HsortAuditEvent.jobCompleted(jobName, jobId, stepName, user));
        }
    }

    /**
     * Runtime writer. Signals program started / completed events, either as
     * per-program allocations or as audit events.
     */
    public final class RuntimeWriter {

        /**
         * Signals that a Runtime program has started on this instance.
         * <ul>
         *   <li>Allocation model — allocates a per-program seat.</li>
         *   <li>Thin pool mode without allocation — logs a transaction through the
         *       thin pool enforcer.</li>
         *   <li>Otherwise — writes a PROGRAM_STARTED audit event.</li>
         * </ul>
         *
         * @param programName the short program name (e.g. {@code "XTREME"})
         * @throws LicenseException if the allocation fails
         * @throws LicenseRejectedException if the allocation is rejected
         */
        public void programStarted(String programName) throws LicenseException, LicenseRejectedException {
            programStarted(programName, null);
        }

        /**
         * Signals that a Runtime program has started on this instance.
         * See {@link #programStarted(String)}.
         *
         * @param programName the short program name (e.g. {@code "XTREME"})
         * @param user        the user, or {@code null}
         */
        public void programStarted(String programName, String user)
                throws LicenseException, LicenseRejectedException {
            // The allocation model is checked first. A thin client with allocation enabled
            // therefore takes programAllocate, which creates a fresh ThinPoolEnforcer per run
            // instead of logging a transaction.
            if (useAllocation) {
                programAllocate(programName);
            } else if (thinPoolServerUrl != null) {
                // Thin mode without allocation sends both the start and the completion through
                // logTransactionThin with the same arguments. No audit event is written, because
                // thin clients have no audit service.
                logTransactionThin(programName, user);
            } else {
                LicenseClient.this.log(
                        RuntimeAuditEvent.programStarted(programName, runtimeResource.resourceType(), user));
            }
        }

        /**
         * Signals that a Runtime program has completed on this instance. Counterpart
         * to {@link #programStarted(String)}.
         * <ul>
         *   <li>Allocation model — releases the most recent allocation for the program.</li>
         *   <li>Thin pool mode without allocation — logs a transaction through the
         *       thin pool enforcer.</li>
         *   <li>Otherwise — writes a PROGRAM_COMPLETED audit event.</li>
         * </ul>
         *
         * @param programName the short program name previously passed to
         *                    {@link #programStarted(String)}
         * @throws LicenseException if the release cannot be performed
         */
        public void programCompleted(String programName) throws LicenseException {
            programCompleted(programName, null);
        }

        /**
         * Signals that a Runtime program has completed on this instance.
         * See {@link #programCompleted(String)}.
         *
         * @param programName the short program name previously passed to
         *                    {@link #programStarted(String, String)}
         * @param user        the user, or {@code null}
         */
        public void programCompleted(String programName, String user)
                throws LicenseException {
            if (useAllocation) {
                programRelease(programName);
            } else if (thinPoolServerUrl != null) {
                logTransactionThin(programName, user);
            } else {
                LicenseClient.this.log(
                        RuntimeAuditEvent.programCompleted(programName, runtimeResource.resourceType(), user));
            }
        }
    }

    /**
     * Returns a new {@link HsortWriter} bound to this client.
     */
    public HsortWriter hsort() {
        // Writers hold no state of their own. Every writer shares this client's audit service,
        // enforcer and per-program stacks.
        return new HsortWriter();
    }

    /**
     * Returns a new {@link RuntimeWriter} bound to this client.
     */
    public RuntimeWriter runtime() {
        return new RuntimeWriter();
    }

    // -------------------------------------------------------------------------
    // Static factory methods
    // -------------------------------------------------------------------------

    /**
     * Creates a LicenseClient using the builder defaults for database configuration.
     *
     * @param type the grant type
     * @return configured LicenseClient
     * @throws LicenseException on construction failure
     */
    public static LicenseClient create(GrantType type) throws LicenseException {
        return builder().grantType(type).build();
    }

    /**
     * Creates a LicenseClient with explicit license database connection settings.
     *
     * @param type     the grant type
     * @param jdbcUrl  the JDBC URL
     * @param username the database username
     * @param password the database password
     * @return configured LicenseClient
     * @throws LicenseException on construction failure
     */
    public static LicenseClient create(GrantType type, String jdbcUrl,
                                       String username, String password) throws LicenseException {
        return builder().grantType(type).licenseJdbc(jdbcUrl, username, password).build();
    }

    /**
     * Activates a licence from an activation token and stores the grant in the
     * database from {@link LicenseDataSource#fromEnvironment()}.
     *
     * @param type            the grant type
     * @param activationToken the activation token from the vendor
     * @return configured LicenseClient
     * @throws LicenseException on activation or construction failure
     */
    public static LicenseClient activate(GrantType type, String activationToken)
            throws LicenseException {
        // Activation always writes to the environment database, never to a builder-configured one.
        LicenseDataSource ds = LicenseDataSource.fromEnvironment();
        return bootstrap(ds, activationToken,
                DeveloperBootstrap.getServerUrl(), type);
    }

    /**
     * Returns the hardware info discovered at construction time.
     *
     * @return MAC addresses and core count
     */
    public HardwareInfo getHardwareInfo() {
        return hardwareInfo;
    }

    // -------------------------------------------------------------------------
    // License check: public methods
    // -------------------------------------------------------------------------

    /**
     * Validates the grant locally without creating an enforcer: checks expiry
     * and, for BOUND grants, that one of this machine's MAC addresses is allocated.
     * Not supported in thin pool mode.
     */
    public LicenseResult checkPermission() throws LicenseRejectedException {
        // Violations are cleared before the checks run, so the result reflects only this call.
        // validateLocal copies the current violations into every non-expired result.
        SecurityGuard.clearViolations();
        SecurityGuard.runAllChecks(securityConfig);

        if (thinPoolServerUrl != null) {
            throw new LicenseException(
                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "checkPermission() is not supported in thin pool mode "
                            + "(thinPoolServerUrl) — it never resolves a grant locally. "
                            + "Use check() instead.");
        }

        // The grant is looked up by the real hardware MACs even when an override is configured.
        // The override is applied afterwards, by resolveHardwareInfo.
        Grant grant = grantRepository.findForMac(
                grantType, meteringType, edition, hardwareInfo.getMacAddresses())
                .orElseThrow(() -> new LicenseNotFoundException(
                        LicenseException.ErrorCode.MISSING_GRANT,
                        "No license grant of type " + grantType + " found"));

        HardwareInfo effectiveHw = resolveHardwareInfo(grant);

        // Renewal is started before validation. An online grant that then turns out to be rejected
        // still leaves the renewal service running.
        ensureRenewalServiceStarted(grant);

        LicenseResult result = validateLocal(grant);

        if (result.isRejected()) {
            throw new LicenseRejectedException(result.getReason().orElse("License rejected"));
        }

        // For BOUND mode, one of the effective MAC addresses must have an allocation.
        if (grant.getMode() == GrantMode.BOUND) {
            // This check uses the effective hardware. With trialMacOverride on a BOUND trial
            // grant, the override MAC, not the real ones, must carry an allocation. demoMode
            // cannot reach here with BOUND, because resolveHardwareInfo rejects it.
            boolean macFound = effectiveHw.getMacAddresses().stream()
                    .anyMatch(mac -> grant.getAllocationForMac(mac.getAddress()) != null);
            if (!macFound) {
                throw new LicenseRejectedException("This machine's MAC address is not licensed");
            }
        }

        // lastResult is written only on success. A rejection throws first and leaves the previous
        // result in place.
        lastResult = result;
        return result;
    }

    /**
     * Performs a full license check through the enforcer and returns the result.
     * In thin pool mode the check is delegated to the thin pool enforcer.
     * For BOUND grants and RUNTIME grant types, core affinity is applied when the
     * result permits proceeding.
     */
    public LicenseResult check() throws LicenseRejectedException {
        SecurityGuard.clearViolations();
        SecurityGuard.runAllChecks(securityConfig);

        if (thinPoolServerUrl != null) {
            return checkThin();
        }

        // Scoped to this client's grant type, meter and edition.
        Grant grant = grantRepository.findForMac(
                grantType, meteringType, edition, hardwareInfo.getMacAddresses())
                .orElseThrow(() -> new LicenseNotFoundException(
                        LicenseException.ErrorCode.MISSING_GRANT,
                        "No license grant of type " + grantType + " found"));

        HardwareInfo effectiveHw = resolveHardwareInfo(grant);

        ensureRenewalServiceStarted(grant);

        // Lazy enforcer initialization
        if (enforcer == null) {
            synchronized (this) {
                if (enforcer == null) {
                    enforcer = buildEnforcer(grant, effectiveHw);
                }
            }
        }

        // Delegate to enforcer
        LicenseResult result = enforcer.check();

        if (result.isRejected()) {
            throw new LicenseRejectedException(result.getReason().orElse("License rejected"));
        }

        // Core affinity is applied only when the result allows proceeding, and only for BOUND
        // grants or the RUNTIME grant type. POOL grants of other types leave affinity untouched.
        if (result.canProceed()
                && (grant.getMode() == GrantMode.BOUND
                || grantType == GrantType.RUNTIME)) {
            CoreAffinityEnforcer.apply(result.getLicensedCores());
        }

        autoAudit(result, grant);

        lastResult = result;
        return result;
    }

    /**
     * Returns the last license check result, if any.
     *
     * @return Optional containing the last LicenseResult
     */
    public Optional<LicenseResult> getCachedResult() {
        return Optional.ofNullable(lastResult);
    }

    /**
     * Logs a program transaction through the {@link ThinPoolEnforcer}, creating
     * the enforcer lazily. Failures are ignored.
     */
    private void logTransactionThin(String programName, String user) {
        // This field is shared with checkThin. Whichever of the two runs first creates the single
        // ThinPoolEnforcer, and the volatile field plus the lock keep it to one instance.
        if (enforcer == null) {
            synchronized (this) {
                if (enforcer == null) {
                    enforcer = new ThinPoolEnforcer(thinPoolServerUrl,
                            serverUsername, serverPassword,
                            grantType, meteringType, edition, requestedCores, hardwareInfo, keyStore,
                            securityConfig, this.user);
                }
            }
        }
        // Only a ThinPoolEnforcer has logTransaction. Failures are swallowed, so programStarted
        // and programCompleted never throw on this path.
        if (enforcer instanceof ThinPoolEnforcer) {
            try {
                ((ThinPoolEnforcer) enforcer).logTransaction(programName, user);
            } catch (LicenseException e) {
                // Audit failure must not break the caller
            }
        }
    }

    /**
     * Thin pool mode check: delegates to {@link ThinPoolEnforcer}, without a
     * local grant.
     */
    private LicenseResult checkThin() throws LicenseRejectedException {
        if (enforcer == null) {
            synchronized (this) {
                if (enforcer == null) {
                    enforcer = new ThinPoolEnforcer(thinPoolServerUrl,
                            serverUsername, serverPassword,
                            grantType, meteringType, edition, requestedCores, hardwareInfo, keyStore,
                            securityConfig, this.user);
                }
            }
        }
        LicenseResult result = enforcer.check();
        if (result.isRejected()) {
            throw new LicenseRejectedException(result.getReason().orElse("License rejected"));
        }
        // A thin client has no local grant mode to inspect, so only the grant type decides whether
        // core affinity is applied here.
        if (result.canProceed() && grantType == GrantType.RUNTIME) {
            CoreAffinityEnforcer.apply(result.getLicensedCores());
        }
        lastResult = result;
        return result;
    }

    /**
     * Manually triggers a check-in against the license server.
     * Not supported in thin pool mode.
     *
     * @throws LicenseRejectedException if the check-in is rejected
     */
    public void forceCheckIn() throws LicenseRejectedException {
        if (thinPoolServerUrl != null) {
            throw new LicenseException(
                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "forceCheckIn() is not supported in thin pool mode "
                            + "(thinPoolServerUrl) — check-in/renewal is out of "
                            + "scope for the thin pool contract.");
        }
        Grant grant = grantRepository.findForMac(
                grantType, meteringType, edition, hardwareInfo.getMacAddresses())
                .orElseThrow(() -> new LicenseNotFoundException(
                        LicenseException.ErrorCode.MISSING_GRANT,
                        "No license grant of type " + grantType + " found"));

        CheckInResult result = checkInService.performCheckIn(grant);
        if (result.isRejected()) {
            throw new LicenseRejectedException(result.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Audit service public API
    // -------------------------------------------------------------------------

    /**
     * Logs an audit event via the configured audit service.
     * No-op if no audit service is configured.
     *
     * <p>The event's {@code grantId} is populated from the cached value if not
     * already set. The cache is lazily initialized on first call.</p>
     *
     * @param event the audit event to log
     */
    public void log(AuditEvent event) {
        // Returning here also keeps thin clients, which have neither an audit service nor a
        // repository, away from the grant lookup below.
        if (auditService == null) {
            return;
        }
        if (event.getGrantId() == null) {
            String id = cachedGrantId;
            if (id == null) {
                // Scoped to this client's grant type, meter and edition.
                id = grantRepository.findForMac(
                        grantType, meteringType, edition, hardwareInfo.getMacAddresses())
                        .map(Grant::getId)
                        .orElse(null);
                // A lookup that finds nothing stores null, which is the same as unset. The lookup
                // is repeated on each call until a grant exists.
                cachedGrantId = id;
            }
            if (id != null) {
                event.setGrantId(id);
            }
        }
        auditService.log(event);
    }

    /**
     * Returns the audit service, if one is configured.
     *
     * @return Optional containing the {@link SignedAuditService}
     */
    public Optional<SignedAuditService> audit() {
        return Optional.ofNullable(auditService);
    }


    /**
     * Cleans up expired allocations through the current enforcer.
     *
     * @return list of expired allocations that were cleaned up
     * @throws LicenseException on cleanup failure
     */
    public List<AllocationRepository.ExpiredAllocation> cleanExpiredAllocations() throws LicenseException {
        return enforcer.cleanExpiredAllocations();
    }

    /**
     * Releases the allocations belonging to the supplied process ID through the
     * current enforcer.
     *
     * @param processId OS process id whose allocations are released
     * @return list of released allocations
     * @throws LicenseException on release failure
     */
    public List<AllocationRepository.ExpiredAllocation> releaseAllocationByProcessId(long processId)
            throws LicenseException {
        return enforcer.releaseByProcessId(processId);
    }

    /**
     * Starts the background {@link RenewalService} the first time an online grant
     * is resolved, if renewal was enabled via {@link Builder#enableRenewal()}.
     */
    private void ensureRenewalServiceStarted(Grant grant) {
        if (!renewalEnabled) {
            return;
        }
        // Offline grants never get a renewal service. Once created, the service is kept until
        // close() and is not replaced for a different grant.
        if (!grant.isOnline()) {
            return;
        }
        if (renewalService != null) {
            return;
        }
        synchronized (this) {
            if (renewalService != null) {
                return;
            }
            this.renewalService = new RenewalService(
                    grantRepository, checkInService, auditService,
                    SecurityConfig.getRenewalPollIntervalSeconds());
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Shuts down this client: closes the enforcer if it is closeable, the audit
     * service and the {@link RenewalService}, if one was started.
     * Safe to call multiple times.
     */
    @Override
    public void close() {
        // The compare-and-set lets exactly one caller proceed, whether that is user code or the
        // shutdown hook. Shutdown order is enforcer, then audit service, then renewal service.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        LicenseEnforcer e = enforcer;
        // An enforcer that was never built is null, and a null value fails this instanceof test,
        // so a client closed before its first check skips this step.
        if (e instanceof AutoCloseable) {
            try {
                ((AutoCloseable) e).close();
            } catch (Exception ignored) {
                // Best-effort cleanup
            }
        }
        if (auditService != null) {
            auditService.close();
        }
        RenewalService rs = this.renewalService;
        if (rs != null) {
            rs.close();
        }
    }

    // -------------------------------------------------------------------------
    // Testing and bootstrap factories
    // -------------------------------------------------------------------------

    /**
     * Creates a LicenseClient for testing with explicit dependencies.
     */
    public static LicenseClient forTesting(LicenseDataSource dataSource, KeyStore keyStore)
            throws LicenseException {
        return forTesting(dataSource, keyStore, GrantType.RUNTIME);
    }

    /**
     * Creates a LicenseClient for testing with an explicit grant type.
     */
    public static LicenseClient forTesting(LicenseDataSource dataSource, KeyStore keyStore,
                                           GrantType type) throws LicenseException {
        SecurityConfig securityConfig = SecurityConfig.getInstance();
        HardwareInfo hardwareInfo = new HardwareInfo();
        GrantRepository grantRepository = new GrantRepository(dataSource, keyStore, securityConfig);
        CheckInService checkInService = new CheckInService(
                grantRepository, hardwareInfo, keyStore);
        return new LicenseClient(dataSource, grantRepository, type,
                null, hardwareInfo, keyStore, securityConfig, checkInService,
                null, null, null, null, false, null, null, false, null, null, null, null);
    }

    /**
     * Returns the grant repository (package-private).
     */
    GrantRepository getGrantRepository() {
        return grantRepository;
    }

    /**
     * Returns the license data source (package-private).
     */
    LicenseDataSource getLicenseDataSource() {
        return licenseDataSource;
    }

    /**
     * Returns the key store (package-private).
     */
    KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Returns the security config (package-private).
     */
    SecurityConfig getSecurityConfig() {
        return securityConfig;
    }

    /**
     * Creates a LicenseClient by bootstrapping from an activation token:
     * fetch grant from the server, verify, store, and return client.
     */
    static LicenseClient bootstrap(
            LicenseDataSource dataSource, String activationToken, String serverUrl,
            GrantType grantType) throws LicenseException {
        HardwareInfo hw = new HardwareInfo();
        DeveloperBootstrap.ActivateResult result =
                DeveloperBootstrap.activate(serverUrl, activationToken, hw);

        KeyStore keyStore = new KeyStore();
        // The bootstrap verifies with a default KeyStore, not the builder's verifyingKeyDir.
        Grant grant = new GrantLoader(keyStore).load(result.jwt(), true);

        GrantRepository grantRepository =
                new GrantRepository(dataSource, keyStore, SecurityConfig.getInstance());
        // The grant is stored before the client is returned, so the client's first lookup finds
        // it.
        grantRepository.store(grant);

        CheckInService checkInService = new CheckInService(grantRepository, hw, keyStore);
        return new LicenseClient(dataSource, grantRepository, grantType,
                null, hw, keyStore, SecurityConfig.getInstance(), checkInService,
                null, null, null, null, false, null, null, false, null, null, null, null);
    }

    /**
     * @return licensed core count from the last check, else the requested cores,
     *         else the hardware core count
     */
    private long resolvedCores() {
        LicenseResult r = lastResult;
        // The order of preference is the positive licensed core count from the last result, then a
        // positive cores(N), then the physical core count. For example, with no result yet and
        // cores(8) the value is 8, and with cores(0) it is the hardware count.
        if (r != null && r.getLicensedCores() > 0) return r.getLicensedCores();
        // A positive cores(N) from the builder overrides the hardware fallback.
        if (requestedCores != null && requestedCores > 0) return requestedCores;
        return hardwareInfo.getPhysicalCoreCount();
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private LicenseResult validateLocal(Grant grant) {
        // Results by case: a grant that has not expired is valid. An expired production grant is
        // degraded. An expired developer grant is degraded while in its grace period. Every other
        // expired grant, including trial, is rejected.
        int physical = hardwareInfo.getPhysicalCoreCount();
        if (!grant.isExpired()) {
            return LicenseResult.valid(
                    0, physical, grant, SecurityGuard.getViolations().getViolations());
        }
        // Expired grant handling
        String reason = "License expired on " + grant.getExpiresAt();
        if (grant.isProductionEdition()) {
            return LicenseResult.degraded(
                    0, physical, reason, grant);
        }
        if (grant.isDeveloperEdition() && grant.isInGracePeriod()) {
            return LicenseResult.degraded(
                    0, physical, reason + " (in grace period)", grant);
        }
        return LicenseResult.rejected(reason, physical, grant);
    }

    private void autoAudit(LicenseResult result, Grant grant) {
        // Intentionally empty: audit events are written by programStarted/programCompleted.
    }

    /**
     * Resolves the effective {@link HardwareInfo} for metering.
     *
     * <p>Returns {@link #hardwareInfo} unchanged when no MAC override is configured;
     * otherwise an in-memory {@link HardwareInfo#withFixedMac} with the override.</p>
     *
     * <p>Overrides are only permitted with trial edition grants; demo mode is
     * additionally restricted to POOL mode and RUNTIME grant type.</p>
     *
     * @param grant the active grant (used for edition and mode eligibility checks)
     * @throws LicenseRejectedException if an override is not permitted for the grant
     */
    private HardwareInfo resolveHardwareInfo(Grant grant) throws LicenseRejectedException {
        if (macOverride == null) {
            return hardwareInfo;
        }
        // The edition check runs before the demo-mode checks. A plain trialMacOverride needs only
        // a trial edition, while demoMode also needs POOL mode and the RUNTIME grant type.
        if (!grant.isTrialEdition()) {
            throw new LicenseRejectedException(
                    (demoMode ? "demoMode()" : "trialMacOverride()")
                    + " is only permitted with trial edition grants"
                    + " (this grant is '" + grant.getEdition() + "' edition)");
        }
        if (demoMode) {
            if (grant.getMode() != GrantMode.POOL) {
                throw new LicenseRejectedException(
                        "demoMode() is only permitted with POOL mode grants"
                        + " — BOUND grants require real hardware MAC addresses");
            }
            if (grant.getType() != GrantType.RUNTIME) {
                throw new LicenseRejectedException(
                        "demoMode() is only permitted with RUNTIME grant type"
                        + " — use trialMacOverride() for other workload types");
            }
        }
        // The override replaces the discovered hardware only in memory. The hardwareInfo field
        // keeps the real MACs and is reused for the next grant lookup.
        return HardwareInfo.withFixedMac(macOverride);
    }

    private LicenseEnforcer buildEnforcer(Grant grant, HardwareInfo effectiveHw) throws LicenseException {
        // The switch expression has no default, so a new GrantMode constant stops compilation
        // until a case is added here.
        return switch (grant.getMode()) {
            case BOUND -> new BoundEnforcer(grantRepository, grantType, meteringType, edition, effectiveHw, securityConfig, null);
            case POOL -> {
                // Without a dedicated pool backend, pool state is kept through the license
                // database's own PoolConfig. Clients built by forTesting and bootstrap always take
                // this path, because they pass a null pool config.
                PoolConfig cfg = (poolConfig != null)
                        ? poolConfig
                        : licenseDataSource.toPoolConfig();
                // With a MAC override, the instance ID is suffixed with the normalized MAC.
                String instanceId = (macOverride != null)
                        ? grantRepository.getInstanceId() + "-" + MacAddress.normalize(macOverride)
                        : grantRepository.getInstanceId();
                yield new PoolEnforcer(grantRepository, grantType, meteringType, edition, cfg,
                        instanceId, effectiveHw, securityConfig, auditService, requestedCores, this.user);
            }
        };
    }

    /**
     * Per-program allocation. Pushes the enforcer onto a stack so multiple
     * runs of the same program track independently.
     */
    private void programAllocate(String programName) throws LicenseException, LicenseRejectedException {
        LicenseEnforcer e;
        // Thin pool mode: a fresh ThinPoolEnforcer per program, no local grant lookup.
        if (thinPoolServerUrl != null) {
            e = new ThinPoolEnforcer(thinPoolServerUrl,
                    serverUsername, serverPassword,
                    grantType, meteringType, edition, requestedCores, hardwareInfo, keyStore,
                    securityConfig, this.user);
        } else {
            Grant grant = cachedGrant;
            if (grant == null) {
                // This lookup uses findByType, not the MAC-scoped findForMac. The first grant
                // found is cached and reused for every later allocation. It also seeds
                // cachedGrantId for log().
                grant = grantRepository.findByType(grantType, meteringType, edition).orElseThrow(
                        () -> new LicenseNotFoundException(LicenseException.ErrorCode.MISSING_GRANT,
                                "No grant of type " + grantType + " found"));
                cachedGrant = grant;
                cachedGrantId = grant.getId();
            }
            // This runs on every allocation, so an override that the grant does not permit is
            // rejected on each programStarted, not just once.
            HardwareInfo hw = resolveHardwareInfo(grant);
            e = buildProgramEnforcer(grant, hw);
        }
        e.check();
        // The seat is pushed only after check() returns, so a failed or rejected allocation leaves
        // nothing on the stack for a later programCompleted to release. push() adds at the head
        // and programRelease polls from the head, which makes each program's stack LIFO. For
        // example, start A, start A, complete A releases the second allocation.
        programAllocations.computeIfAbsent(programName, k -> new ConcurrentLinkedDeque<>()).push(e);
    }

    /**
     * Per-program release. Pops the most recent enforcer and releases its allocation.
     */
    private void programRelease(String programName) throws LicenseException {
        ConcurrentLinkedDeque<LicenseEnforcer> deque = programAllocations.get(programName);
        // A programCompleted with no earlier programStarted for that name is a no-op. So is one
        // that arrives after every allocation for the name has been released, because poll() then
        // returns null. Emptied deques stay in the map.
        if (deque == null) return;
        LicenseEnforcer e = deque.poll();
        if (e != null) {
            e.release();
        }
    }

    /**
     * Builds a PoolEnforcer with an instance-ID scoped to a single program
     * allocation, so that multiple programs allocate independently.
     */
    private LicenseEnforcer buildProgramEnforcer(Grant grant, HardwareInfo effectiveHw)
            throws LicenseException {
        // Per-program allocation only works with POOL grants. With a BOUND grant, every
        // programStarted in allocation mode fails with CONFIGURATION_ERROR.
        if (grant.getMode() != GrantMode.POOL) {
            throw new LicenseException(LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "Per-program allocation requires a POOL mode grant");
        }
        // This uses the same pool backend fallback as buildEnforcer. The dedicated pool config
        // wins; otherwise the license database supplies one.
        PoolConfig cfg = (poolConfig != null) ? poolConfig : licenseDataSource.toPoolConfig();
        // The repository instance ID is fetched once and reused as the base for every program
        // sub-instance.
        String instanceId = cachedInstanceId;
        if (instanceId == null) {
            instanceId = grantRepository.getInstanceId();
            cachedInstanceId = instanceId;
        }
        String baseId = (macOverride != null)
                ? instanceId + "-" + MacAddress.normalize(macOverride)
                : instanceId;
        // Each enforcer gets a unique sub-instance ID per allocation
        String programInstanceId = baseId + "-pgm-" + UUID.randomUUID().toString()
                .replace("-", "").substring(0, 8);
        return new PoolEnforcer(grantRepository, grantType, meteringType, edition, cfg, programInstanceId, effectiveHw, securityConfig,
                auditService, requestedCores, this.user);
    }
}
