/*
 * Lets an administrator issue an OAuth authorization code by hand for a given client and member.
 * The permission check depends on the manualTokenCreation setting. process then looks up the
 * client and the member and checks that the member may sign in. It asks the OAuth code manager for
 * a code bound to the client's redirect URI and the requested scope, records the client's last
 * token and raises a security alert. It finally writes the stored code together with the client
 * and member details.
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
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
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
 * Generator that handles requests to issue authorization codes
 */
@Requires(parameters = {"client-identifier", "member-id"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class IssueAuthorizationCode implements Generator, SingleCheck {

  // When manualTokenCreation is off (its default is false), a ForbiddenCheck is returned instead
  // of the OAuth management check, so manual issuing depends on that global setting.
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
    // A missing member-id falls back to -1 and a missing scope to the empty string, which is then
    // passed on as the scope of the code.
    long   memberId = req.getParameter(StandardParameters.member_id, -1L);
    String scope    = req.getParameter(StandardParameters.scope, "");

    // Java assertions run only when enabled, so this states the expectation that
    // client-identifier, listed in @Requires, is present.
    assert clientId != null;

    Database db = req.getDatabase();
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    // Each failed lookup or check sets a BAD_REQUEST error and returns before any code is issued.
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

    CodeManager m = CodeManager.oauth();
    try {
      // The code is tied to the client's stored redirect URI, not to one taken from the request.
      String code = m.issue(client.getIdentifier(), client.getRedirectURI(), memberId, scope);
      client.updateLastToken();
      SecurityLog.alert(SecurityLog.EventType.OAUTH, "OAuth authorization code manually issued for member {} ({}) using client {} with scope '{}'", member.getUsername(), memberId, client.getIdentifier(), scope);
      AuthorizationCode instance = m.get(code);
      // Status CREATED and the output are set only when the issued code can be read back from the
      // same manager; the client and member are printed inside the same object.
      if (instance != null) {
        res.setStatus(GeneratorStatus.CREATED);
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("authorization-code-issue");
        out.write(instance);
        out.writeClient(client);
        out.writeMember(member);
        out.endObject();
        out.flush();
      }
    } catch (OAuthException ex) {
      // An OAuthException from issuing or reading the code becomes a SERVER_ERROR that carries the
      // exception message.
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, ex.getMessage());
    }
  }

}
