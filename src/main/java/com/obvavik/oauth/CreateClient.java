/*
 * Registers a new OAuth client owned by the requesting member. Before anything is inserted, the
 * request passes a fixed chain of checks, and each failing check ends with a 400 error.
 * getPermissionCheck chooses the rights needed from the raw parameters. process then checks member
 * and server limits, name and identifier uniqueness, the redirect URI, the grant type, token
 * lifetimes, scope, the webhook secret and confidentiality, in that order. On success it inserts
 * the client, adds its origin to CORS, logs the creation, and returns the secret with the client
 * details in XML or JSON with status 201.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Create a new OAuth client.
 *
 * <p>Unless the request only asks for a client with a grant type other than
 * authorization_code and without member, identifier, redirect URI, client URI or administrator
 * scope, this programmatic registration of clients requires rights to manage OAuth.
 *
 * <p>The scope provided when creating the client will be used to filter the access
 * the client app has.
 *
 * <p>The secret should be provided when a client is meant to be confidential, an empty
 * secret leaves the client without secret. When not provided, a random secret is generated.
 *
 * <h3>Parameters</h3>
 *
 * The following parameters are required:
 *
 * <ul>
 *   <li><b>name</b> a unique name for the client</li>
 * </ul>
 *
 * Optional parameters are:
 *
 * <ul>
 *   <li><b>redirect-uri</b> the redirect URI (required for the authorization_code grant)</li>
 *   <li><b>grant-type</b> either "authorization_code" (default), "client_credentials"
 *                  or "password"</li>
 *   <li><b>scope</b>: a delimited list of valid scopes</li>
 * </ul>
 *
 */
