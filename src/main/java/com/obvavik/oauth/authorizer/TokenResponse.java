/*
 * The answer of the token endpoint (RFC 6749 section 5.1), with the OpenID Connect ID token when
 * one was made.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

final class TokenResponse extends OAuthResponse {

  TokenResponse(int status) {
    super(status);
  }

  TokenResponse setAccessToken(String token) {
    set("access_token", token);
    return this;
  }

  TokenResponse setTokenType(String type) {
    set("token_type", type);
    return this;
  }

  /** The lifetime is sent in seconds. */
  TokenResponse setExpiresIn(long expiresIn, TimeUnit unit) {
    set("expires_in", unit.toSeconds(expiresIn));
    return this;
  }

  TokenResponse setRefreshToken(String token) {
    set("refresh_token", token);
    return this;
  }

  TokenResponse setScope(String scope) {
    set("scope", scope);
    return this;
  }

  TokenResponse setIDToken(String token) {
    set("id_token", token);
    return this;
  }
}
