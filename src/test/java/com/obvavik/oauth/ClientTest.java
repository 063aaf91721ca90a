/*
 * Exercises the client registration services through a signed-in admin or member browser. Covers
 * creating, reading, renaming and deleting clients, the refusals with their error ids, and the
 * CORS header that GetClient sends for a client's origin. create is shared with the other test
 * classes; it puts the name first and asserts 201, so callers only ever receive the body of a
 * successful registration.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ClientTest {

  static String create(WebApp as, String name, String... more) throws Exception {
    // Two extra slots hold the name pair in front of the caller's pairs.
    String[] form = new String[more.length + 2];
    form[0] = "name";
    form[1] = name;
    System.arraycopy(more, 0, form, 2, more.length);
    HttpResponse<String> res = as.post("/service/CreateClient", form);
    assertEquals(201, res.statusCode(), res.body());
    return res.body();
  }

  @Test
  void createAndGet() throws Exception {
    WebApp admin = WebApp.signedIn("admin", "admin-secret");
    String body = create(admin, "Create", "redirect-uri", "https://create.example.org/cb", "scope", "read write", "format", "json");
    String identifier = WebApp.value(body, "identifier");
    assertNotNull(WebApp.value(body, "secret"));
    // With no client URI given, it is derived as the scheme and host of the redirect URI.
    assertEquals("https://create.example.org", WebApp.value(body, "client-uri"));
    // GetClient accepts the client name; an Origin equal to the client URI is echoed in
    // Access-Control-Allow-Origin.
    HttpResponse<String> res = admin.send(HttpRequest.newBuilder(URI.create(WebApp.base() + "/service/GetClient?client=Create"))
        .header("Origin", "https://create.example.org"));
    assertEquals(200, res.statusCode());
    assertEquals(identifier, WebApp.value(res.body(), "identifier"));
    assertEquals("https://create.example.org", res.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    WebApp member = WebApp.signedIn("member", "member-secret");
    // A member may not read a client the admin created, here looked up by identifier.
    assertEquals(403, member.get("/service/GetClient?client=" + identifier).statusCode());
    // A member is refused when setting a client URI on a new client.
    assertEquals(403, member.post("/service/CreateClient", "name", "Origin", "grant-type", "client_credentials",
        "client-uri", "https://origin.example.org").statusCode());
    assertEquals(404, admin.get("/service/GetClient?client=Unknown").statusCode());
  }

  @Test
  void updateIsSaved() throws Exception {
    WebApp member = WebApp.signedIn("member", "member-secret");
    // No webhook secret is given, so none appears in the response.
    assertNull(WebApp.value(create(member, "Update", "grant-type", "password", "scope", "read"), "webhook-secret"));
    // Renaming: afterwards the client is found under the new name only.
    HttpResponse<String> res = member.post("/service/UpdateClient", "client", "Update", "name", "Updated", "scope", "read write");
    assertEquals(200, res.statusCode(), res.body());
    res = member.get("/service/GetClient?client=Updated");
    assertEquals("read write", WebApp.value(res.body(), "scope"));
    assertEquals(404, member.get("/service/GetClient?client=Update").statusCode());
  }

  @Test
  void deleteRemovesTheClient() throws Exception {
    WebApp member = WebApp.signedIn("member", "member-secret");
    // A member may delete a client it created itself.
    create(member, "Delete", "grant-type", "client_credentials", "scope", "read");
    HttpResponse<String> res = member.post("/service/DeleteClient", "client", "Delete");
    assertEquals(200, res.statusCode());
    assertEquals("<client-delete/>", res.body());
    assertEquals(404, member.get("/service/GetClient?client=Delete").statusCode());
  }

  @Test
  void registrationErrors() throws Exception {
    WebApp admin = WebApp.signedIn("admin", "admin-secret");
    create(admin, "Taken", "grant-type", "client_credentials");
    HttpResponse<String> res = admin.post("/service/CreateClient", "name", "Taken", "grant-type", "client_credentials");
    // A second client with a taken name is refused with error id 4163.
    assertEquals("4163", WebApp.value(res.body(), "id"));
    // A relative redirect URI here, and one with a fragment below, both get error id 4165.
    res = admin.post("/service/CreateClient", "name", "Relative", "redirect-uri", "/cb");
    assertEquals(400, res.statusCode());
    assertEquals("4165", WebApp.value(res.body(), "id"));
    res = admin.post("/service/UpdateClient", "client", "Taken", "redirect-uri", "https://x.example.org/cb#f");
    assertEquals("4165", WebApp.value(res.body(), "id"));
    // A bad scope rejects the whole update, so the new client URI is not saved and that origin
    // gets no CORS header.
    assertEquals(400, admin.post("/service/UpdateClient", "client", "Taken", "client-uri", "https://moved.example.org",
        "scope", "nonsense").statusCode());
    res = admin.send(HttpRequest.newBuilder(URI.create(WebApp.base() + "/service/GetClient?client=Taken"))
        .header("Origin", "https://moved.example.org"));
    assertTrue(res.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
    // client_credentials on a non-confidential client gets error id 4170.
    res = admin.post("/service/CreateClient", "name", "PublicCredentials", "grant-type", "client_credentials", "confidential", "false");
    assertEquals("4170", WebApp.value(res.body(), "id"));
    // A short webhook secret gets error id 4169.
    res = admin.post("/service/CreateClient", "name", "Hooked", "grant-type", "client_credentials", "webhook-secret", "short");
    assertEquals("4169", WebApp.value(res.body(), "id"));
  }

  @Test
  void scopeMayNotExceedTheCallersToken() throws Exception {
    WebApp member = WebApp.signedIn("member", "member-secret");
    // The member's password-grant token below is limited to read.
    String body = create(member, "Scoped", "grant-type", "password", "scope", "read write");
    HttpResponse<String> res = new WebApp().post("/oauth/token", "grant_type", "password", "username", "member",
        "password", "member-secret", "scope", "read", "client_id", WebApp.value(body, "identifier"),
        "client_secret", WebApp.value(body, "secret"));
    WebApp bearer = WebApp.bearer(WebApp.value(res.body(), "access_token"));
    // A bearer with only read may not register a client asking for read write (4168), but may
    // register one asking for read.
    res = bearer.post("/service/CreateClient", "name", "Wider", "grant-type", "client_credentials", "scope", "read write");
    assertEquals(400, res.statusCode());
    assertEquals("4168", WebApp.value(res.body(), "id"));
    assertEquals(201, bearer.post("/service/CreateClient", "name", "Narrow", "grant-type", "client_credentials", "scope", "read").statusCode());
  }

  @Test
  void clientsOfOthersAndWithWebhooksStay() throws Exception {
    WebApp admin = WebApp.signedIn("admin", "admin-secret");
    create(admin, "Owned", "grant-type", "client_credentials");
    WebApp member = WebApp.signedIn("member", "member-secret");
    // A member can neither delete nor update the admin's client.
    HttpResponse<String> res = member.post("/service/DeleteClient", "client", "Owned");
    assertEquals(403, res.statusCode());
    assertEquals("4172", WebApp.value(res.body(), "id"));
    assertEquals(403, member.post("/service/UpdateClient", "client", "Owned", "description", "mine").statusCode());
    // A webhook row is attached directly by SQL; with it in place the admin's delete is refused
    // (4171) and the client remains.
    WebApp.sql("INSERT INTO webhooks (client_id, url) SELECT id, 'https://hook.example.org' FROM clients WHERE name = 'Owned'");
    res = admin.post("/service/DeleteClient", "client", "Owned");
    assertEquals("4171", WebApp.value(res.body(), "id"));
    assertTrue(admin.get("/service/GetClient?client=Owned").body().contains("Owned"));
  }
}
