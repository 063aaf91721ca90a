/*
 * Lists the authorization codes held by every CodeManager, for users with OAuth management
 * permission. The output object carries the manualTokenCreation flag, the most recent purge time
 * across all managers and each code printed with its manager's purpose.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Generator that lists all the existing authorization codes
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ListAuthorizationCodes implements Generator, SingleCheck {

  // The offset part is optional in the pattern; when printed, xxx gives the form +10:00, and
  // +00:00 for UTC.
  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authorization-codes");
    boolean manualCreation = GlobalSettings.getBoolean("manualTokenCreation", false);
    out.field("manual-token-creation", manualCreation);
    // Keeps the latest purge time among the managers and skips those that return null; purges at
    // 10:00 and 10:05 give 10:05.
    OffsetDateTime lastPurged = null;
    for (CodeManager m : CodeManager.all()) {
      OffsetDateTime purged = m.getLastPurged();
      if (purged != null && (lastPurged == null || purged.isAfter(lastPurged)))
        lastPurged = purged;
    }
    // When no manager reports a purge, the last-purged field is left out.
    if (lastPurged != null)
      out.field("last-purged", lastPurged.format(ISO8601_DATETIME));

    out.startCollection("authorization-codes", OutputPrinter.CollectionOption.JSON_ONLY);
    for (CodeManager m : CodeManager.all()) {
      for (AuthorizationCode c : m.getCodes()) {
        // Each code is printed with the purpose of the manager holding it, so codes from different
        // managers can be told apart within one collection.
        c.print(out, m.purpose());
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
