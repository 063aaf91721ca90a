/*
 * Replaces the maker's library (com.obvavik.base.generator): runs the generator named by the path,
 * /service/CreateClient running CreateClient of the package given as the init parameter "package".
 * It applies @Requires, then the generator's permission check, then process.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.security.CORS;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GeneratorServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorServlet.class);

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    req.setCharacterEncoding("UTF-8");
    String origin = req.getHeader("Origin");
    if (origin != null && CORS.isAllowed(origin)) res.setHeader("Access-Control-Allow-Origin", origin);
    Generator generator = find(req.getPathInfo());
    Output output = generator != null ? generator.getClass().getAnnotation(Output.class) : null;
    boolean json = "json".equals(req.getParameter("format")) && output != null
        && Arrays.asList(output.types()).contains(OutputType.JSON);
    GeneratorResponse gres = new GeneratorResponse(res, json ? OutputType.JSON : OutputType.XML);
    if (generator == null) {
      gres.setError(GeneratorStatus.NOT_FOUND, FrameworkErrorID.GENERATOR_NOT_FOUND);
      return;
    }
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      LOGGER.error("Database unavailable: {}", ex.getMessage(), ex);
      gres.setError(GeneratorStatus.SERVICE_UNAVAILABLE, FrameworkErrorID.DATABASE_UNAVAILABLE);
      return;
    }
    try (db) {
      Permissions perm = new Permissions();
      perm.authenticate(req, db);
      GeneratorRequest greq = new GeneratorRequest(req, db, perm);
      Requires requires = generator.getClass().getAnnotation(Requires.class);
      if (requires != null) {
        for (String name : requires.parameters()) {
          String value = req.getParameter(name);
          if (value == null || value.isEmpty()) {
            gres.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Missing parameter " + name);
            return;
          }
        }
        if (requires.member() && perm.getMember() == null) {
          gres.setError(GeneratorStatus.UNAUTHORIZED, FrameworkErrorID.AUTHENTICATION_REQUIRED);
          return;
        }
      }
      if (generator instanceof SingleCheck single) {
        PermissionCheck check = single.getPermissionCheck(greq);
        if (!PermissionManager.check(req, res, db, perm, check, false)) {
          if (perm.getMember() == null)
            gres.setError(GeneratorStatus.UNAUTHORIZED, FrameworkErrorID.AUTHENTICATION_REQUIRED);
          else
            gres.setError(GeneratorStatus.FORBIDDEN, FrameworkErrorID.ACCESS_FORBIDDEN);
          return;
        }
      }
      generator.process(greq, gres);
      gres.finish();
    } catch (NumberFormatException ex) {
      gres.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Not a number: " + ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error("Generator {} failed: {}", req.getPathInfo(), ex.getMessage(), ex);
      gres.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, ex.getMessage());
    }
  }

  private Generator find(String path) {
    if (path == null || !path.matches("/[A-Z][A-Za-z0-9]*")) return null;
    try {
      Class<?> type = Class.forName(getInitParameter("package") + "." + path.substring(1));
      return Generator.class.isAssignableFrom(type) ? (Generator) type.getDeclaredConstructor().newInstance() : null;
    } catch (ReflectiveOperationException ex) {
      return null;
    }
  }
}
