/*
 * Handles POST requests to the OAuth token endpoint. It authenticates the client, checks the
 * requested grant type against the client's registration, and resolves the member from an
 * authorization code, a password, the client's delegated member or a consumed refresh token. It
 * then issues or reuses an access token, and can add a rotated refresh token and an OpenID ID
 * token, all inside one transaction. The order of steps matters: a refresh token is consumed
 * before scopes are computed, because the scopes come from it. An OAuthException becomes a 400
 * JSON error, while database and runtime failures become a generic server_error.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.oauth.openid.IDToken;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.oauth.Scope;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; everything flows through local variables and static helpers, so one
 * instance can serve concurrent requests.
 */
public final class TokenServlet extends HttpServlet {

  private static final long serialVersionUID = 9193045986283724322L;

  private static final Logger LOGGER = LoggerFactory.getLogger(TokenServlet.class);

  /**
   * Only unchecked exceptions reach this catch, because token handles OAuthException and
   * DatabaseException itself.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    // Make sure we catch errors to return proper HTTP code
    try {
      token(req, res);
    } catch (RuntimeException ex) {
      handleError(res, ex);
    }
  }

  private void token(HttpServletRequest req, HttpServletResponse res) {
    // The database comes from the web request wrapper, and the guard below returns without writing
    // anything when it yields none.
    WebRequest wr = new WebRequest(req, res);
    Database db = wr.getDatabase();
    if (db == null) return;
    // Try-with-resources closes the database on every exit path, including both catch branches
    // below.
    try (db) {
      Transaction tr = new Transaction(db);
      // Stays null until the client has been found and its secret verified, so security log
      // entries name a client only once it is authenticated.
      String verifiedClientId = null;
      try {
        tr.begin();
        TokenRequest oauth = TokenRequest.newInstance(req);
        // Retrieve client ID (shouldn't be null)
        String clientId = oauth.getClientId();
        Client client = OAuthQuery.getClientByIdentifier(db, clientId);
        // Throws when the client is unknown, so client is non-null from here on. A null result
        // marks a public client, which later blocks OpenID.
        byte[] secret = verifiedClientSecret(oauth.getClientSecret(), client);
        // Let the client ID be written in security log error entries
        verifiedClientId = client.getIdentifier();
        // Check grant type exists (not null compatible with client registered)
        GrantType grantType = oauth.getGrantType();
        // Runs before any code or refresh token is consumed, so a client using a grant it is not
        // registered for fails without side effects.
        if (!isAuthorizedClient(grantType, client))
          throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unauthorized for this grant type");
        // Refresh token rotation: Consume Old RefreshToken for Grant Refresh Token (before Scopes)
        ConsumedRefreshToken consumed = grantType == GrantType.REFRESH_TOKEN
            ? consumeRefreshToken(db, client, oauth) : null;
        // Access Scopes
        Set<Scope> scopes = getDefaultScopes(oauth, client, consumed);
        // Apply the requested scopes to the default scopes
        boolean updatedScope = false;
        // Without a scope parameter, the default scopes are used unchanged and updatedScope stays
        // false. With one, only requested scopes also present in the defaults are kept, as decided
        // by filterScopes.
        if (oauth.getParameter(OAuthParameter.scope) != null) {
          scopes = Scope.filterScopes(oauth.getScopes(), scopes);
          updatedScope = !scopes.equals(oauth.getScopes());
        }
        // For AUTHORIZATION_CODE this consumes the code, so getDefaultScopes has already read the
        // code's scopes before this call. For REFRESH_TOKEN the member comes from the consumed
        // token.
        Member member = getMember(db, grantType, client, oauth, SecurityUtils.getRemoteIP(req), consumed);
        // A valid grant still fails for a disabled or unactivated account, before any refresh or
        // access token is created.
        checkMemberState(member);
        long memberId = member.getId();
        // Create refresh token for eligible grant types using the normalized scopes
        String normalizedScopes = Scope.normalize(scopes);
        // Receives the normalized scope string, so the stored refresh token and the access token
        // carry the same scope text.
        PersistentToken refreshToken = getNewRefreshToken(db, grantType, member, client, normalizedScopes, consumed);
        AccessTokenManager tokens = AccessTokenManager.singleton();
        AccessToken accessToken = null;
        // Access tokens issued for PASSWORD and CLIENT_CREDENTIALS grants can be reused
        boolean reusable = grantType == GrantType.PASSWORD || grantType == GrantType.CLIENT_CREDENTIALS;
        // Tracks whether an existing token was returned, which later decides whether login time
        // and security events are recorded.
        boolean reusedExisting = false;
        if (reusable) {
          // Reuse an existing access token for the same client, member and scopes if any
          accessToken = tokens.getReusable(client, memberId, normalizedScopes);
          reusedExisting = accessToken != null;
        }
        // Also reached when reuse was allowed but nothing matched. The reusable flag is passed
        // along so later PASSWORD or CLIENT_CREDENTIALS requests can find this token.
        if (accessToken == null) {
          accessToken = tokens.issue(client, memberId, normalizedScopes, reusable);
        }
        // Do not re write user lastlogin if got same token
        if (!reusedExisting) {
          // Runs only for newly issued tokens, so repeated password or client-credential requests
          // that reuse a token do not touch the last login.
          member.setLastLogin(new Date());
          SecurityLog.setupUser(member);
          // Warn if a password grant was used for a member who requires MFA
          if (grantType == GrantType.PASSWORD && MFA.isRequired(db, member)) {
            // A warning rather than a failure: the token is still issued for the password grant
            // even when the member has MFA enabled.
            SecurityLog.warn(SecurityLog.EventType.OAUTH,
                "OAuth token created by password grant without MFA");
          } else {
            SecurityLog.info(SecurityLog.EventType.OAUTH, "OAuth token created");
          }
        }
        // Expiry is reported in seconds from the token's own max age, with the bearer token type.
        TokenResponse response = new TokenResponse(HttpServletResponse.SC_OK)
            .setAccessToken(accessToken.token())
            .setExpiresIn(accessToken.maxAge(TimeUnit.SECONDS), TimeUnit.SECONDS)
            .setTokenType("bearer");
        // A refresh token exists only when getNewRefreshToken issued one for this client and
        // grant.
        if (refreshToken != null) {
          assert (refreshToken.getActualToken() != null);
          response.setRefreshToken(refreshToken.getActualToken());
        }
        // The scope field is added to the response only when updatedScope was set during scope
        // filtering.
        if (updatedScope) response.setScope(Scope.join(" ", scopes));
        // An ID token is produced only when the final scope set, after filtering, contains the
        // openid scope.
        if (scopes.contains(Scope.OPENID)) {
          // IDToken signed with the SYMMETRIC client secret can only be validated by a
          // confidential client, which proves it knows the secret
          if (secret == null)
            throw OAuthException.error(OAuthErrorType.invalid_request, "OpenID Connect requires a confidential client");
          // The subject identifier is the member ID
          String subject = Long.toString(memberId);
          // Generate ID TOKEN
          ClaimsProvider provider = new ClaimsProvider();
          // Claims are gathered for the member and limited by the granted scopes.
          JWTClaimSet claimSet = provider.getClaims(db, memberId, scopes);
          // Signed with HS256 using the client secret bytes. The expiry is in seconds.
          IDToken token = new IDToken.Builder(claimSet).iss("https://self-issued.me")
              .sub(subject)
              .aud(client.getIdentifier())
              .exp((System.currentTimeMillis() / 1000) + 3600) // Expires in a hour
              .build(JWTAlgorithm.HS256, secret);
          response.setIDToken(token.token());
        }
        // The commit happens before anything is written, so a DatabaseException raised here
        // produces a server_error instead of a success body.
        tr.commit();

        response.toJSONMessage(res);

      } catch (OAuthException ex) {
        // Aborts the transaction so none of the work begun for this request is committed.
        tr.abort();
        // The client identifier is appended only when the failure happened after client
        // authentication.
        if (verifiedClientId != null)
          SecurityLog.warn(SecurityLog.EventType.OAUTH, "{} (client {})", ex.getMessage(), verifiedClientId);
        else
          SecurityLog.warn(SecurityLog.EventType.OAUTH, ex.getMessage());

        // Every OAuth failure, including unknown client and bad credentials, is answered with HTTP
        // 400 and the exception's error details.
        OAuthResponse r = new OAuthErrorResponse(HttpServletResponse.SC_BAD_REQUEST).error(ex);
        r.toJSONMessage(res);
      } catch (DatabaseException ex) {
        tr.abort();
        // Database failures are logged and reported with the same generic server_error used for
        // runtime exceptions.
        handleError(res, ex);
      }
    }
  }

  /**
   * Resolves and authenticates the client of a /token request.
   *
   * @param secret The secret supplied in the request (may be null for public clients).
   * @param client The client matching the client_id, null if unknown.
   *
   * @return The client secret bytes for a verified confidential client, null for a verified public client
   *
   * @throws OAuthException If the client is unknown or the credentials do not match.
   */
  private static byte @Nullable [] verifiedClientSecret(@Nullable String secret, @Nullable Client client) throws OAuthException {
    // The unknown-client check comes first, so an unknown client_id and a wrong secret give
    // different messages.
    if (client == null)
      throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unknown client");
    // Public client: no secret to verify
    if (!client.isConfidential())
      return null;
    // Confidential client: always require and verify the secret
    if (secret != null && client.isClientSecret(secret))
      return secret.getBytes();
    // Reached only for a confidential client whose secret is missing or does not match.
    throw OAuthException.error(OAuthErrorType.unauthorized_client, "Incorrect credentials");
  }

