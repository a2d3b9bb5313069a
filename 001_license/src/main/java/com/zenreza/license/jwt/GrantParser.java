/*
 * Turns claims whose signature has already been checked into an immutable Grant through
 * Grant.Builder. It reads the standard claims first, then product, edition and type, then the
 * optional check-in, grace and core settings, and last exactly one mode claim: bound_instances or
 * quotas. A missing or malformed required claim throws LicenseException with INVALID_GRANT_FORMAT.
 * Most optional claims of the wrong JSON type are treated as absent. The class holds only constant
 * claim names, so one instance can be reused for many parses.
 */
package com.zenreza.license.jwt;

import com.zenreza.license.LicenseException;
import com.zenreza.license.hardware.MacAddress;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses verified JWT claims into a Grant object.
 *
 * <p>This parser extracts and validates both standard JWT claims and
 * Heirloom-specific custom claims. It also handles the dual-mode
 * quota/bound MAC structure.
 */
public class GrantParser {

    // Heirloom custom claim names
    private static final String CLAIM_PRODUCT = "product";
    private static final String CLAIM_EDITION = "edition";
    private static final String CLAIM_TYPE = "type";
    private static final String CLAIM_METERING_TYPE = "metering_type";
    private static final String CLAIM_INSTANCE_BINDING = "instance_binding";
    private static final String CLAIM_ONLINE = "online";
    private static final String CLAIM_CHECKIN_USERNAME = "checkin_username";
    private static final String CLAIM_CHECKIN_PASSWORD = "checkin_password";
    private static final String CLAIM_CHECK_INTERVAL_SECONDS = "check_interval_seconds";
    private static final String CLAIM_CHECK_INTERVAL_HOURS = "check_interval_hours";
    private static final String CLAIM_CHECK_INTERVAL_DAYS = "check_interval_days";
    private static final String CLAIM_GRACE_PERIOD_DAYS = "grace_period_days";
    private static final String CLAIM_GRACE_PERIOD_SECONDS = "grace_period_seconds";
    private static final String CLAIM_ENFORCE_CORES = "enforce_cores";
    private static final String CLAIM_BOUND_INSTANCES = "bound_instances";
    private static final String CLAIM_QUOTAS = "quotas";

    /**
     * Parse verified JWT claims into a Grant object.
     *
     * <p>This method expects claims that have already been verified
     * for signature validity. It extracts both standard JWT claims
     * (iss, sub, exp, etc.) and Heirloom-specific custom claims.
     *
     * <p>For bound instances, MAC addresses are normalized for
     * consistent lookup.
     *
     * @param verified the verified JWT claims
     * @return parsed Grant object with all claims
     * @throws LicenseException              if required claims are missing or malformed
     */
    public Grant parse(GrantVerifier.VerifiedClaims verified) throws LicenseException {
        JWTClaimsSet claims = verified.claims();
        Grant.Builder builder = Grant.builder()
                .rawJwt(verified.rawJwt());

        // Standard JWT claims
        String id = getRequiredString(claims, "jti", "Grant ID");
        builder.id(id);

        String tenant = getRequiredString(claims, "sub", "Tenant");
        builder.tenant(tenant);

        String issuer = getRequiredString(claims, "iss", "Issuer");
        builder.issuer(issuer);

        // The Nimbus getIssueTime and getExpirationTime return null when the claim is absent, so
        // the check must come before toInstant is called.
        if (claims.getIssueTime() == null) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Missing issued at (iat) claim");
        }
        builder.issuedAt(claims.getIssueTime().toInstant());

