package com.zenreza.license.server.client;

import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.Grant;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * One running thin server for every test class that extends this: an in-memory H2 licence
 * database and the test key folder as verifying-key directory, so the Spring context is shared.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "license.server.pool.jdbc-url=jdbc:h2:mem:thin;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1",
        "license.server.audit.flush-interval-seconds=1",
        "heirloom.thin-server-config-path=target/no-thin.server.properties",
        "heirloom.machine-labels-path=target/test-machine-labels.yaml"})
public abstract class ThinServerTestBase {

    static {
        System.setProperty("license.server.verifying-key-dir", TestGrants.keyDir().toString());
    }

    @LocalServerPort
    protected int port;

    @Value("${license.server.pool.jdbc-url}")
    protected String jdbcUrl;

    protected String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Stores a signed grant in the server's licence database, as {@code license-cli import} does. */
    protected Grant store(String jwt) throws Exception {
        return TestGrants.store(jdbcUrl, jwt);
    }
}