  /**
   * All three conditions must hold. For example, a confidential AUTHORIZATION_CODE client with a
   * refresh max age of zero minutes gets no refresh tokens.
   */
  static boolean issuesRefreshTokens(Client client) {
    return client.getRefreshTokenMaxAge(TimeUnit.MINUTES) > 0
        // A resource-owner-less grant does not take a part in a refresh token
        && client.getGrantType() != GrantType.CLIENT_CREDENTIALS
        // Public client cannot ask for a refresh token
        && client.isConfidential();
  }

  /**
   * For example, a client registered for AUTHORIZATION_CODE may also use REFRESH_TOKEN if
   * confidential, but a public client is refused at the first check.
   */
  static boolean isAuthorizedClient(GrantType grantType, Client client) {
    // Public clients do not have a client secret and therefore cannot use the refresh token or password grants
    if ((GrantType.REFRESH_TOKEN == grantType ||
        GrantType.PASSWORD == grantType) && !client.isConfidential())
      return false;
    // Check client grant
    return switch (client.getGrantType()) {
      // The REFRESH_TOKEN grant is allowed only for clients registered with a grant that can yield
      // a refresh token.
      case AUTHORIZATION_CODE -> GrantType.AUTHORIZATION_CODE == grantType
          || GrantType.REFRESH_TOKEN == grantType;
      case PASSWORD -> GrantType.PASSWORD == grantType
          || GrantType.REFRESH_TOKEN == grantType;
      // The client credentials grant also requires a confidential client.
      case CLIENT_CREDENTIALS -> GrantType.CLIENT_CREDENTIALS == grantType && client.isConfidential();
      // Any other registered grant type refuses every request.
      default -> false;
    };
  }

