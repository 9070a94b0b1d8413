package com.lantara.android.sdk.model;

import java.util.Date;

/** A signed-in session: its tokens, when the access token expires, and its user. */
public class Session {

    private String accessToken;
    private String refreshToken;
    private Date expiresAt;
    private User user;

    public String getAccessToken() { return accessToken; }

    public String getRefreshToken() { return refreshToken; }

    public Date getExpiresAt() { return expiresAt; }

    public User getUser() { return user; }
}
