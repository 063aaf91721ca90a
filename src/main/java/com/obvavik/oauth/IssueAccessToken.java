/*
 * Issues an access token for an existing member through an existing client at the request of an
 * OAuth manager, without the member taking part in any grant flow. getPermissionCheck returns
 * ForbiddenCheck unless the global manualTokenCreation setting is true. process checks the client
 * identifier, the member ID and the member's ability to sign in, then asks AccessTokenManager to
 * issue the token. It logs the issue as a security alert and replies 201 with the token, client
 * and member in XML or JSON.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;

/**
 * Generate a new access token for a determined member and given existing client.
 *
 * <p>Only available when the "manualTokenCreation" setting is enabled.
 *
 * <h3>Parameters</h3>
 * <p>The following parameters are required:
 * <ul>
 * <li><b>client-identifier</b> the identifier for the client to issue a token using</li>
 * <li><b>member-id</b> the ID for the member to issue a token for</li>
 * </ul>
 *
 * <p>Optional parameters are:
 * <ul>
 * <li><b>scope</b> the scope for the access token. Defaults to an empty string.</li>
 * </ul>
 */

@Requires(parameters = {"client-identifier", "member-id"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class IssueAccessToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The setting is read on every call and defaults to false, so the feature stays forbidden
    // unless it is switched on.
    if (GlobalSettings.getBoolean("manualTokenCreation", false))
      return new ManageOAuthCheck(req.getHttpServletRequest());
    else
      return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Get the parameters
    String clientId = req.getParameter(StandardParameters.client_identifier);
    // -1 is only the fallback value; an ID that matches no member is reported below as
    // MEMBER_NOT_FOUND.
    long memberId = req.getParameter(StandardParameters.member_id, -1L);
    // The scope defaults to the empty string and is passed unchanged to issue().
    String scope = req.getParameter(StandardParameters.scope, "");

    Database db = req.getDatabase();

    // Verify client
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    // The client is looked up by its identifier; no match gives a 400 rather than a 404.
    if (client == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_NOT_FOUND, "Invalid client ID");
      return;
    }

    // Verify member
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND, "Invalid member ID");
      return;
    }

    // Verify member can sign in
    if (!MemberRule.canSignIn(member)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_INACTIVE, "Member is disabled or not activated");
      return;
    }

    AccessTokenManager manager = AccessTokenManager.singleton();
    try {
      // issue may throw OAuthException. In that case nothing is written except a warning in the
      // security log and a server error carrying the exception message.
      AccessToken token = manager.issue(client, memberId, scope, false);
      SecurityLog.alert(SecurityLog.EventType.OAUTH, "OAuth access token manually issued for member {} ({}) using client {} with scope '{}'",
          member.getUsername(), memberId, client.getIdentifier(), scope);

      // Success: issue access token
      res.setStatus(GeneratorStatus.CREATED);
      // Token, client and member are written in that order inside one access-token-issue object.
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("access-token-issue");
      out.write(token);
      out.writeClient(client);
      out.writeMember(member);
      out.endObject();
      out.flush();
    } catch (OAuthException ex) {
      SecurityLog.warn(SecurityLog.EventType.OAUTH, "Failed to manually issue OAuth access token for member {} using client {}: {}",
          memberId, client.getIdentifier(), ex.getMessage());
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, ex.getMessage());
    }
  }

}
