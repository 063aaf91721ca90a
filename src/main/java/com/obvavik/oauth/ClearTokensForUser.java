/*
 * Revokes the OAuth access tokens of the member matching the required email parameter, and reports
 * the email and the number revoked in XML. The permission check requires OAuth management rights.
 * The security log gets an entry only when a member matched, so a lookup that finds nothing leaves
 * no trace there.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true, parameters="email")
public final class ClearTokensForUser implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    // Retrieve the database
    Database db = req.getDatabase();
    String email = req.getParameter(StandardParameters.email);
    // Holds because @Requires lists email as a required parameter.
    assert email != null;
    Member mem = DatabaseQuery.getMemberByEmail(db, email);
    // An unknown email is not an error: no revocation runs, count stays 0, and the response still
    // echoes the email with count="0".
    int count = mem == null? 0 : AccessTokenManager.singleton().revokeForMember(mem.getId().longValue());
    if (mem != null) {
      SecurityLog.warn(SecurityLog.EventType.OAUTH,
          "Cleared {} OAuth access tokens for member {} ({})", count, mem.getUsername(), mem.getId());
    }
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("clear-user-tokens");
    xml.attribute("for", email);
    xml.attribute("count", count);
    xml.closeElement();
  }

}
