/*
 * The parameters of a request to the token endpoint (RFC 6749 sections 4.1.3, 4.3.2, 4.4.2 and 6),
 * with the PKCE verifier of RFC 7636. Each getter returns null when its parameter is absent or
 * empty.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.common.oauth.GrantType;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

final class TokenRequest extends OAuthRequest {

  private TokenRequest(HttpServletRequest request) {
    super(request);
  }

  static TokenRequest newInstance(HttpServletRequest request) {
    return new TokenRequest(request);
  }

  /** @return the grant type, or null when it is absent or unknown. */
  @Nullable GrantType getGrantType() {
    try {
      return GrantType.fromValue(getParameter(OAuthParameter.grant_type));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  @Nullable String getCode() {
    return getParameter(OAuthParameter.code);
  }

  @Nullable String getCodeVerifier() {
    return getParameter(OAuthParameter.code_verifier);
  }

  @Nullable String getRefreshToken() {
    return getParameter(OAuthParameter.refresh_token);
  }

  @Nullable String getUsername() {
    return getParameter(OAuthParameter.username);
  }

  @Nullable String getPassword() {
    return getParameter(OAuthParameter.password);
  }
}
