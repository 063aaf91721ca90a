/*
 * The answer of the authorization endpoint (RFC 6749 section 4.1.2): the code, the state of the
 * request and the granted scope, sent to the client's redirect URI.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthResponse;

import org.jspecify.annotations.Nullable;

final class AuthorizationResponse extends OAuthResponse {

  AuthorizationResponse(int status, @Nullable String state) {
    super(status);
    set("state", state);
  }

  AuthorizationResponse setCode(String code) {
    set("code", code);
    return this;
  }

  AuthorizationResponse setScope(String scope) {
    set("scope", scope);
    return this;
  }
}
