/*
 * Spring Data repository whose derived finders back GrantService.findAll's tenant-only,
 * product-only and combined filters.
 */
package com.zenreza.license.server.grant;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServerGrantRepository extends JpaRepository<ServerGrant, String> {
    List<ServerGrant> findByTenant(String tenant);
    List<ServerGrant> findByProduct(String product);
    List<ServerGrant> findByTenantAndProduct(String tenant, String product);
}
