/*
 * Replaces the maker's library (com.obvavik.db.oauth): a registered OAuth client, a row of the
 * clients table. The secret is kept as its SHA-256 digest.
 */
package com.obvavik.db.oauth;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public final class Client {

  public static final long DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS = 3600;

  public static final long DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS = 30 * 24 * 3600;

  private final Database db;
  private @Nullable Long id;
  private String identifier;
  private String name = "";
  private @Nullable Long memberId;
  private @Nullable Member member;
  private @Nullable String redirectURI;
  private @Nullable String clientURI;
  private GrantType grant = GrantType.AUTHORIZATION_CODE;
  private @Nullable String secret;
  private long accessTokenMaxAge = DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS;
  private long refreshTokenMaxAge = DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS;
  private @Nullable String scope;
  private boolean requiresConsent;
  private boolean confidential = true;
  private @Nullable String description;
  private @Nullable String appName;
  private @Nullable String webhookSecret;
  private Date dateCreated = new Date();
  private @Nullable Date dateModified;
  private @Nullable Date lastToken;

  private Client(Database db, String identifier) {
    this.db = db;
    this.identifier = identifier;
  }

  Client(Database db, ResultSet rs) throws SQLException {
    this(db, rs.getString("identifier"));
    this.id = rs.getLong("id");
    this.name = rs.getString("name");
    this.memberId = rs.getObject("member_id", Long.class);
    this.redirectURI = rs.getString("redirect_uri");
    this.clientURI = rs.getString("client_uri");
    this.grant = GrantType.fromValue(rs.getString("grant_type"));
    this.secret = rs.getString("secret");
    this.accessTokenMaxAge = rs.getLong("access_token_max_age");
    this.refreshTokenMaxAge = rs.getLong("refresh_token_max_age");
    this.scope = rs.getString("scope");
    this.requiresConsent = rs.getBoolean("requires_consent");
    this.confidential = rs.getBoolean("confidential");
    this.description = rs.getString("description");
    this.appName = rs.getString("app_name");
    this.webhookSecret = rs.getString("webhook_secret");
    this.dateCreated = rs.getTimestamp("date_created");
    this.dateModified = rs.getTimestamp("date_modified");
    this.lastToken = rs.getTimestamp("last_token");
  }

  /** @return a new client, not inserted yet, with a random identifier that no client uses. */
  public static Client create(Database db) throws QueryFailedException {
    String identifier;
    do {
      identifier = Passwords.randomBytes(8, BinaryFormat.HEX);
    } while (OAuthQuery.getClientByIdentifier(db, identifier) != null);
    return new Client(db, identifier);
  }

  public static boolean isValidIdentifier(String identifier) {
    return identifier.matches("[0-9a-fA-F]{16}");
  }

  /** @return why the redirect URI is not acceptable, or null when it is. */
  public static @Nullable String checkRedirectURI(String redirectURI) {
    try {
      URI uri = new URI(redirectURI);
      if (!uri.isAbsolute()) return "it must be an absolute URI";
      if (uri.getFragment() != null) return "it must not include a fragment";
      return null;
    } catch (URISyntaxException ex) {
      return "it is malformed";
    }
  }

  /** @return true when the URI is the client's registered redirect URI and is acceptable. */
  public boolean isValidRedirectURI(String candidate) {
    return checkRedirectURI(candidate) == null && candidate.equals(this.redirectURI);
  }

  public void insert(Database db) throws QueryFailedException {
    this.id = db.insert("INSERT INTO clients (identifier, name, member_id, redirect_uri, client_uri, grant_type, secret,"
        + " access_token_max_age, refresh_token_max_age, scope, requires_consent, confidential, description, app_name,"
        + " webhook_secret, date_created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        this.identifier, this.name, this.memberId, this.redirectURI, this.clientURI, this.grant.toString(), this.secret,
        this.accessTokenMaxAge, this.refreshTokenMaxAge, this.scope, this.requiresConsent, this.confidential,
        this.description, this.appName, this.webhookSecret, this.dateCreated);
  }

  public void update(Database db) throws QueryFailedException {
    db.update("UPDATE clients SET identifier = ?, name = ?, member_id = ?, redirect_uri = ?, client_uri = ?, grant_type = ?,"
        + " secret = ?, access_token_max_age = ?, refresh_token_max_age = ?, scope = ?, requires_consent = ?, confidential = ?,"
        + " description = ?, app_name = ?, webhook_secret = ?, date_modified = ? WHERE id = ?",
        this.identifier, this.name, this.memberId, this.redirectURI, this.clientURI, this.grant.toString(), this.secret,
        this.accessTokenMaxAge, this.refreshTokenMaxAge, this.scope, this.requiresConsent, this.confidential,
        this.description, this.appName, this.webhookSecret, this.dateModified, this.id);
  }

  public void delete(Database db) throws QueryFailedException {
    db.update("DELETE FROM clients WHERE id = ?", this.id);
  }

  /** Records now as the time the client was last issued a token or code. */
  public void updateLastToken() throws DatabaseException {
    this.lastToken = new Date();
    this.db.update("UPDATE clients SET last_token = ? WHERE id = ?", this.lastToken, this.id);
  }

  public @Nullable Long getId() {
    return this.id;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier.toLowerCase(Locale.ROOT);
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Nullable Long getMemberId() {
    return this.memberId;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public void setMember(@Nullable Member member) {
    this.member = member;
    this.memberId = member != null ? member.getId() : null;
  }

  public @Nullable String getRedirectURI() {
    return this.redirectURI;
  }

  public void setRedirectURI(String redirectURI) {
    this.redirectURI = redirectURI;
  }

  public @Nullable String getClientURI() {
    return this.clientURI;
  }

  public void setClientURI(String clientURI) {
    this.clientURI = clientURI;
  }

  public GrantType getGrantType() {
    return this.grant;
  }

  public void setGrant(GrantType grant) {
    this.grant = grant;
  }

  public void setActualSecret(String secret) {
    this.secret = Passwords.digest(secret);
  }

  public boolean isClientSecret(String secret) {
    return this.secret != null && MessageDigest.isEqual(Passwords.digest(secret).getBytes(StandardCharsets.US_ASCII),
        this.secret.getBytes(StandardCharsets.US_ASCII));
  }

  public long getAccessTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.accessTokenMaxAge, TimeUnit.SECONDS);
  }

  public void setAccessTokenMaxAge(long maxAge, TimeUnit unit) {
    this.accessTokenMaxAge = unit.toSeconds(maxAge);
  }

  public long getRefreshTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.refreshTokenMaxAge, TimeUnit.SECONDS);
  }

  public void setRefreshTokenMaxAge(long maxAge, TimeUnit unit) {
    this.refreshTokenMaxAge = unit.toSeconds(maxAge);
  }

  public @Nullable String getScope() {
    return this.scope;
  }

  public void setScope(@Nullable String scope) {
    this.scope = scope;
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  /** @return the requested scopes that the client may be granted. */
  public Set<Scope> filterScopes(Set<Scope> requested) {
    return Scope.filterScopes(requested, getScopes());
  }

  public boolean requiresConsent() {
    return this.requiresConsent;
  }

  public void setRequiresConsent(boolean requiresConsent) {
    this.requiresConsent = requiresConsent;
  }

  public boolean isConfidential() {
    return this.confidential;
  }

  public void setConfidential(boolean confidential) {
    this.confidential = confidential;
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  public @Nullable String getAppName() {
    return this.appName;
  }

  public void setAppName(@Nullable String appName) {
    this.appName = appName;
  }

  public @Nullable String getWebhookSecret() {
    return this.webhookSecret;
  }

  /** An empty webhook secret is kept as none, null. */
  public void setWebhookSecret(@Nullable String webhookSecret) {
    this.webhookSecret = Strings.isEmpty(webhookSecret) ? null : webhookSecret;
  }

  public Date getDateCreated() {
    return this.dateCreated;
  }

  public @Nullable Date getDateModified() {
    return this.dateModified;
  }

  public void setDateModified(Date dateModified) {
    this.dateModified = dateModified;
  }

  public @Nullable Date getLastToken() {
    return this.lastToken;
  }
}
