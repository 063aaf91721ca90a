/*
 * Checks the generator dispatcher: who may call a generator, the errors for unknown generators and
 * bad parameters, and the account lock that sign-in applies after repeated failures.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServerTest {

  @Test
  void generatorAnswersTheSignedInAdministratorOnly() throws Exception {
    HttpResponse<String> res = WebApp.signedIn("admin", "admin-secret").get("/service/ListAuthorizationCodes");
    assertEquals(200, res.statusCode());
    // manual-token-creation reads false while the manualTokenCreation property is unset.
    assertTrue(res.body().startsWith("<authorization-codes manual-token-creation=\"false\""), res.body());
    // No session gives 401; a non-admin session gives 403.
    assertEquals(401, new WebApp().get("/service/ListAuthorizationCodes").statusCode());
    assertEquals(403, WebApp.signedIn("member", "member-secret").get("/service/ListAuthorizationCodes").statusCode());
  }

  @Test
  void dispatchingErrors() throws Exception {
    WebApp admin = WebApp.signedIn("admin", "admin-secret");
    HttpResponse<String> res = admin.get("/service/NoSuchGenerator");
    assertEquals(404, res.statusCode());
    assertEquals("1005", WebApp.value(res.body(), "id"));
    res = admin.get("/service/GetClient?format=json");
    assertEquals(400, res.statusCode());
    // A missing parameter yields 400 with error id 1001, written as JSON when format asks for it.
    assertEquals("{\"id\":1001,\"message\":\"Missing parameter client\"}", res.body());
    // A non-numeric tokenid is refused with 400.
    assertEquals(400, admin.get("/service/RevokePersistentToken?tokenid=x").statusCode());
  }

  @Test
  void signInRefusesWrongPasswordThenLocksTheAccount() throws Exception {
    // This member has no password, so every guess fails: five failures get 401 and the sixth gets
    // 403.
    WebApp.sql("MERGE INTO members (username, email, password) KEY (username) VALUES ('locked', 'locked@example.org', NULL)");
    for (int i = 0; i < 5; i++)
      assertEquals(401, new WebApp().post("/ui/signin.html", "username", "locked", "password", "guess").statusCode());
    assertEquals(403, new WebApp().post("/ui/signin.html", "username", "locked", "password", "guess").statusCode());
  }
}
