/*
 * Replaces the maker's library (com.obvavik.db.oauth): look-ups of OAuth clients and persistent
 * (refresh) tokens. Tokens are found by the SHA-256 digest of their value, and expired ones are
 * never returned.
 */
package com.obvavik.db.oauth;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

public final class OAuthQuery {

  private static final String TOKENS = "SELECT t.*, c.identifier AS client_identifier FROM persistent_tokens t"
      + " JOIN clients c ON c.id = t.client_id WHERE (t.expires IS NULL OR t.expires > ?) AND ";

  private OAuthQuery() {
  }

  public static List<Client> listClientsByMemberID(Database db, Long memberId) throws QueryFailedException {
    return withOwners(db, db.query("SELECT * FROM clients WHERE member_id = ? ORDER BY id", rs -> new Client(db, rs), memberId));
  }

  public static int getClientCount(Database db) throws QueryFailedException {
    Integer count = db.first("SELECT COUNT(*) FROM clients", rs -> rs.getInt(1));
    return count != null ? count : 0;
  }

  public static @Nullable Client getClientByName(Database db, String name) throws QueryFailedException {
    return withOwner(db, db.first("SELECT * FROM clients WHERE name = ?", rs -> new Client(db, rs), name));
  }

  public static @Nullable Client getClientByIdentifier(Database db, @Nullable String identifier) throws QueryFailedException {
    if (identifier == null) return null;
    return withOwner(db, db.first("SELECT * FROM clients WHERE identifier = ?", rs -> new Client(db, rs),
        identifier.toLowerCase(Locale.ROOT)));
  }

  /** @return the client with this identifier, else the one with this name. */
  public static @Nullable Client getClient(Database db, String identifierOrName) throws QueryFailedException {
    Client client = getClientByIdentifier(db, identifierOrName);
    return client != null ? client : getClientByName(db, identifierOrName);
  }

  public static List<PersistentToken> listPersistentTokensByClientID(Database db, Long clientId) throws QueryFailedException {
    List<PersistentToken> tokens = db.query(TOKENS + "t.client_id = ?", PersistentToken::new, new Date(), clientId);
    for (PersistentToken token : tokens) token.setMember(DatabaseQuery.getMemberById(db, token.getMemberId()));
    return tokens;
  }

  public static @Nullable PersistentToken getPersistentToken(Database db, long id) throws QueryFailedException {
    return withMember(db, db.first(TOKENS + "t.id = ?", PersistentToken::new, new Date(), id));
  }

  public static @Nullable PersistentToken getPersistentToken(Database db, String token) throws QueryFailedException {
    return withMember(db, db.first(TOKENS + "t.token_hash = ?", PersistentToken::new, new Date(), Passwords.digest(token)));
  }

  /** @return the token only when it was issued to the client with this identifier. */
  public static @Nullable PersistentToken getPersistentToken(Database db, String token, String clientIdentifier)
      throws QueryFailedException {
    return withMember(db, db.first(TOKENS + "t.token_hash = ? AND c.identifier = ?", PersistentToken::new,
        new Date(), Passwords.digest(token), clientIdentifier));
  }

  /** @return true when this call removed the token, false when another one already had. */
  public static boolean consumePersistentToken(Database db, PersistentToken token) throws QueryFailedException {
    return db.update("DELETE FROM persistent_tokens WHERE id = ?", token.getId()) == 1;
  }

  private static List<Client> withOwners(Database db, List<Client> clients) throws QueryFailedException {
    for (Client client : clients) withOwner(db, client);
    return clients;
  }

  private static @Nullable Client withOwner(Database db, @Nullable Client client) throws QueryFailedException {
    if (client != null && client.getMemberId() != null)
      client.setMember(DatabaseQuery.getMemberById(db, client.getMemberId()));
    return client;
  }

  private static @Nullable PersistentToken withMember(Database db, @Nullable PersistentToken token) throws QueryFailedException {
    if (token != null) token.setMember(DatabaseQuery.getMemberById(db, token.getMemberId()));
    return token;
  }
}
