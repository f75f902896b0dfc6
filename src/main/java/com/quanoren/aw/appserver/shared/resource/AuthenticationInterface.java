/*
 * Read-only view of a login request's fields: credentials, grant type, client identity and
 * version, initial token and provider id.
 */
package com.quanoren.aw.appserver.shared.resource;

/**
 * The login request, as the REST API and the MAPI each write it.
 */
public interface AuthenticationInterface {
    String getUsername();

    String getPassword();

    String getUniqueId();

    String getGrantType();

    String getClientNickname();

    String getClientType();

    String getVersion();

    String getClientId();

    String getInitialToken();

    String getProviderId();
}
