/*
 * Revokes an OAuth token on behalf of an authenticated client. doPost authenticates the client,
 * requires a token value, then tries access-token and refresh-token revocation in the order chosen
 * by the hint, stopping at the first success. When no OAuthException or DatabaseException is
 * thrown the reply is 200 with Cache-Control no-store, whether or not anything was revoked.
 * Protocol errors become JSON error bodies with the exception's status. Database errors become a
 * JSON server_error.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles OAuth 2.0 token revocation (RFC 7009).
 *
 * <p>Accepts a POST request with a {@code token} parameter and optional
 * {@code token_type_hint}. The requesting client is identified by its
 * {@code client_id}; confidential clients must also supply a matching
 * {@code client_secret}.
 *
 * <p>Lookup order depends on {@code token_type_hint}:
 * <ul>
 *   <li>{@code refresh_token} — try refresh tokens first</li>
 *   <li>anything else (including absent) — try access tokens first</li>
 * </ul>
 *
 * <p>The servlet responds with HTTP 200 on success, regardless of
 * whether the supplied token was valid (RFC 7009 §2.2). Errors with
 * status 401 include a {@code WWW-Authenticate} header. Errors use the
 * JSON-body shape.
 */
public final class RevocationServlet extends HttpServlet {

  private static final long serialVersionUID = 3151690511827797283L;

  private static final Logger LOGGER = LoggerFactory.getLogger(RevocationServlet.class);

  /**
   * Sent as the WWW-Authenticate challenge only on 401 error responses.
   */
  private static final String BASIC_CHALLENGE = "Basic realm=\"ObvaVik OAuth\"";

  enum TokenType { ACCESS_TOKEN, REFRESH_TOKEN }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {

    WebRequest wr = new WebRequest(req, res);
    RevocationRequest oauth = new RevocationRequest(req);

    Database db = wr.getDatabase();
    // Returns without writing a response when no database is available.
    if (db == null) return;
    // try-with-resources closes the database on every path, including error responses.
    try (db) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // Client authentication runs before the token check, so a request from an unknown client
        // with no token reports invalid_client.
        Client client = authenticateClient(db, oauth);

        String token = oauth.getToken();
        if (Strings.isEmpty(token))
          throw OAuthException.newInvalidRequest("Missing token parameter value");

        // With hint refresh_token and a value that is actually an access token, the refresh lookup
        // returns false and the access token is then revoked. If neither kind matches, the loop
        // ends and the reply is still 200.
        for (TokenType type : lookupOrder(oauth.getTokenTypeHint())) {
          boolean revoked = (type == TokenType.ACCESS_TOKEN)
              ? revokeAccessToken(AccessTokenManager.singleton(), token, client.getIdentifier())
              : revokeRefreshToken(db, tr, token, client);
          if (revoked) break;
        }

