/*
 * Replaces the maker's library (com.obvavik.db): the webhooks registered for OAuth clients.
 */
package com.obvavik.db;

import java.util.List;

public final class WebhookQuery {

  private WebhookQuery() {
  }

  /** @return the URLs of the webhooks of the client with this row ID. */
  public static List<String> listWebhooksByClientID(Database db, Long clientId) throws QueryFailedException {
    return db.query("SELECT url FROM webhooks WHERE client_id = ?", rs -> rs.getString("url"), clientId);
  }
}
