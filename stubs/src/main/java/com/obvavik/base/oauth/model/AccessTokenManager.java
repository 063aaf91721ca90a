/*
 * Replaces the maker's library (com.obvavik.base.oauth.model): the access tokens of this server,
 * in memory. Expired tokens are dropped when met.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.Scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class AccessTokenManager {

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /** @throws OAuthException when the scope holds a value that is no scope. */
  public AccessToken issue(Client client, long memberId, String scope, boolean reusable) throws OAuthException {
    if (Scope.fromDelimitedString(scope).contains(Scope.UNKNOWN))
      throw OAuthException.error(OAuthErrorType.invalid_scope, "One of the values in scope is not supported");
    String value = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    AccessToken token = new AccessToken(value, client.getIdentifier(), memberId, scope,
        client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS), reusable);
    this.tokens.put(value, token);
    return token;
  }

  /** @return a live reusable token of the client for the member with the same scope, or null. */
  public @Nullable AccessToken getReusable(Client client, long memberId, String scope) {
    for (AccessToken t : this.tokens.values()) {
      if (t.isReusable() && !t.isExpired() && t.getMemberId() == memberId
          && t.getClientId().equals(client.getIdentifier()) && t.scope().equals(scope)) return t;
    }
    return null;
  }

  /** @return the live token with this value, or null. */
  public @Nullable AccessToken get(String token) {
    AccessToken t = this.tokens.get(token);
    if (t != null && t.isExpired()) {
      this.tokens.remove(token);
      return null;
    }
    return t;
  }

  /** @return the live token with this value held by the client, or null. */
  public @Nullable AccessToken getIfMatch(String token, String clientId) {
    AccessToken t = get(token);
    return t != null && t.getClientId().equals(clientId) ? t : null;
  }

  /** @return the revoked token, or null when none has this value. */
  public @Nullable AccessToken revoke(String token) {
    return this.tokens.remove(token);
  }

  /**
   * Revokes the first token whose value matches the pattern, where '*' stands for any characters.
   *
   * @param clientId only tokens of this client, or of any client when empty
   * @param memberId only tokens of this member, or of any member when negative
   */
  public @Nullable AccessToken revoke(String pattern, String clientId, long memberId) {
    Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
    for (AccessToken t : this.tokens.values()) {
      if (regex.matcher(t.token()).matches() && (clientId.isEmpty() || t.getClientId().equals(clientId))
          && (memberId < 0 || t.getMemberId() == memberId) && this.tokens.remove(t.token(), t)) return t;
    }
    return null;
  }

  /** @return how many tokens of the client were revoked. */
  public int revokeForClient(String clientId) {
    return revokeIf(t -> t.getClientId().equals(clientId));
  }

  public int revokeForClientAndMember(String clientId, long memberId) {
    return revokeIf(t -> t.getClientId().equals(clientId) && t.getMemberId() == memberId);
  }

  public int revokeForMember(long memberId) {
    return revokeIf(t -> t.getMemberId() == memberId);
  }

  private int revokeIf(Predicate<AccessToken> condition) {
    int count = 0;
    for (AccessToken t : this.tokens.values()) {
      if (condition.test(t) && this.tokens.remove(t.token(), t)) count++;
    }
    return count;
  }
}
