/*
 * Replaces the maker's library (com.obvavik.base.oauth.model): an authorization code issued to a
 * client for a member, with its redirect URI, scope and PKCE challenge.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.oauth.Scope;

import java.util.Date;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class AuthorizationCode {

  final String code;
  final String clientId;
  final String redirectURI;
  final long memberId;
  final String scope;
  final @Nullable String challenge;
  final @Nullable String challengeMethod;
  final long created = System.currentTimeMillis();
  final long expires;

  AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope,
      @Nullable String challenge, @Nullable String challengeMethod, long maxAgeMillis) {
    this.code = code;
    this.clientId = clientId;
    this.redirectURI = redirectURI;
    this.memberId = memberId;
    this.scope = scope;
    this.challenge = challenge;
    this.challengeMethod = challengeMethod;
    this.expires = this.created + maxAgeMillis;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  boolean isExpired() {
    return System.currentTimeMillis() >= this.expires;
  }

  /** @param purpose what the code's manager issues codes for, printed when known. */
  public void print(OutputPrinter out, @Nullable String purpose) {
    out.startObject("authorization-code");
    out.field("code", this.code);
    out.field("purpose", purpose);
    out.field("client", this.clientId);
    out.field("member-id", this.memberId);
    out.field("redirect-uri", this.redirectURI);
    out.field("scope", this.scope);
    out.field("code-challenge-method", this.challengeMethod);
    out.field("created", new Date(this.created));
    out.field("expires", new Date(this.expires));
    out.field("expired", isExpired());
    out.endObject();
  }
}
