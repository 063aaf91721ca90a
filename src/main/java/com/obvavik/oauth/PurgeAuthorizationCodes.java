/*
 * Removes authorization codes through each CodeManager's purge, for users allowed to manage OAuth,
 * and reports the total in an authorization-codes-purge element.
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

/**
 * Generator that purges expired authorization codes
 */
public final class PurgeAuthorizationCodes implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Adds up each manager's purge count; with no managers, the count attribute is 0.
    int purged = 0;
    for (CodeManager m : CodeManager.all()) {
      purged += m.purge();
    }
    // Output goes straight to the XML writer rather than to the universal writer that the other
    // generators use.
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("authorization-codes-purge");
    xml.attribute("count", purged);
    xml.closeElement();
  }

}
