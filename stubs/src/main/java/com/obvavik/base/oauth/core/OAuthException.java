/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): an OAuth protocol error, with the
 * redirect URI and state it goes back with, when known.
 */
package com.obvavik.base.oauth.core;

import org.jspecify.annotations.Nullable;

public final class OAuthException extends Exception {

  private static final long serialVersionUID = 1L;

  private final OAuthErrorType error;
  private final String description;
  private @Nullable String redirectURI;
  private @Nullable String state;

  private OAuthException(OAuthErrorType error, String description) {
    super(error + ": " + description);
    this.error = error;
    this.description = description;
  }

  public static OAuthException error(OAuthErrorType error) {
    return new OAuthException(error, error.description());
  }

  public static OAuthException error(OAuthErrorType error, String description) {
    return new OAuthException(error, description);
  }

  public static OAuthException newInvalidRequest(String description) {
    return new OAuthException(OAuthErrorType.invalid_request, description);
  }

  public OAuthErrorType getError() {
    return this.error;
  }

  public String getDescription() {
    return this.description;
  }

  public int getResponseStatus() {
    return this.error.status();
  }

  public @Nullable String getRedirectURI() {
    return this.redirectURI;
  }

  public void setRedirectURI(String redirectURI) {
    this.redirectURI = redirectURI;
  }

  public @Nullable String getState() {
    return this.state;
  }

  public OAuthException state(@Nullable String state) {
    this.state = state;
    return this;
  }
}
