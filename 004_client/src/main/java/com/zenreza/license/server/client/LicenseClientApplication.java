/*
 * Boots the Spring application that serves the license client, scanning components, JPA
 * repositories and entities across the whole com.zenreza.license.server package tree and turning
 * on scheduled tasks. It runs either through main or, by extending SpringBootServletInitializer,
 * when deployed in an external servlet container.
 */
package com.zenreza.license.server.client;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "com.zenreza.license.server")
@EnableJpaRepositories(basePackages = "com.zenreza.license.server")
@EntityScan(basePackages = "com.zenreza.license.server")
@EnableScheduling
public class LicenseClientApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication.run(LicenseClientApplication.class, args);
    }

    /**
     * Used only for servlet-container deployment, where main is not called, so the container
     * learns which configuration class to start from.
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(LicenseClientApplication.class);
    }
}
