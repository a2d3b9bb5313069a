package com.zenreza.license.server.audit;

import java.util.List;

/** A page of audit-log events plus pagination metadata. */
public record PagedResult(List<AuditView> events, long totalCount, int page, int pageSize) {}
