/*
 * Replaces the maker's library (com.obvavik.base.oauth.model): the authorization codes of one
 * purpose, in memory, each valid for ten minutes and exchanged at most once. A code with a PKCE
 * challenge is exchanged only with the verifier whose SHA-256 digest, base64url, is the challenge.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public final class CodeManager {

  private static final long MAX_AGE = TimeUnit.MINUTES.toMillis(10);

  private static final CodeManager OAUTH = new CodeManager("oauth");

  private final String purpose;
  private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();
  private volatile @Nullable OffsetDateTime lastPurged;

  private CodeManager(String purpose) {
    this.purpose = purpose;
  }

  /** @return the manager of the codes of the OAuth authorization code grant. */
  public static CodeManager oauth() {
    return OAUTH;
  }

  public static List<CodeManager> all() {
    return List.of(OAUTH);
  }

  public String purpose() {
    return this.purpose;
  }

  public String issue(String clientId, @Nullable String redirectURI, long memberId, String scope) throws OAuthException {
    return issue(clientId, redirectURI, memberId, scope, null, null);
  }

  /** @throws OAuthException when there is no redirect URI to bind the code to. */
  public String issue(String clientId, @Nullable String redirectURI, long memberId, String scope,
      @Nullable String challenge, @Nullable String challengeMethod) throws OAuthException {
    if (redirectURI == null || redirectURI.isEmpty())
      throw OAuthException.error(OAuthErrorType.invalid_request, "An authorization code needs a redirect URI");
    String code = Passwords.randomBytes(24, BinaryFormat.BASE_64_URL);
    this.codes.put(code, new AuthorizationCode(code, clientId, redirectURI, memberId, scope, challenge, challengeMethod, MAX_AGE));
    return code;
  }

  /** @return the live code, or null. */
  public @Nullable AuthorizationCode get(@Nullable String code) {
    AuthorizationCode ac = code != null ? this.codes.get(code) : null;
    return ac != null && !ac.isExpired() ? ac : null;
  }

  /** @return every code held, expired ones included until purged. */
  public Collection<AuthorizationCode> getCodes() {
    return new ArrayList<>(this.codes.values());
  }

  /**
   * Removes and returns the live code when it was issued to the client for the redirect URI and the
   * verifier answers its PKCE challenge.
   */
  public @Nullable AuthorizationCode consumeIfMatch(@Nullable String code, String clientId, String redirectURI,
      @Nullable String verifier) {
    AuthorizationCode ac = get(code);
    if (ac == null || !ac.clientId.equals(clientId) || !ac.redirectURI.equals(redirectURI)) return null;
    if (ac.challenge != null && (verifier == null || !ac.challenge.equals(s256(verifier)))) return null;
    return this.codes.remove(ac.code, ac) ? ac : null;
  }

  /** @return how many expired codes were removed. */
  public int purge() {
    int count = removeIf(AuthorizationCode::isExpired);
    this.lastPurged = OffsetDateTime.now();
    return count;
  }

  /** @return how many codes were removed. */
  public int clear() {
    return removeIf(ac -> true);
  }

  public @Nullable OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  public int revokeForClient(String clientId) {
    return removeIf(ac -> ac.clientId.equals(clientId));
  }

  /** @return how many codes meeting the condition this call removed. */
  private int removeIf(Predicate<AuthorizationCode> condition) {
    int count = 0;
    for (AuthorizationCode ac : this.codes.values()) {
      if (condition.test(ac) && this.codes.remove(ac.code, ac)) count++;
    }
    return count;
  }

  private static String s256(String verifier) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return BinaryFormat.BASE_64_URL.encode(digest);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
