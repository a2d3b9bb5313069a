package com.zenreza.license.server.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Exposes {@code adminMode} and {@code clientTenant} as model attributes
 * so that views can use them without controllers having to add the values
 * explicitly.
 */
@ControllerAdvice
public class ServerModeModelAdvice {

    /** True when this server runs in admin mode ({@code license.server.admin-mode}). */
    @Value("${license.server.admin-mode:false}")
    private boolean adminMode;

    /** Tenant name of this client server (empty by default). */
    @Value("${license.server.client-tenant:}")
    private String clientTenant;

    /**
     * This advice has no package or type restriction, so it runs before every controller handler.
     * The value is bound once at startup and is false when the property is unset.
     */
    @ModelAttribute("adminMode")
    public boolean adminMode() {
        return adminMode;
    }

    /**
     * An unset property yields an empty string, not null.
     */
    @ModelAttribute("clientTenant")
    public String clientTenant() {
        return clientTenant;
    }
}