@Requires(database=true, member=true, parameters="name")
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateClient implements Generator, SingleCheck {

  /**
   * To prevent member accounts from having too many clients.
   */
  public static final int MAX_MEMBER_CLIENTS = 10;

  /**
   * To prevent the server from having too many clients.
   */
  public static final int MAX_SERVER_CLIENTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Any one of these triggers the stricter ManageOAuthCheck: a member, identifier, redirect-uri
    // or client-uri parameter, an administrator scope, or an authorization_code grant, which is
    // also the default when grant-type is absent. For example, grant-type=client_credentials with
    // a non-administrator scope and none of those parameters falls through to ViewOAuthMemberCheck
    // on the requesting member.
    String scope = req.getParameter(StandardParameters.scope);
    Set<Scope> scopes = Scope.fromDelimitedString(scope);
    String grantType = req.getParameter(StandardParameters.grant_type, "authorization_code");
    if (req.getParameter(StandardParameters.member) != null
        || req.getParameter(StandardParameters.identifier) != null
        || req.getParameter(StandardParameters.redirect_uri) != null
        || req.getParameter(StandardParameters.client_uri) != null
        || Scope.administratorScope(scopes)
        || grantType.equals("authorization_code")) {
      return new ManageOAuthCheck(req.getHttpServletRequest());
    }
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String name = req.getParameter(StandardParameters.name);
    String identifier = req.getParameter(StandardParameters.identifier);

    Database db = req.getDatabase();
    // A missing member stops here. Administrators skip the per-member limit but not the
    // server-wide limit below.
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    } else if (!MemberRule.isAdministrator(db, member)) {
      // Enforce limits on the number of clients per member
      List<Client> clients = OAuthQuery.listClientsByMemberID(db, member.getId());
      // With MAX_MEMBER_CLIENTS at 10, a member who already owns 10 clients is refused, while one
      // with 9 may create a tenth.
      if (clients.size() >= MAX_MEMBER_CLIENTS) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_LIMIT_MEMBER,
            "Maximum number of clients for this member has been reached.");
        return;
      }
    }
    // Limit for server too
    if (OAuthQuery.getClientCount(db) >= MAX_SERVER_CLIENTS) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_LIMIT_SERVER,
          "Maximum number of clients for server has been reached.");
      return;
    }

    // Holds because @Requires lists name; names must be unique across clients.
    assert name != null;
    Client client = OAuthQuery.getClientByName(db, name);
    if (client != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_EXISTS, "Client already exists");
      return;
    }

    // Create client
    client = Client.create(db);
    client.setName(name);

    // The identifier is optional. Uniqueness is checked before format, so an identifier that is
    // already taken reports CLIENT_EXISTS even if it is also malformed.
    if (!Strings.isEmpty(identifier)) {
      if (OAuthQuery.getClientByIdentifier(db, identifier) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_EXISTS, "Client already exists");
        return;
      } else if (!Client.isValidIdentifier(identifier)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CLIENT_IDENTIFIER,
            "Identifier must be a 16 digit hexadecimal number");
        return;
      } else {
        client.setIdentifier(identifier);
      }
    }

    // Redirect URI, the client URI defaults to its origin
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    URI uri = null;
    if (redirectURI != null && !redirectURI.isEmpty()) {
      // checkRedirectURI returns null when the URI is acceptable, or a reason that is appended to
      // the error message.
      String invalid = Client.checkRedirectURI(redirectURI);
      if (invalid != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_REDIRECT_URI, "Invalid redirect URI: " + invalid);
        return;
      }
      try {
        uri = new URI(redirectURI);
      } catch (URISyntaxException ex) {
        // User error, we should reply with a 400 error
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_REDIRECT_URI, "Malformed redirect uri");
        return;
      }
      client.setRedirectURI(redirectURI);
    }
    // When the client-uri parameter is absent, the client URI becomes the redirect URI's scheme,
    // "://" and authority, dropping path and query. Without a redirect URI it becomes the empty
    // string.
    client.setClientURI(req.getParameter(StandardParameters.client_uri,
        uri != null ? uri.getScheme() + "://" + uri.getAuthority() : ""));

    String grantType = req.getParameter(StandardParameters.grant_type, "authorization_code");
    GrantType grant;
    try {
      // Unrecognised values make fromValue throw IllegalArgumentException, which is mapped to a
      // 400 INVALID_GRANT_TYPE.
      grant = GrantType.fromValue(grantType);
    } catch (IllegalArgumentException ex) {
      // User error, we should reply with a 400 error
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_GRANT_TYPE, "Invalid grant type");
      return;
    }
    client.setGrant(grant);
    // The uri is null both when redirect-uri is absent and when it is empty, so either case fails
    // for the authorization_code grant.
    if (grant == GrantType.AUTHORIZATION_CODE && uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,MemberErrorID.INVALID_REDIRECT_URI,
          "A redirect URI is required for the authorization_code grant");
      return;
    }

    // Now set the secret
    String secret = req.getParameter(StandardParameters.client_secret,
        Passwords.randomBytes(16, BinaryFormat.BASE_64_URL));
    // Do not set the secret if parameter is empty (ie. public)
    if (!secret.isEmpty()) {
      client.setActualSecret(secret);
    }

    // Lifetimes are read in seconds. For client_credentials the refresh lifetime stays 0, since
    // only the authorization_code and password grants get a refresh period.
    long tokenMaxAge = req.getParameter(StandardParameters.access_token_max_age, Client.DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS);
    long refreshPeriod = 0;
    if (grant == GrantType.AUTHORIZATION_CODE || grant == GrantType.PASSWORD) {
      // Only these grants use refresh tokens
      refreshPeriod = req.getParameter(StandardParameters.refresh_token_max_age, Client.DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS);
    }
    client.setAccessTokenMaxAge(tokenMaxAge, TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshPeriod, TimeUnit.SECONDS);

    // Now for the scope
    final String scope = req.getParameter(StandardParameters.scope);
    // Scopes are rejected in this order: any unknown value, the 'all' scope, then a raw string
    // longer than 255 characters. A null scope passes the length check.
    Set<Scope> scopes = Scope.fromDelimitedString(scope);

    // Not allow invalid scopes
    if (scopes.contains(Scope.UNKNOWN)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "One of the values in scope is not supported");
      return;
    } else if (scopes.contains(Scope.ALL)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "Scope 'all' is no longer supported");
      return;
    } else if (scope != null && scope.length() > 255) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "Scope must be less than 256 characters");
      return;
    }
    // Now check that the scope does not exceed powers of the current token
    AccessToken token = SecurityUtils.getToken(req.getHttpServletRequest());
    // Applies only when an access token is found on the request; otherwise the check is skipped.
    // The new client's scopes must fit within the token's scopes.
    if (token != null && Scope.scopesExceed(scopes, Scope.fromDelimitedString(token.scope()))) {
      // It is ok for member to have more powers than the client but not the other way
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "Scope must not exceed scopes for your token");
      return;
    }

    String webhookSecret = req.getParameter(StandardParameters.webhook_secret, "");
    // An empty webhook secret is allowed. Otherwise its length must be 24 to 64 inclusive, so 23
    // characters fail and 64 pass.
    if (!webhookSecret.isEmpty() && (webhookSecret.length() < 24 || webhookSecret.length() > 64)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_WEBHOOK_SECRET,
          "The webhook-secret must be at least 24 characters and not more than 64");
      return;
    }

    // Valid
    client.setScope(scope);
    client.setRequiresConsent(false);

    // Public clients cannot use the client credentials grant
    boolean confidential = req.getParameter("confidential", true);
    if (!confidential && grant == GrantType.CLIENT_CREDENTIALS) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PUBLIC_CLIENT_CREDENTIALS,
          "Public clients cannot use the client_credentials grant type");
      return;
    }
    client.setConfidential(confidential);

    // And description
    client.setDescription(req.getParameter(StandardParameters.description));
    client.setAppName(req.getParameter(StandardParameters.app));

    client.setWebhookSecret(webhookSecret);
    // The member resolved earlier becomes the owner, which DeleteClient compares against.
    client.setMember(member);

    // Save to database
    client.insert(db);
    // Add to CORS list
    CORS.addOrigin(client.getClientURI());

    SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE,
        "OAuth client {} ({}) created for owner {} ({}) with grant-type: {}, scope: '{}', confidential: {}, redirect-uri: {}",
        client.getName(), client.getIdentifier(), member.getUsername(), member.getId(), grant, scope, confidential, client.getRedirectURI());

    // Success: 201 created and response with the ID and the secret
    res.setStatus(GeneratorStatus.CREATED);
    // The secret is written in the response alongside the client details.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("client-registration");
    out.field("secret", secret);
    out.writeClient(client);
    out.endObject();
    out.flush();
  }

}
