/*
 * Revokes an OAuth access token held by the AccessTokenManager singleton, for users with OAuth
 * management permission. process revokes either by exact token or by a pattern narrowed by client
 * and member. It then logs the revoked token and writes it, or answers NOT_FOUND when nothing
 * matched.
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
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;
import java.util.Locale;

/**
 * Generator that handles requests to manually revoke access token.
 */
@Requires(parameters = "token")
@Output(types = {OutputType.JSON, OutputType.XML})
public final class RevokeAccessToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    String token = req.getParameter(StandardParameters.token);
    assert token != null;

    AccessTokenManager m = AccessTokenManager.singleton();
    AccessToken t;
    // A token containing * is treated as a pattern, so the client and member parameters are passed
    // along to narrow which token is revoked; member defaults to -1 and client to the empty
    // string.
    if (token.contains("*")) {
      long memberId = req.getParameter(StandardParameters.member, -1L);
      String clientId = req.getParameter(StandardParameters.client, "").toLowerCase(Locale.ROOT);
      t = m.revoke(token, clientId, memberId);
    } else {
      t = m.revoke(token);
    }

    // A null result means no token matched; the security log entry is made only when a token is
    // actually revoked.
    if (t != null) {
      SecurityLog.info(SecurityLog.EventType.OAUTH, "OAuth access token revoked for member {} using client {} with scope '{}'", t.getMemberId(), t.getClientId(), t.scope());
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("token-revocation", OutputPrinter.ObjectOption.XML_EMPTY);
      t.print(out, false);
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.TOKEN_NOT_FOUND, "No matching access token");
    }
  }

}