  /**
   * @return The member representing the identifier.
   *
   * @throws OAuthException If no member found.
   */
  private static Member getMember(Database db, GrantType grantType, Client client, TokenRequest oauth, String remoteIP, @Nullable ConsumedRefreshToken consumed) throws OAuthException, DatabaseException {
    // Each grant type has its own way of finding the member. Any grant not listed is rejected as
    // invalid_grant.
    return switch (grantType) {
      case AUTHORIZATION_CODE -> memberFromAuthorizationCode(db, client, oauth);
      case PASSWORD ->  memberFromPassword(db, oauth, remoteIP);
      case CLIENT_CREDENTIALS -> memberFromClientCredentials(client);
      case REFRESH_TOKEN -> {
        // Guards the case where no consumed token was passed, so a refresh grant never proceeds
        // without a member.
        if (consumed == null)
          throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
        yield consumed.member();
      }
      default -> throw OAuthException.error(OAuthErrorType.invalid_grant, "The provided authorization grant or refresh token is invalid");
    };
  }

  /**
   * Rejects tokens requested for an account that is disabled or not yet activated.
   *
   * @throws OAuthException {@code invalid_grant} if the account is disabled or
   *                        not activated.
   */
  static void checkMemberState(Member member) throws OAuthException {
    // The disabled check comes first, so an account both disabled and unactivated reports "Member
    // disabled".
    if (MemberRule.isMemberDisabled(member))
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Member disabled");
    if (!MemberRule.isMemberActivated(member))
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Member not activated");
  }

