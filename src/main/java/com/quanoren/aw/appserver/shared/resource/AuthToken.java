/*
 * Carries the token returned after authentication: the access token, its lifetime, its type, and
 * the user and client it was issued for. There is a single form for every API version, so
 * getRestApiClass ignores its argument and create reads JSON using the latest version. Values come
 * in through the private constructor, and only the three token fields have setters.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

public class AuthToken
        extends BaseResource<AuthToken>
{
    public static Class<? extends AuthToken> getRestApiClass(RestApiVersion version)
    {
        return AuthToken.class;
    }

    /**
     * Always parses with RestApiVersion.getLatest(), whatever version the caller speaks, because
     * this class has no versioned variants.
     */
    public static AuthToken create(InputStream ins) throws ResourceJsonException
    {
        return fromJson(RestApiVersion.getLatest(),
                new InputStreamReader(ins), AuthToken.class);
    }

    public static AuthToken create(
            String accessToken,
            int expiresIn,
            String tokenType,
            String userId,
            String clientId)
    {
        return new AuthToken(accessToken, expiresIn, tokenType, userId, clientId);
    }

    /**
     * A no-argument constructor lets reflective JSON deserialization create instances even though
     * outside code cannot.
     */
    private AuthToken()
    {
    }

    /**
     * userId and clientId have no setters, so they are assigned directly here and cannot be
     * changed later through this class's methods.
     */
    private AuthToken(String newAccessToken, int newExpiresIn, String newType, String newUserId, String clientId)
    {
        setAccessToken(newAccessToken);
        setTokenType(newType);
        setExpiresIn(newExpiresIn);
        this.userId = newUserId;
        this.clientId = clientId;
    }

    @Override
    public void validate()
    {

    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getTokenType()
    {
        return tokenType;
    }

    public void setTokenType(String tokenType)
    {
        this.tokenType = tokenType;
    }

    public int getExpiresIn()
    {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn)
    {
        this.expiresIn = expiresIn;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getUserId()
    {
        return userId;
    }

    /**
     * The three token fields use snake_case JSON keys through SerializedName, while userId and
     * clientId keep camelCase keys.
     */
    @SerializedName("access_token")
    @Schema(description = "The access token for authentication", required = true)
    private String accessToken;

    @SerializedName("expires_in")
    @Schema(description = "The time that the token expires in", required = true)
    private int expiresIn;

    @SerializedName("token_type")
    @Schema(description = "The type of token", required = true)
    private String tokenType;

    @SerializedName("userId")
    @Schema(description = "The user id")
    private String userId;

    @SerializedName("clientId")
    @Schema(description = "The client id")
    private String clientId;
}
