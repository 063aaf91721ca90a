/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): the parameters of an OAuth request.
 * The client authenticates with HTTP Basic (RFC 6749 section 2.3.1), else with the client_id and
 * client_secret parameters.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.db.oauth.Scope;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public class OAuthRequest {

  private final HttpServletRequest request;
  private @Nullable String basicId;
  private @Nullable String basicSecret;

  public OAuthRequest(HttpServletRequest request) {
    this.request = request;
    String header = request.getHeader("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      try {
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon > 0) {
          this.basicId = URLDecoder.decode(pair.substring(0, colon), StandardCharsets.UTF_8);
          this.basicSecret = URLDecoder.decode(pair.substring(colon + 1), StandardCharsets.UTF_8);
        }
      } catch (IllegalArgumentException ex) {
        // Not Basic credentials: the client is read from the parameters
      }
    }
  }

  /** @return the parameter's value, or null when it is absent or empty. */
  public @Nullable String getParameter(OAuthParameter parameter) {
    String value = this.request.getParameter(parameter.name());
    return value != null && !value.isEmpty() ? value : null;
  }

  public @Nullable String getClientId() {
    return this.basicId != null ? this.basicId : getParameter(OAuthParameter.client_id);
  }

  public @Nullable String getClientSecret() {
    return this.basicId != null ? this.basicSecret : getParameter(OAuthParameter.client_secret);
  }

  public @Nullable String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }
}
