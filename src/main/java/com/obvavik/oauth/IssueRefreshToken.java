/*
 * Lets an administrator issue a refresh token for a client and member, stored through
 * PersistentToken. The permission check follows the manualTokenCreation setting. process resolves
 * the client and member from the request and creates the token in the database. It then logs a
 * security alert with the new token's ID and writes the token in a refresh-token-issue object.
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
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;

/**
 * Generator that handles requests to issue refresh tokens, which are persisted.
 */
@Requires(parameters = {"client-identifier", "member-id"})
@Output(types = {OutputType.JSON, OutputType.XML})
public final class IssueRefreshToken implements Generator, SingleCheck {

  // The OAuth management check applies only when manualTokenCreation is true (default false);
  // otherwise a ForbiddenCheck is returned.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (GlobalSettings.getBoolean("manualTokenCreation", false))
      return new ManageOAuthCheck(req.getHttpServletRequest());
    else
      return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Obtain access parameters from query request
    String clientId = req.getParameter(StandardParameters.client_identifier);
    // member-id falls back to -1 and scope to the empty string when absent.
    long   memberId = req.getParameter(StandardParameters.member_id, -1L);
    String scope    = req.getParameter(StandardParameters.scope, "");

    Database db = req.getDatabase();
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    // A client or member that cannot be found, or a member who cannot sign in, stops the request
    // with BAD_REQUEST before anything is stored.
    if (client == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_NOT_FOUND, "Invalid client ID");
      return;
    }
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND, "Invalid member ID");
      return;
    }
    if (!MemberRule.canSignIn(member)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_INACTIVE, "Member is disabled or not activated");
      return;
    }

    // Unlike authorization codes, the refresh token is persisted in the database, and its ID is
    // logged, as it is again when a persistent token is revoked.
    PersistentToken t = PersistentToken.issueRefreshToken(db, client, member, scope);
    SecurityLog.alert(SecurityLog.EventType.OAUTH, "OAuth refresh token {} manually issued for member {} ({}) using client {} with scope '{}'", t.getId(), member.getUsername(), memberId, client.getIdentifier(), scope);
    // CREATED is set before the writer is obtained and the token is written.
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("refresh-token-issue");
    out.writePersistentToken(t);
    out.endObject();
    out.flush();
  }

}
