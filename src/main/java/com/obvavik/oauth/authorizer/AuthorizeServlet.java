/*
 * Runs the OAuth authorization-code step of issuing a code to a signed-in member and redirecting
 * to the client's redirect URI with that code, the state and the granted scopes in the query
 * string. GET and POST both reach authorize, which does all its work inside one database
 * transaction. A request without an authenticated session is first sent to the sign-in page, with
 * the current URI and query as its return location. Errors that carry a redirect URI go back to
 * the client as query-string redirects. Other protocol errors become a 400 response, and
 * unexpected failures are handled by handleError.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the OAuth 2.0 authorization code flow.
 *
 * <p>RFC 6749 Section 4.1
 *
 * <h2>PKCE</h2>
 *
 * <p>The servlet accepts {@code code_challenge} and {@code code_challenge_method} parameters and
 * stores them with the issued authorization code (RFC 7636).
 */
public final class AuthorizeServlet extends HttpServlet {

  private static final long serialVersionUID = -4615653544842778518L;

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizeServlet.class);

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    authorize(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    authorize(req, res);
  }

  /**
   * Checks run in a fixed order: session, client, redirect URI, response and grant type, then
   * PKCE. A code is issued only when every check passes.
   */
  private void authorize(HttpServletRequest req, HttpServletResponse res) {

    OAuthResponse response;
    // Prepare to use the database
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    Database db = wr.getDatabase();
    // With no database the method returns before any transaction exists and writes nothing itself.
    if (db == null) return;
    // Stays null until the redirect URI has been validated. Failures before that point never
    // redirect to an unchecked URI, and handleError then answers 503 instead.
    String redirectURI = null; // We need this when we catch an error
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = new Permissions();

      // Do we have an authenticated session?
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck(), false)) {
        // Prompt client to authenticate
        String redirect = GlobalSettings.getSitePrefix()
            + "/ui/signin.html?location="
            + URLEncoder.encode(req.getRequestURI()
                + "?"
                + (req.getQueryString() != null ? req.getQueryString() : ""), StandardCharsets.UTF_8);
        HttpRedirect.sendRedirect(req, res, redirect);
        // The transaction was already begun, so it is committed here before returning. The finally
        // block still closes the database.
        tr.commit();
        return;
      }

      AuthorizationRequest oauth = AuthorizationRequest.newInstance(req);

      // Identify the client making the request
      String clientId = oauth.getClientId();
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      // Thrown with no redirect URI, so an unknown client gets a 400 response and is never
      // redirected.
      if (client == null)
        throw OAuthException.error(OAuthErrorType.unauthorized_client);

      assert clientId != null;

      // Validate the redirect URI
      String requestedURI = oauth.getRedirectURI();
      // An explicit redirect_uri takes precedence over the registered one, but both must pass
      // isValidRedirectURI.
      String candidateURI = requestedURI != null ? requestedURI : client.getRedirectURI();
      if (candidateURI == null || candidateURI.isEmpty())
        throw OAuthException.error(OAuthErrorType.invalid_request,
            "Missing redirect_uri and no redirect URI registered for this client");
      if (!client.isValidRedirectURI(candidateURI)) {
        // Only a disallowed registered URI is written to the security log. A mismatched requested
        // URI is simply refused.
        if (requestedURI == null) {
          SecurityLog.warn(SecurityLog.EventType.OAUTH,
              "OAuth client {} has a registered redirect URI that is not allowed: {}",
              clientId, Client.checkRedirectURI(candidateURI));
          throw OAuthException.error(OAuthErrorType.invalid_request,
              "The redirect URI registered for this client is not allowed");
        } else {
          throw OAuthException.error(OAuthErrorType.invalid_request,
              "The redirect URI does not match for this client");
        }
      }
      // From here on, unexpected exceptions in handleError redirect to this URI. An OAuthException
      // still redirects only if it carries the URI itself, which the PKCE errors below do not.
      redirectURI = candidateURI;

      String state = oauth.getState();

      // Without a scope parameter the client's full scope set is granted. With one, the requested
      // scopes are passed through client.filterScopes.
      Set<Scope> scopes = client.getScopes();
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        scopes = client.filterScopes(oauth.getScopes());
      }

      Long memberId = perm.getMemberId();
      assert memberId != null; // Authenticated

      // Both the response_type must be code and the client must be registered for the
      // authorization-code grant. This error carries the redirect URI and state, so it is
      // redirected back to the client.
      if (ResponseType.code != oauth.getResponseType() || client.getGrantType() != GrantType.AUTHORIZATION_CODE) {
        OAuthException ex = OAuthException.error(OAuthErrorType.unauthorized_client,
            "The client is not authorized to request an access token using this method");
        ex.setRedirectURI(redirectURI);
        ex.state(state);
        throw ex;
      }

      // PKCE (RFC 7636): extract and validate optional code_challenge / code_challenge_method.
      // Public clients MUST supply a challenge; confidential clients MAY omit one.
      String codeChallenge = oauth.getCodeChallenge();
      String codeChallengeMethod = oauth.getCodeChallengeMethod();
      if (!client.isConfidential() && codeChallenge == null) {
        // Reject public-client authorization requests without a code_challenge.
        throw OAuthException.error(OAuthErrorType.invalid_request,
            "PKCE is required for public clients: code_challenge must be provided");
      }
      if (codeChallenge != null) {
        // code_challenge length must be 43–128 inclusive and contain only
        // unreserved URL-safe characters [A-Za-z0-9-._~].
        if (codeChallenge.length() < 43
            || codeChallenge.length() > 128
            || !codeChallenge.matches("[A-Za-z0-9\\-._~]+")) {
          throw OAuthException.error(OAuthErrorType.invalid_request,
              "Invalid code_challenge: must be 43–128 URL-safe characters");
        }
        // Only S256 is supported; reject plain and any other method.
        if (!"S256".equals(codeChallengeMethod)) {
          throw OAuthException.error(OAuthErrorType.invalid_request,
              "Unsupported code_challenge_method: only 'S256' is supported");
        }
      }

      CodeManager codes = CodeManager.oauth();
      // The same space-joined scope string is stored with the code and returned in the response.
      // The challenge and method are stored for checking when the code is exchanged.
      String code = codes.issue(client.getIdentifier(), redirectURI, memberId,
          Scope.join(" ", scopes), codeChallenge, codeChallengeMethod);
      client.updateLastToken();
      response = new AuthorizationResponse(HttpServletResponse.SC_MOVED_TEMPORARILY, state)
          .setCode(code)
          .setScope(Scope.join(" ", scopes))
          .location(redirectURI);
      // The commit happens before the redirect is written, so the code is persisted before the
      // client can receive it.
      tr.commit();
      response.toQueryMessage(res);
    } catch (OAuthException ex) {
      tr.abort();
      // With a redirect URI the error goes to the client as a 302 query redirect. Without one, the
      // body reads "error: description" with status 400.
      if (ex.getRedirectURI() != null) {
        try {
          response = new OAuthErrorResponse(HttpServletResponse.SC_MOVED_TEMPORARILY).error(ex)
              .location(ex.getRedirectURI());
          response.toQueryMessage(res);
        } catch (IOException io) {
          wr.sendError(io);
        }
      } else {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getError() + ": " + ex.getDescription());
      }
    } catch (Exception ex) {
      tr.abort();
      handleError(wr, ex, redirectURI);
    } finally {
      // Runs on every path past the null check, including the early sign-in return.
      db.close();
    }
  }

  /**
   * Logs the failure first. With a known redirect URI it sends server_error as query parameters to
   * that URI with status 302. With no redirect URI it answers 503.
   */
  private static void handleError(WebRequest wr, Exception ex, @Nullable String redirectURI) {
    LOGGER.error("Authorization failed due to internal error: {}", ex.getMessage(), ex);
    if (redirectURI != null) {
      try {
        OAuthException error = OAuthException.error(OAuthErrorType.server_error);
        OAuthResponse response = new OAuthErrorResponse(HttpServletResponse.SC_MOVED_TEMPORARILY).error(error)
            .location(redirectURI);
        response.toQueryMessage(wr.response());
      } catch (IOException io) {
        wr.sendError(io);
      }
    } else {
      wr.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Authorization servlet not available");
    }
  }

}