        if (claims.getExpirationTime() == null) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Missing expiration (exp) claim");
        }
        builder.expiresAt(claims.getExpirationTime().toInstant());

        // Heirloom custom claims - required
        String product = getRequiredString(claims, CLAIM_PRODUCT, "Product");
        builder.product(product);

        String edition = getRequiredString(claims, CLAIM_EDITION, "Edition");
        builder.edition(edition);

        // Grant type (required)
        builder.type(parseGrantType(claims));

        // Metering type (optional, defaults to CORE)
        String meteringTypeStr = getOptionalString(claims, CLAIM_METERING_TYPE);
        // MeteringType.valueOf matches only an exact constant name, case included. Any other
        // string is dropped, so builder.meteringType stays null and the Grant constructor applies
        // CORE.
        if (meteringTypeStr != null) {
            try {
                builder.meteringType(MeteringType.valueOf(meteringTypeStr));
            } catch (IllegalArgumentException ignored) {
                // Invalid metering type - use default (CORE)
            }
        }

        // Instance binding (optional)
        String instanceBinding = getOptionalString(claims, CLAIM_INSTANCE_BINDING);
        builder.instanceBinding(instanceBinding);

        // Online check-in flag (optional)
        Boolean online = getOptionalBoolean(claims, CLAIM_ONLINE);
        // builder.online is called only when the claim is present, because its Boolean field left
        // null lets Grant derive online from checkIntervalSeconds being above 0.
        if (online != null) {
            builder.online(online);
        }

        String checkinUsername = getOptionalString(claims, CLAIM_CHECKIN_USERNAME);
        builder.checkinUsername(checkinUsername);

        String checkinPassword = getOptionalString(claims, CLAIM_CHECKIN_PASSWORD);
        builder.checkinPassword(checkinPassword);

        // The interval is read from only one unit, in this order: seconds, then hours, then days.
        // For example, check_interval_hours 2 with no seconds claim gives 7200. A non-numeric
        // claim counts as absent, so the next unit is tried. Results are narrowed to int by
        // truncation, so very large values wrap.
        Long checkSeconds = getOptionalLong(claims, CLAIM_CHECK_INTERVAL_SECONDS);
        if (checkSeconds != null) {
            builder.checkIntervalSeconds(checkSeconds.intValue());
        } else {
            Long checkHours = getOptionalLong(claims, CLAIM_CHECK_INTERVAL_HOURS);
            if (checkHours != null) {
                builder.checkIntervalSeconds((int) (checkHours * 3600));
            } else {
                Long checkDays = getOptionalLong(claims, CLAIM_CHECK_INTERVAL_DAYS);
                if (checkDays != null) {
                    builder.checkIntervalSeconds((int) (checkDays * 24 * 3600));
                }
            }
        }

        // grace_period_days is read only when grace_period_seconds is absent. For example, seconds
        // 0 with days 3 stores seconds 0 and no days, so Grant computes an effective grace of 0
        // and isExpiredWithGrace equals isExpired.
        Long gracePeriodSeconds = getOptionalLong(claims, CLAIM_GRACE_PERIOD_SECONDS);
        if (gracePeriodSeconds != null) {
            builder.gracePeriodSeconds(gracePeriodSeconds.intValue());
        } else {
            Long gracePeriod = getOptionalLong(claims, CLAIM_GRACE_PERIOD_DAYS);
            if (gracePeriod != null) {
                builder.gracePeriodDays(gracePeriod.intValue());
            }
        }

        // CPU core enforcement toggle (optional, default true).
        // Absent claim == true.
        Boolean enforceCores = getOptionalBoolean(claims, CLAIM_ENFORCE_CORES);
        // Only an explicit boolean false disables enforcement. A missing claim or one of another
        // type gives null, which becomes true.
        builder.enforceCores(enforceCores == null || enforceCores);

        // Mode-specific claims - at least one is required
        Object boundInstancesObj = claims.getClaim(CLAIM_BOUND_INSTANCES);
        Object quotasObj = claims.getClaim(CLAIM_QUOTAS);

        // bound_instances is checked first, so a token carrying both claims silently loses its
        // quotas. This means the Grant constructor's both-modes check is never reached from this
        // parser.
        if (boundInstancesObj != null) {
            builder.boundInstances(parseBoundInstances(boundInstancesObj));
        } else if (quotasObj != null) {
            builder.quotas(parseQuotas(quotasObj));
        } else {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Grant must have either 'bound_instances' or 'quotas' claim");
        }

        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private Map<String, BoundAllocation> parseBoundInstances(Object obj) throws LicenseException {
        // Nimbus gives JSON objects as Map, so any other type, such as an array, is rejected.
        if (!(obj instanceof Map)) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "bound_instances must be an object");
        }

        Map<String, Object> raw = (Map<String, Object>) obj;
        Map<String, BoundAllocation> result = new HashMap<>();

        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            // MAC keys are normalized so that lookups through Grant.getAllocationForMac match. If
            // two raw keys normalize to the same value, the later put overwrites the earlier one,
            // and which one is later depends on the raw map's iteration order.
            String mac = MacAddress.normalize(entry.getKey());
            int cores = parseCores(entry.getValue(), mac);
            // A cores value below 1 makes the BoundAllocation constructor throw
            // IllegalArgumentException, which passes out of parse without becoming a
            // LicenseException.
            result.put(mac, new BoundAllocation(cores));
        }

        // Emptiness is checked after the loop, so {} is rejected here rather than in the Grant
        // constructor.
        if (result.isEmpty()) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "bound_instances cannot be empty");
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private int parseCores(Object value, String mac) throws LicenseException {
        // Numbers are narrowed with intValue, so a value such as 2.9 yields 2 cores.
        if (value instanceof Number) {
            // Direct value: "mac": 4
            return ((Number) value).intValue();
        }
        if (value instanceof Map) {
            // Object form: "mac": {"cores": 4}
            Map<String, Object> alloc = (Map<String, Object>) value;
            Object coresObj = alloc.get("cores");
            if (coresObj instanceof Number) {
                return ((Number) coresObj).intValue();
            }
        }
        // Any other shape ends here, including an object whose cores is a string such as "4" or an
        // object with no cores key.
        throw new LicenseException(
                LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                "Invalid cores value for MAC " + mac);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> parseQuotas(Object obj) throws LicenseException {
        if (!(obj instanceof Map)) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "quotas must be an object");
        }

        Map<String, Object> raw = (Map<String, Object>) obj;
        Map<String, Integer> result = new HashMap<>();

        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            // Each quota value must be a JSON number and is truncated to int. There is no range
            // check, so 0 or negative quotas pass.
            if (!(entry.getValue() instanceof Number)) {
                throw new LicenseException(
                        LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                        "Quota value must be a number: " + entry.getKey());
            }
            result.put(entry.getKey(), ((Number) entry.getValue()).intValue());
        }

        // Empty quotas are refused for the same reason as empty bound_instances, since otherwise a
        // pool grant would allow nothing.
        if (result.isEmpty()) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "quotas cannot be empty");
        }

        return result;
    }

    private String getRequiredString(JWTClaimsSet claims, String name, String description)
            throws LicenseException {
        try {
            // getStringClaim throws ParseException when the claim exists but is not a string. The
            // catch below converts that into a LicenseException that carries the parser message.
            String value = claims.getStringClaim(name);
            if (value == null || value.isBlank()) {
                throw new LicenseException(
                        LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                        description + " (" + name + ") is required");
            }
            return value;
        } catch (ParseException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Invalid " + description + " (" + name + "): " + e.getMessage());
        }
    }

    /**
     * A wrong-typed optional claim returns null instead of failing, so callers cannot tell a
     * malformed claim from a missing one.
     */
    private String getOptionalString(JWTClaimsSet claims, String name) {
        try {
            return claims.getStringClaim(name);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * getLongClaim accepts any JSON number and throws ParseException for other types, which is
     * mapped to null here.
     */
    private Long getOptionalLong(JWTClaimsSet claims, String name) {
        try {
            return claims.getLongClaim(name);
        } catch (ParseException e) {
            return null;
        }
    }

    private Boolean getOptionalBoolean(JWTClaimsSet claims, String name) {
        try {
            return claims.getBooleanClaim(name);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A missing or blank type fails first in getRequiredString. Only a non-empty string that
     * GrantType.fromString rejects reaches the catch.
     */
    private GrantType parseGrantType(JWTClaimsSet claims) throws LicenseException {
        String raw = getRequiredString(claims, CLAIM_TYPE, "Grant type");
        try {
            return GrantType.fromString(raw);
        } catch (IllegalArgumentException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Unknown grant type '" + raw + "'; expected one of: HSORT, BATCH, CICS, RUNTIME, SDK");
        }
    }
}
