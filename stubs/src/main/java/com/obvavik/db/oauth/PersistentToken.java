/*
 * Replaces the maker's library (com.obvavik.db.oauth): a refresh token kept in the
 * persistent_tokens table under the SHA-256 digest of its value. Only a token just issued knows its
 * value.
 */
package com.obvavik.db.oauth;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public final class PersistentToken {

  private final Long id;
  private final Long memberId;
  private final String clientId;
  private final @Nullable String scope;
  private final Date created;
  private final @Nullable Date expires;
  private @Nullable Member member;
  private @Nullable String actualToken;

  PersistentToken(ResultSet rs) throws SQLException {
    this(rs.getLong("id"), rs.getLong("member_id"), rs.getString("client_identifier"), rs.getString("scope"),
        rs.getTimestamp("created"), rs.getTimestamp("expires"));
  }

  private PersistentToken(Long id, Long memberId, String clientId, @Nullable String scope, Date created, @Nullable Date expires) {
    this.id = id;
    this.memberId = memberId;
    this.clientId = clientId;
    this.scope = scope;
    this.created = created;
    this.expires = expires;
  }

  /** Issues a refresh token for the member, expiring after the client's refresh token max age. */
  public static PersistentToken issueRefreshToken(Database db, Client client, Member member, @Nullable String scope)
      throws DatabaseException {
    String token = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    Date created = new Date();
    long maxAge = client.getRefreshTokenMaxAge(TimeUnit.MILLISECONDS);
    Date expires = maxAge > 0 ? new Date(created.getTime() + maxAge) : null;
    long id = db.insert("INSERT INTO persistent_tokens (token_hash, client_id, member_id, scope, created, expires)"
        + " VALUES (?, ?, ?, ?, ?, ?)", Passwords.digest(token), client.getId(), member.getId(), scope, created, expires);
    PersistentToken issued = new PersistentToken(id, member.getId(), client.getIdentifier(), scope, created, expires);
    issued.member = member;
    issued.actualToken = token;
    return issued;
  }

  public void delete(Database db) throws QueryFailedException {
    db.update("DELETE FROM persistent_tokens WHERE id = ?", this.id);
  }

  public Long getId() {
    return this.id;
  }

  public Long getMemberId() {
    return this.memberId;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  void setMember(@Nullable Member member) {
    this.member = member;
  }

  /** @return the identifier of the client the token was issued to. */
  public String getClientId() {
    return this.clientId;
  }

  public @Nullable String getScope() {
    return this.scope;
  }

  public Date getCreated() {
    return this.created;
  }

  public @Nullable Date getExpires() {
    return this.expires;
  }

  /** @return the token's value, known only right after it was issued. */
  public @Nullable String getActualToken() {
    return this.actualToken;
  }
}
