/*
 * Stand-in for the maker's sign-in service, not a copy of it: GET shows a username and password
 * form, POST checks them with SecurityUtils.checkPassword, keeps the member's ID in the HTTP
 * session and redirects to the location parameter (a path on this site).
 */
package com.obvavik.base.security;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SignInServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    form(req, res, "");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String username = req.getParameter("username");
    try (Database db = Database.open()) {
      Member member = null;
      if (SecurityUtils.checkPassword(db, new String[] { username, req.getParameter("password") }, SecurityUtils.getRemoteIP(req)))
        member = DatabaseQuery.getMemberByUsername(db, username);
      if (member == null || !MemberRule.canSignIn(member)) {
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        form(req, res, "Wrong username or password.");
        return;
      }
      req.getSession().setAttribute(SecurityUtils.SESSION_MEMBER_ID, member.getId());
      String location = req.getParameter("location");
      res.sendRedirect(location != null && location.startsWith("/") && !location.startsWith("//") ? location : "/");
    } catch (LockedAccountException ex) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      form(req, res, "This account is locked, try again later.");
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Database unavailable");
    }
  }

  private static void form(HttpServletRequest req, HttpServletResponse res, String message) throws IOException {
    String location = req.getParameter("location");
    res.setContentType("text/html;charset=UTF-8");
    res.getWriter().write("<!DOCTYPE html><html><head><title>Sign in</title></head><body><p>" + message + "</p>"
        + "<form method=\"post\"><input type=\"hidden\" name=\"location\" value=\"" + escape(location) + "\">"
        + "<label>Username <input name=\"username\"></label> <label>Password <input type=\"password\" name=\"password\"></label>"
        + " <button>Sign in</button></form></body></html>");
  }

  private static String escape(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
}
