/*
 * Deletes an OAuth client found by the required client parameter, along with what was issued to
 * it. The permission check only requires ViewOAuthMemberCheck; process then refuses clients that
 * have webhooks and callers who are neither an administrator nor the client's owner. It then
 * deletes the persistent tokens, revokes access tokens and authorization codes through their
 * managers, deletes the client, and removes its origin from CORS. An empty XML element signals
 * success.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Delete an {@link Client OAuth client} and all tokens issued to the client using the {@link AccessTokenManager}.
 *
 * <p>Administrators can delete any client.
 * Members can only delete clients they own.
 *
 * <p>A client with webhooks cannot be deleted.
 *
 * <h3>Parameters</h3>
 *
 * The following parameters are required:
 *
 * <ul>
 *   <li><b>client</b> the ID (name) of the client</li>
 * </ul>
 *
 * @see CreateClient
 *
 */
@Requires(database=true, member=true, parameters="client")
public final class DeleteClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);

    // Check access to client
    Member member = req.getMember();
    // Holds because @Requires lists client and requires a member.
    assert clientId != null && member != null;

    Database db = req.getDatabase();
    Client client = OAuthQuery.getClient(db, clientId);

    if (client != null) {

      // This check runs before the ownership check, so any client with webhooks is refused with
      // 400 whoever is asking.
      if (!WebhookQuery.listWebhooksByClientID(db, client.getId()).isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CLIENT_HAS_WEBHOOKS,
            "The client can not be deleted while it has webhooks.");
        return;
      }

      // Read before deletion because the origin is removed from CORS only after the client is
      // gone.
      String clientURI = client.getClientURI();

      // Authenticated member is an administrator? Or the owner of the client?
      Member self = req.getAuthenticatedMember();
      assert self != null;
      boolean isAdministrator = MemberRule.isAdministrator(db, self);
      // Administrator status comes from the authenticated member, while ownership compares the
      // request's member with the client's owner by ID.
      boolean isSelf = member.getId().equals(client.getMember().getId());
      if (!isAdministrator && !isSelf) {
        res.setError(GeneratorStatus.FORBIDDEN, MemberErrorID.CLIENT_NOT_OWNED,
            "The client is not owned by this member.");
        return;
      }

      // Delete the persistent tokens issued to the client
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
      for (PersistentToken token : tokens) {
        token.delete(db);
      }
      // Revoke access tokens and authorization codes for this client too
      AccessTokenManager.singleton().revokeForClient(client.getIdentifier());
      for (CodeManager codes : CodeManager.all()) {
        codes.revokeForClient(client.getIdentifier());
      }
      // Name and identifier are captured before delete so the log entry can still report them.
      String clientName = client.getName();
      String clientIdentifier = client.getIdentifier();
      client.delete(db);
      SecurityLog.warn(SecurityLog.EventType.DELETION,
          "OAuth client {} ({}) was deleted, revoking {} persistent tokens", clientName, clientIdentifier, tokens.size());

      // Also remove the client origin from CORS
      CORS.removeOrigin(clientURI);

      // Success
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("client-delete");
      xml.closeElement();

    } else {
      // An unknown client gives 404, before any webhook or ownership check.
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.CLIENT_NOT_FOUND, "Unable to find client");
    }
  }

}
