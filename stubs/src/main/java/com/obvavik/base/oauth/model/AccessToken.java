/*
 * Replaces the maker's library (com.obvavik.base.oauth.model): an access token issued to a client
 * for a member, kept in memory until it expires or is revoked.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class AccessToken {

  private final String token;
  private final String clientId;
  private final long memberId;
  private final String scope;
  private final long created;
  private final long maxAge;
  private final boolean reusable;

  AccessToken(String token, String clientId, long memberId, String scope, long maxAgeMillis, boolean reusable) {
    this.token = token;
    this.clientId = clientId;
    this.memberId = memberId;
    this.scope = scope;
    this.created = System.currentTimeMillis();
    this.maxAge = maxAgeMillis;
    this.reusable = reusable;
  }

  public String token() {
    return this.token;
  }

  public String getClientId() {
    return this.clientId;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public String scope() {
    return this.scope;
  }

  public long maxAge(TimeUnit unit) {
    return unit.convert(this.maxAge, TimeUnit.MILLISECONDS);
  }

  boolean isReusable() {
    return this.reusable;
  }

  boolean isExpired() {
    return System.currentTimeMillis() >= this.created + this.maxAge;
  }

  /** @param showToken whether the token's value is printed. */
  public void print(OutputPrinter out, boolean showToken) {
    out.startObject("access-token");
    if (showToken) out.field("token", this.token);
    out.field("client", this.clientId);
    out.field("member-id", this.memberId);
    out.field("scope", this.scope);
    out.field("created", new Date(this.created));
    out.field("expires", new Date(this.created + this.maxAge));
    out.endObject();
  }
}