  /**
   * Retrieves the member bound to the authorization code of the request.
   *
   * @param db The database connection to use
   * @return The member bound to the authorization code
   */
  private static Member memberFromAuthorizationCode(Database db, Client client, TokenRequest oauth) throws OAuthException, DatabaseException {
    // A missing code is passed on unchanged and left for consumeIfMatch to reject.
    String code = oauth.getCode();
    // Fall back to the redirect URI registered for the client if none was supplied
    String redirectURI = oauth.getRedirectURI();
    // Falls back only when the request omits redirect_uri. A supplied value is used as is and must
    // match the code's own.
    if (redirectURI == null) {
      redirectURI = client.getRedirectURI();
      if (redirectURI == null || redirectURI.isEmpty())
        throw OAuthException.error(
          OAuthErrorType.invalid_request,
          "Missing redirect_uri and no redirect URI registered for this client"
        );
    }
    // The code must match the client, the redirect URI and the PKCE code_verifier,
    // and is consumed so that it can only be exchanged for a token once.
    CodeManager codes = CodeManager.oauth();
    // Yields null when the code, client, redirect URI or code_verifier does not match, which
    // becomes invalid_grant.
    AuthorizationCode ac = codes.consumeIfMatch(code, client.getIdentifier(), redirectURI, oauth.getCodeVerifier());
    if (ac == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Authorization code rejected");
    // The member is loaded by the ID stored with the code, so a member deleted since authorization
    // is rejected.
    Member member = DatabaseQuery.getMemberById(db, ac.getMemberId());
    if (member == null)
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Authorization code not bound to any member");
    return member;
  }

  /**
   * Captures the token's member and original scope before consumption, and later feeds both the
   * member lookup and the rotated refresh token. The scope may be null.
   */
  private record ConsumedRefreshToken(Member member, @Nullable String scope) {}

  /**
   * Validates and consumes the refresh token presented in a /token request atomically, so a
   * refresh token is strictly single-use (rotation): only the first concurrent request or
   * replay can consume it.
   *
   * @return the member and the originally granted scope of the consumed refresh token.
   * @throws OAuthException if the refresh token is unknown, bound to no member, or already
   *                        consumed by a concurrent request.
   */
  private static ConsumedRefreshToken consumeRefreshToken(Database db, Client client, TokenRequest oauth)
      throws OAuthException, DatabaseException {
    String code = oauth.getRefreshToken();
    // A missing refresh_token parameter skips the lookup and falls into the same rejection as an
    // unknown token.
    PersistentToken refreshToken = code != null
        ? OAuthQuery.getPersistentToken(db, code, client.getIdentifier()) : null;
    if (refreshToken == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
    Member member = refreshToken.getMember();
    if (member == null)
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token not bound to any member");
    // Built before consumption so the member and scope are taken from the token as it was read.
    ConsumedRefreshToken consumed = new ConsumedRefreshToken(member, refreshToken.getScope());
    // Ensure the token can only be used once
    if (!OAuthQuery.consumePersistentToken(db, refreshToken))
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token already used by a concurrent request");
    // Returned only after consumePersistentToken reported success for this request.
    return consumed;
  }

  /**
   * The client credentials grant acts as the member the client is bound to, not as a user who
   * signed in.
   */
  private static Member memberFromClientCredentials(Client client) throws OAuthException {
    Member delegated = client.getMember();
    if (delegated == null)
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Client not bound to any member");
    return delegated;
  }

  /**
   * Retrieves the username and password parameters from the request.
   *
   * @param db The database connection to use
   * @param oauth The OAuth request
   * @param remoteIP The IP of the remote user
   *
   * @return The member matching the credentials
   *
   * @throws OAuthException If the credentials were incorrect
   */
  private static Member memberFromPassword(Database db, TokenRequest oauth, String remoteIP) throws OAuthException, DatabaseException {
    // Index 0 holds the username and index 1 the password; the member is later looked up by index
    // 0.
    String[] credentials = new String[] { oauth.getUsername(), oauth.getPassword() };
    Member member = null;
    try {
      // The member is looked up only after the password check succeeds, so wrong credentials and
      // unknown usernames give the same error.
      if (SecurityUtils.checkPassword(db, credentials, remoteIP)) {
        member = DatabaseQuery.getMemberByUsername(db, credentials[0]);
      }
      if (member == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Invalid credentials");
    } catch (LockedAccountException ex) {
      // A locked account is reported as invalid_grant, whatever checkPassword found about the
      // credentials.
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Locked account");
    }
    return member;
  }

  /**
   * Issues a refresh token if the client supports it and the grant type allows it.
   *
   * <h2>Grant Types: Authorization Code and Password</h2>
   * <p>A new refresh token is issued for the member with the agreed scope.</p>
   *
   * <h2>Grant Type: Refresh Token</h2>
   * <p>The refresh token is rotated: a new one is issued for the member and the scope of the
   * consumed refresh token.</p>
   *
   * <h2>Other grant types</h2>
   * <p>Does not issue a refresh token.</p>
   *
   * @return The refresh token matching the parameters or {@code null} if none is issued.
   */
  private static @Nullable PersistentToken getNewRefreshToken(Database db, GrantType grantType, Member member,
                                                            Client client, String agreedScope, @Nullable ConsumedRefreshToken consumed) throws DatabaseException {
    // Returns null first when the client cannot receive refresh tokens, which covers every client
    // registered for CLIENT_CREDENTIALS.
    if (!issuesRefreshTokens(client))
      return null;
    // The stored scope is the normalized scope agreed for this request.
    if (GrantType.AUTHORIZATION_CODE == grantType || GrantType.PASSWORD == grantType)
      return PersistentToken.issueRefreshToken(db, client, member, agreedScope);
    else if (GrantType.REFRESH_TOKEN == grantType && consumed != null)
      // Rotate the refresh token (the old one was already consumed, see
      // consumeRefreshToken), carrying over its originally granted scope
      return PersistentToken.issueRefreshToken(db, client, consumed.member(), consumed.scope());
    // Reached for CLIENT_CREDENTIALS, and for a refresh grant without a consumed token.
    return null;
  }

  /**
   * Must return the expected HTTP Error code for OAuth if something goes wrong
   * during the TOKEN flow of OAuth
   *
   * @param res The response to write the error details
   * @param ex The exception if any
   */
  private static void handleError(HttpServletResponse res, Exception ex) {
    // The full exception goes to the server log, while the client only receives the generic
    // server_error.
    LOGGER.error("Unable to issue token caused by Internal error: {}", ex.getMessage(), ex);
    OAuthException error = OAuthException.error(OAuthErrorType.server_error);
    // The HTTP status is taken from the server_error exception, not fixed here.
    OAuthResponse r = new OAuthErrorResponse(error.getResponseStatus()).error(error);
    r.toJSONMessage(res);
  }

  /**
   * @return The scope granted depending on the grant type.
   */
  private static Set<Scope> getDefaultScopes(TokenRequest oauth, Client client, @Nullable ConsumedRefreshToken consumed) {
    // token calls this before getMember consumes the code, so the code can still be looked up
    // here.
    if (GrantType.AUTHORIZATION_CODE == oauth.getGrantType()) {
      CodeManager codes = CodeManager.oauth();
      String code = oauth.getCode();
      AuthorizationCode ac = codes.get(code);
      // An unknown code yields no scopes, and getMember then rejects the code itself.
      if (ac == null) return Collections.emptySet();
      return ac.getScopes();
    } else if (GrantType.REFRESH_TOKEN == oauth.getGrantType()) {
      if (consumed == null) return Collections.emptySet();
      // The original scope string of the consumed refresh token is parsed back into a set and
      // becomes the default for the refresh.
      return Scope.fromDelimitedString(consumed.scope());
    } else return client.getScopes();
  }

}
