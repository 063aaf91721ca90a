/*
 * Deletes a stored OAuth persistent token by its ID. The token is loaded twice. The first load is
 * in getPermissionCheck, which picks a check against the token's member. The second is in process,
 * which deletes the token, logs the revocation and writes an empty persistent-token-revocation
 * object, or answers NOT_FOUND.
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;

/**
 * Generator that handles requests to manually revoke persistent tokens
 */
@Requires(parameters = {"tokenid"})
@Output(types = {OutputType.JSON, OutputType.XML})
public final class RevokePersistentToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    long tokenId = req.getParameter(StandardParameters.tokenid, -1L);

    PersistentToken t = OAuthQuery.getPersistentToken(req.getDatabase(), tokenId);
    // With no matching token there is no member to check against, so NoCheck is returned and
    // process then reports NOT_FOUND.
    if (t == null) {
      return new NoCheck();
    }

    // Permission is tied to the member who owns the token, through ViewOAuthMemberCheck.
    return new ViewOAuthMemberCheck(t.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    long tokenId = req.getParameter(StandardParameters.tokenid, -1L);

    Database db = req.getDatabase();
    PersistentToken t = OAuthQuery.getPersistentToken(db, tokenId);
    if (t != null) {
      // The token's fields are read before the delete, so the log entry records values taken from
      // the stored record.
      Long revokedId = t.getId();
      Long revokedMemberId = t.getMemberId();
      String revokedClientId = t.getClientId();
      String revokedScope = t.getScope();

      t.delete(db);

      SecurityLog.info(SecurityLog.EventType.OAUTH, "OAuth persistent token {} revoked for member {} (client {}, scope '{}')", revokedId, revokedMemberId, revokedClientId, revokedScope);
      UniversalPrinter out = res.getUniversalWriter();
      // No token details are written inside the object, only its name.
      out.startObject("persistent-token-revocation", OutputPrinter.ObjectOption.XML_EMPTY);
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.TOKEN_NOT_FOUND, "No matching token");
    }
  }

}
