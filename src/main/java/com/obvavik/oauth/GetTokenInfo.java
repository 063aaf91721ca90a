/*
 * Reports details of one token, named by the "token" and "token-type" parameters, as JSON or XML.
 * Callers must pass a ManageOAuthCheck built from the servlet request. The token type chooses
 * where to look: "access_token" queries the shared AccessTokenManager singleton, and
 * "refresh_token" queries the database for a persistent token. A known type with no matching token
 * yields NOT_FOUND, and any other type yields BAD_REQUEST.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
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
 * End-point to get information on a token.
 *
 */
@Requires(parameters = {"token", "token-type"})
@Output(types = {OutputType.JSON, OutputType.XML})
public final class GetTokenInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String token = req.getParameter(StandardParameters.token);
    String type = req.getParameter(StandardParameters.token_type);
    assert token != null && type != null;
    // The match is exact and case-sensitive, so "Access_Token" falls through to BAD_REQUEST. The
    // literal sits on the left of equals.
    if ("access_token".equals(type)) {
      AccessTokenManager manager = AccessTokenManager.singleton();
      AccessToken t = manager.get(token);
      if (t != null) {
        UniversalPrinter out = res.getUniversalWriter();
        out.write(t);
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.TOKEN_NOT_FOUND, "No matching token");
      }

    } else if ("refresh_token".equals(type)) {
      // The database is fetched only in this branch, because access tokens come from the manager
      // instead.
      Database db = req.getDatabase();
      PersistentToken t = OAuthQuery.getPersistentToken(db, token);
      if (t != null) {
        UniversalPrinter out = res.getUniversalWriter();
        out.writePersistentToken(t);
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.TOKEN_NOT_FOUND, "No matching token");
      }
    } else {
      // Any other value, such as "id_token", is rejected without any lookup.
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_TOKEN_TYPE, "Invalid token type");
    }
  }
}
