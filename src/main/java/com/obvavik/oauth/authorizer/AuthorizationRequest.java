/*
 * The parameters of a request to the authorization endpoint (RFC 6749 section 4.1.1), with the
 * PKCE challenge of RFC 7636. Each getter returns null when its parameter is absent or empty.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.ResponseType;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

final class AuthorizationRequest extends OAuthRequest {

  private AuthorizationRequest(HttpServletRequest request) {
    super(request);
  }

  static AuthorizationRequest newInstance(HttpServletRequest request) {
    return new AuthorizationRequest(request);
  }

  @Nullable String getState() {
    return getParameter(OAuthParameter.state);
  }

  /** @return the response type, or null when it is absent or unknown. */
  @Nullable ResponseType getResponseType() {
    return ResponseType.fromValue(getParameter(OAuthParameter.response_type));
  }

  @Nullable String getCodeChallenge() {
    return getParameter(OAuthParameter.code_challenge);
  }

  @Nullable String getCodeChallengeMethod() {
    return getParameter(OAuthParameter.code_challenge_method);
  }
}
