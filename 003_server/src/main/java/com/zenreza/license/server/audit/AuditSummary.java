package com.zenreza.license.server.audit;

/** Aggregate audit-log counts. */
public record AuditSummary(long total, long transactions, long licensing) {}
