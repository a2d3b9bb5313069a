/*
 * Spring Data repository for check-in reports, returning a grant's history newest first by
 * check-in time.
 */
package com.zenreza.license.server.grant;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GrantCheckInReportRepository extends JpaRepository<GrantCheckInReport, String> {
    List<GrantCheckInReport> findByGrantIdOrderByCheckedInAtDesc(String grantId);
}
