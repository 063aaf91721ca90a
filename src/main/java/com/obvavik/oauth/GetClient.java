/*
 * Looks up one OAuth client registration by the required "client" parameter and writes it as XML
 * or JSON. Access is checked twice: a coarse permission check built from the request's member,
 * then an ownership check inside process. process reads the client from the database and answers
 * NOT_FOUND when it is absent. If the client exists, the output is written only when the
 * authenticated member is an administrator or the request's member owns the client; otherwise it
 * answers FORBIDDEN.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;

/**
 * Returns the client registration data for the specified client.
 *
 * <p>This operation accepts one parameter:
 *
 * <ul>
 *   <li>client: the client identifier - required</li>
 * </ul>
 *
 */
@Requires(parameters = "client")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetClient implements Generator, SingleCheck {

  // The check is built from the request's member rather than the authenticated one; the per-client
  // ownership test happens later, in process.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);
    Member member = req.getMember();
    Database db = req.getDatabase();

    // The @Requires annotation lists "client" as a parameter; this assert records that both it and
    // the member are expected to be present here.
    assert clientId != null && member != null;
    Client client = OAuthQuery.getClient(db, clientId);
    if (client != null) {
      Member self = req.getAuthenticatedMember();
      assert self != null;
      // Check if permitted to manage this client
      boolean isAdministrator = MemberRule.isAdministrator(db, self);
      // Ownership is an id match between the request's member and the client's owner. Example:
      // with member id 7, a client owned by 7 is allowed, while one owned by 9 is rejected unless
      // the authenticated member is an administrator.
      boolean isSelf = member.getId().equals(client.getMember().getId());
      if (!isAdministrator && !isSelf) {
        res.setError(GeneratorStatus.FORBIDDEN, MemberErrorID.CLIENT_NOT_OWNED, "The client is not owned by this member.");
        // Returning here leaves only the error in the response, with no client data written.
        return;
      }
      UniversalPrinter out = res.getUniversalWriter();
      out.writeClient(client);
      out.flush();
    } else {
      // A null from getClient means no client has this identifier.
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.CLIENT_NOT_FOUND, "Unable to find client");
    }
  }

}
