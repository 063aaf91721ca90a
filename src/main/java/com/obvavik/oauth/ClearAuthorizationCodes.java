/*
 * Clears the authorization codes held by every manager in CodeManager.all() and reports the total
 * in one XML element. Only callers who pass the OAuth management check can run it.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

public final class ClearAuthorizationCodes implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    int cleared = 0;
    // The reported count is the sum of the values returned by each clear() call, so it is 0 when
    // there are no managers.
    for (CodeManager manager : CodeManager.all()) {
      cleared += manager.clear();
    }
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("authorization-codes-clear");
    xml.attribute("count", cleared);
    xml.closeElement();
  }

}
