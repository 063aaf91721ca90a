/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): an OAuth error answer, with the
 * error, its description and the state of the request.
 */
package com.obvavik.base.oauth.core;

public final class OAuthErrorResponse extends OAuthResponse {

  public OAuthErrorResponse(int status) {
    super(status);
  }

  public OAuthErrorResponse error(OAuthException ex) {
    set("error", ex.getError().name());
    set("error_description", ex.getDescription());
    set("state", ex.getState());
    return this;
  }

  /** Adds the WWW-Authenticate challenge. */
  public OAuthErrorResponse challenge(String challenge) {
    header("WWW-Authenticate", challenge);
    return this;
  }
}