        // A refresh-token revocation has already committed its delete inside revokeRefreshToken.
        // An access-token revocation works through AccessTokenManager, outside this transaction.
        tr.abort();

        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader("Cache-Control", "no-store");

      } catch (OAuthException ex) {
        tr.abort();
        SecurityLog.warn(SecurityLog.EventType.OAUTH,
            "OAuth token revocation refused: {}", ex.getDescription());
        OAuthErrorResponse r = new OAuthErrorResponse(ex.getResponseStatus()).error(ex);
        // Adds the Basic challenge header only when the exception maps to status 401.
        if (ex.getResponseStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
          r.challenge(BASIC_CHALLENGE);
        }
        r.toJSONMessage(res);

      } catch (DatabaseException ex) {
        // Only DatabaseException is caught here. Other runtime exceptions leave this method after
        // the database is closed.
        tr.abort();
        LOGGER.error("Unable to revoke token caused by Internal error: {}", ex.getMessage(), ex);
        OAuthException error = OAuthException.error(OAuthErrorType.server_error);
        new OAuthErrorResponse(error.getResponseStatus()).error(error).toJSONMessage(res);
      }
    }
  }

  /**
   * Authenticates the requesting client from its client_id; confidential
   * clients must also supply a matching client_secret.
   */
  private static Client authenticateClient(Database db, RevocationRequest oauth)
      throws OAuthException, DatabaseException {
    // An empty id gives its own description. An unknown id and a wrong or missing secret share one
    // description. Public clients pass on the client_id alone.
    String clientId = oauth.getClientId();

    if (Strings.isEmpty(clientId)) {
      throw OAuthException.error(OAuthErrorType.invalid_client, "Client authentication required");
    }

    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      throw OAuthException.error(OAuthErrorType.invalid_client, "Client authentication failed");
    }
    if (client.isConfidential()) {
      String secret = oauth.getClientSecret();
      if (secret == null || !client.isClientSecret(secret)) {
        throw OAuthException.error(OAuthErrorType.invalid_client, "Client authentication failed");
      }
    }
    return client;
  }

  /**
   * Lookup order: refresh tokens first if the hint is {@code refresh_token},
   * access tokens first otherwise.
   */
  static List<TokenType> lookupOrder(@Nullable String hint) {
    // The comparison is exact and case-sensitive, so "Refresh_Token" or a null hint puts access
    // tokens first. Both lists hold both types, so each kind is tried at most once.
    if ("refresh_token".equals(hint))
      return List.of(TokenType.REFRESH_TOKEN, TokenType.ACCESS_TOKEN);
    return List.of(TokenType.ACCESS_TOKEN, TokenType.REFRESH_TOKEN);
  }

  /**
   * Revoke an access token only if it is held by the requesting client
   * (RFC 7009 §2.1).
   *
   * @return {@code true} once an access token was revoked for this client
   */
  static boolean revokeAccessToken(AccessTokenManager tokens, String token, String clientId) {
    // getIfMatch limits revocation to tokens held by this client. If revoke then returns null,
    // false is returned and the caller tries the next type.
    AccessToken t = tokens.getIfMatch(token, clientId);
    if (t == null) return false;
    AccessToken revoked = tokens.revoke(token);
    if (revoked == null) return false;
    SecurityLog.info(SecurityLog.EventType.OAUTH,
        "OAuth access token revoked by client {} for member {}", clientId, revoked.getMemberId());
    return true;
  }

  /** Returns true once a refresh token was revoked (and its access tokens too). */
  private static boolean revokeRefreshToken(Database db, Transaction tr,
      String token, Client client) throws DatabaseException {
    // The lookup is scoped to this client's identifier. The member id is read before the delete so
    // it can be used afterwards.
    PersistentToken rt = OAuthQuery.getPersistentToken(db, token, client.getIdentifier());
    if (rt == null) return false;
    Long memberId = rt.getMemberId();
    rt.delete(db);
    // The delete is committed before the cascade, so it persists whatever revokeForClientAndMember
    // does. Access tokens are cascaded only when a member id exists; otherwise 0 is logged.
    tr.commit();
    int cascaded = 0;
    if (memberId != null) {
      cascaded = AccessTokenManager.singleton()
          .revokeForClientAndMember(client.getIdentifier(), memberId);
    }
    SecurityLog.info(SecurityLog.EventType.OAUTH,
        "OAuth refresh token revoked by client {} for member {} ({} access tokens revoked)",
        client.getIdentifier(), memberId, cascaded);
    return true;
  }

  /**
   * Adds the token and token_type_hint parameters to those read by OAuthRequest. Both return null
   * when absent.
   */
  static final class RevocationRequest extends OAuthRequest {

    RevocationRequest(HttpServletRequest request) {
      super(request);
    }

    @Nullable String getToken() {
      return getParameter(OAuthParameter.token);
    }

    @Nullable String getTokenTypeHint() {
      return getParameter(OAuthParameter.token_type_hint);
    }
  }

}
