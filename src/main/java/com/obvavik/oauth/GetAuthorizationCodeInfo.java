/*
 * Looks up an authorization code in each CodeManager and prints the first match, labelled with
 * that manager's purpose, or replies 404 when no manager holds it. Only callers passing the OAuth
 * management check can use it.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.oauth.util.MemberErrorID;

import java.io.IOException;

/**
 * Return the details of an active OAuth authorization code.
 *
 * <p>An error is returned when no matching authorization code is found.
 *
 * <h3>Parameters</h3>
 *
 * The following parameters are required:
 *
 * <ul>
 *   <li><b>code</b> The authorization code to retrieve.</li>
 * </ul>
 *
 */
@Requires(parameters="code")
public final class GetAuthorizationCodeInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String code = req.getParameter(StandardParameters.code);
    // Holds because @Requires lists code.
    assert code != null;
    // Iterate through all the code manager to check for match
    for (CodeManager codes : CodeManager.all()) {
      AuthorizationCode authorization = codes.get(code);
      if (authorization != null) {
        UniversalPrinter out = res.getUniversalWriter();
        authorization.print(out, codes.purpose());
        out.flush();
        return;
      }
    }
    // Reached only when no manager matched, including when CodeManager.all() yields none.
    res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.AUTHORIZATION_CODE_NOT_FOUND, "No matching authorization code");
  }

}
