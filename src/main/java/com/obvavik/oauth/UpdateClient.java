/*
 * Applies an edit request to an existing OAuth client and returns the edited client as XML or
 * JSON. getPermissionCheck picks how much permission the request needs from the parameters it
 * carries. process loads the client named by the client parameter and rejects it if it is unknown
 * or not owned by the member. It then checks each new value in a fixed order and stops at the
 * first error, copies the accepted values onto the client object, saves it, and writes the result.
 * toAuditFields takes a snapshot before and after the edit, and logChanges compares the two to
 * write one security log entry.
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
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * The client parameter is declared as required, which is what lets process assert that it is
 * non-null.
 */
@Requires(member=true, database=true, parameters={"client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class UpdateClient implements Generator, SingleCheck {

  // Only the lighter view check is used when the request sets no member, identifier, redirect URI
  // or client URI, asks for no administrator scope and does not use the authorization_code grant.
  // For example, a request that only changes name and description gets ViewOAuthMemberCheck, but
  // adding grant_type=authorization_code requires ManageOAuthCheck.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // If none of these are set and the user is not authorising, only view member oauth permission is needed
    String scope = req.getParameter(StandardParameters.scope);
    Set<Scope> scopes = Scope.fromDelimitedString(scope);
    String grantType = req.getParameter(StandardParameters.grant_type);
    if (req.getParameter(StandardParameters.member) == null
        && req.getParameter(StandardParameters.identifier) == null
        && req.getParameter(StandardParameters.redirect_uri) == null
        && req.getParameter(StandardParameters.client_uri) == null
        && !Scope.administratorScope(scopes)
        && !"authorization_code".equals(grantType)) {
      return new ViewOAuthMemberCheck(req.getMember());
    }
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  // Parameters that are absent keep the client's current value, either through a default passed to
  // getParameter or through a later null check before each setter.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String clientId = req.getParameter(StandardParameters.client);

    // Get the client
    Database db = req.getDatabase();

    // The Requires annotation lists client as a required parameter, so it is expected to be
    // present here.
    assert clientId != null;
    Client client = OAuthQuery.getClient(db, clientId);

    if (client == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.CLIENT_NOT_FOUND, "Invalid client ID");
      return;
    }

    // If not an administrator, restrict to owned client
    if (!MemberRule.isAdministrator(db, req.getAuthenticatedMember())
          && (client.getMember() == null || !req.getMember().getId().equals(client.getMember().getId()))) {
      // Reached when the authenticated member is not an administrator and the client has no owner
      // or a different owner, so a client with no owner can only be edited by an administrator.
      res.setError(GeneratorStatus.FORBIDDEN, MemberErrorID.CLIENT_NOT_OWNED, "The client is not owned by this member.");
      return;
    }

    // Snapshot the security-relevant fields before any mutation so the audit trail can record the diff.
    Map<String, String> before = toAuditFields(client);
    // The webhook secret is kept out of the audit map, so logChanges can report that it changed
    // without writing its value.
    String webhookSecretBefore = client.getWebhookSecret();

    // Get all the parameters
    String name = req.getParameter(StandardParameters.name, client.getName());
    String identifier = req.getParameter(StandardParameters.identifier);
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    String clientURI = req.getParameter(StandardParameters.client_uri);
    String description = req.getParameter(StandardParameters.description);
    String grantType = req.getParameter(StandardParameters.grant_type, client.getGrantType().toString());
    String scope = req.getParameter(StandardParameters.scope);
    String member = req.getParameter(StandardParameters.member);
    String app = req.getParameter(StandardParameters.app);
    String webhookSecret = req.getParameter(StandardParameters.webhook_secret);

    // Only a supplied, non-empty secret has its length checked, from 24 to 64 characters
    // inclusive, so 23 characters is rejected and 24 is accepted.
    if (!Strings.isEmpty(webhookSecret)) {
      if (webhookSecret.length() < 24 || webhookSecret.length() > 64) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_WEBHOOK_SECRET, "The webhook-secret must be at least 24 characters and not more than 64");
        return;
      }
    }
    // An absent parameter keeps the stored secret, and an empty string is turned into null, so
    // setWebhookSecret later clears it.
    if (webhookSecret == null) {
      webhookSecret = client.getWebhookSecret();
    }
    if (webhookSecret != null && webhookSecret.isEmpty()) {
      webhookSecret = null;
    }

    // Check name is not already used
    if (!Strings.isEmpty(name)) {
       // A match with the same id is this client itself, so re-sending its current name passes.
       Client c = OAuthQuery.getClientByName(db, name);
       if (c != null && !c.getId().equals(client.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_EXISTS, "Name already in use");
        return;
       }
    }

    // Check member
    if (!Strings.isEmpty(member)) {
      Member mem = MemberRule.getMember(db, member);
      if (mem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND, "Invalid member");
        return;
      }
      // Check limit
      if (client.getMember() == null || !mem.getId().equals(client.getMember().getId())) {
        // The ten-client limit applies only when ownership moves to a different member; a member
        // who already owns 10 clients is refused, while one with 9 is accepted.
        List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
        if (clients.size() >= CreateClient.MAX_MEMBER_CLIENTS) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_LIMIT_MEMBER, "Maximum number of clients for this member has been reached");
          return;
        }
      }
      // The owner is set on the client object here, before the grant, URI and scope checks that
      // follow.
      client.setMember(mem);
    }

    GrantType grant;
    try {
      // An unknown grant string makes fromValue throw IllegalArgumentException, which is reported
      // as an invalid grant type.
      grant = GrantType.fromValue(grantType);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_GRANT_TYPE, "Invalid grant type");
      return;
    }
    long accessTokenMaxAge = req.getParameter(StandardParameters.access_token_max_age, client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    // Refresh tokens keep a lifetime only for the authorization_code and password grants; any
    // other grant sets it to 0, whatever the parameter says.
    long refreshTokenMaxAge = 0;
    if (grant == GrantType.AUTHORIZATION_CODE || grant == GrantType.PASSWORD) {
      refreshTokenMaxAge = req.getParameter(StandardParameters.refresh_token_max_age, client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    }

    // Validate the URIs before persisting them.
    if (clientURI != null && !clientURI.isEmpty()) {
      try {
        // Building the URI only checks its syntax; the object itself is discarded.
        new URI(clientURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CLIENT_URI, "Malformed client URI");
        return;
      }
    }
    if (redirectURI != null && !redirectURI.isEmpty()) {
      // Delegate the validation to Client#checkRedirectURI
      String invalid = Client.checkRedirectURI(redirectURI);
      if (invalid != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_REDIRECT_URI, "Invalid redirect URI: " + invalid);
        return;
      }
    }
    // A supplied empty redirect_uri counts as an override, so redirect_uri= together with
    // authorization_code is rejected even if the client already had a redirect URI.
    String effectiveRedirectURI = redirectURI != null ? redirectURI : client.getRedirectURI();
    if (grant == GrantType.AUTHORIZATION_CODE && Strings.isEmpty(effectiveRedirectURI)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_REDIRECT_URI, "A redirect URI is required for the authorization_code grant");
      return;
    }

    // A public client cannot use the client_credentials grant type.
    boolean confidential = req.getParameter("confidential", client.isConfidential());
    if (!confidential && grant == GrantType.CLIENT_CREDENTIALS) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PUBLIC_CLIENT_CREDENTIALS, "Public clients cannot use the client_credentials grant type");
      return;
    }

    // The comparison ignores case, so changing only the letter case of the identifier skips both
    // checks; otherwise uniqueness is checked before format.
    if (!Strings.isEmpty(identifier) && !identifier.equalsIgnoreCase(client.getIdentifier())) {
      // Check identifier isn't already in use
      if (OAuthQuery.getClientByIdentifier(db, identifier) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_EXISTS, "Client already exists");
        return;
      }
      // Check identifier is valid
      if (!Client.isValidIdentifier(identifier)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CLIENT_IDENTIFIER, "Identifier must be a 16 digit hexadecimal number");
        return;
      }
      client.setIdentifier(identifier);
    }

    // These setters run before the scope checks below, so a rejected scope returns an error after
    // the client object has already been changed in memory.
    client.setName(name);
    if (redirectURI != null)
      client.setRedirectURI(redirectURI);
    client.setAccessTokenMaxAge(accessTokenMaxAge, TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshTokenMaxAge, TimeUnit.SECONDS);
    client.setConfidential(confidential);
    if (description != null)
      client.setDescription(description);
    client.setGrant(grant);

    // Scope is changed only when the parameter is present, and it is refused if it contains
    // UNKNOWN or ALL or if the raw string is longer than 255 characters.
    if (scope != null) {
      Set<Scope> scopes = Scope.fromDelimitedString(scope);
      if (scopes.contains(Scope.UNKNOWN)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "One of the values in scope is not supported");
        return;
      }
      if (scopes.contains(Scope.ALL)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "Scope 'all' is no longer supported");
        return;
      }
      if (scope.length() > 255) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "Scope must be less than 256 characters");
        return;
      }
      // If a token is used, do not allow scopes that are more than the token's
      AccessToken token = SecurityUtils.getToken(req.getHttpServletRequest());
      if (token != null && Scope.scopesExceed(scopes, Scope.fromDelimitedString(token.scope()))) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_SCOPE, "Scope must not exceed scopes for your token");
        return;
      }
      client.setScope(scope);
    }

    if (app != null)
      client.setAppName(app);

    // Update CORS before we change the client URI
    if (clientURI != null && !Objects.equals(client.getClientURI(), clientURI)) {
      CORS.removeOrigin(client.getClientURI());
      CORS.addOrigin(clientURI);
    }

    if (clientURI != null)
      client.setClientURI(clientURI);

    // This setter always runs, so a null from the normalisation above clears the stored webhook
    // secret.
    client.setWebhookSecret(webhookSecret);

    client.setDateModified(new Date());

    // Set the new secret if one was supplied
    String secret = req.getNonEmptyParameter(StandardParameters.client_secret);
    if (secret != null && !secret.isEmpty()) {
      client.setActualSecret(secret);
    }

    // Save to database
    client.update(db);

    // Audit trail: record every security-relevant field that actually changed.
    logChanges(client, before, webhookSecretBefore, secret != null && !secret.isEmpty());

    // Output
    UniversalPrinter out = res.getUniversalWriter();
    // The client is written inside a client-modification object, and flush sends the output.
    out.startObject("client-modification");
    out.writeClient(client);
    out.endObject();
    out.flush();
  }

  /** Snapshots the security-relevant fields of a client for diffing before/after a modification. */
  private static Map<String, String> toAuditFields(Client client) {
    // LinkedHashMap keeps insertion order, so changes appear in the audit message in this fixed
    // order; values may be null, for example owner when the client has no member.
    Map<String, String> fields = new LinkedHashMap<>();
    Member owner = client.getMember();
    fields.put("name", client.getName());
    fields.put("identifier", client.getIdentifier());
    // Owner is recorded as "username (id)", so a change of owner shows both the old and the new
    // member.
    fields.put("owner", owner != null ? owner.getUsername() + " (" + owner.getId() + ")" : null);
    fields.put("grant-type", client.getGrantType().toString());
    fields.put("scope", client.getScope());
    fields.put("confidential", Boolean.toString(client.isConfidential()));
    fields.put("redirect-uri", client.getRedirectURI());
    fields.put("client-uri", client.getClientURI());
    fields.put("access-token-max-age", Long.toString(client.getAccessTokenMaxAge(TimeUnit.SECONDS)));
    fields.put("refresh-token-max-age", Long.toString(client.getRefreshTokenMaxAge(TimeUnit.SECONDS)));
    return fields;
  }

  /** Compares the before and after snapshots and writes one WARN audit entry describing every change. */
  private static void logChanges(Client client, Map<String, String> before, @Nullable String webhookSecretBefore, boolean secretRotated) {
    // Each field is compared with Objects.equals, so changes from null to a value are caught too;
    // a scope edit appears as scope: 'read' -> 'read write'.
    Map<String, String> after = toAuditFields(client);
    List<String> changes = new ArrayList<>();
    for (Map.Entry<String, String> field : after.entrySet()) {
      String previous = before.get(field.getKey());
      if (!Objects.equals(previous, field.getValue())) {
        changes.add(field.getKey() + ": '" + previous + "' -> '" + field.getValue() + "'");
      }
    }
    // For both secrets only the fact of a change is logged, never the value.
    if (!Objects.equals(webhookSecretBefore, client.getWebhookSecret())) {
      changes.add("webhook-secret changed");
    }
    if (secretRotated) {
      changes.add("client-secret rotated");
    }
    // Nothing is logged when no field changed and no secret was rotated.
    if (!changes.isEmpty()) {
      SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE,
          "OAuth client {} ({}) was modified: {}", client.getName(), client.getIdentifier(), String.join(", ", changes));
    }
  }

}
