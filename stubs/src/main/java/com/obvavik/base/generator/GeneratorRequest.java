/*
 * Replaces the maker's library (com.obvavik.base.generator): the request a generator reads, with
 * its parameters, its database and the members it is about.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public final class GeneratorRequest {

  private final HttpServletRequest req;
  private final Database db;
  private final Permissions perm;
  private final @Nullable Member member;

  GeneratorRequest(HttpServletRequest req, Database db, Permissions perm) throws DatabaseException {
    this.req = req;
    this.db = db;
    this.perm = perm;
    String member = req.getParameter(StandardParameters.member);
    this.member = member != null ? MemberRule.getMember(db, member) : perm.getMember();
  }

  public @Nullable String getParameter(String name) {
    return this.req.getParameter(name);
  }

  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    return value != null ? value : def;
  }

  /** @throws NumberFormatException when the value is not a number. */
  public long getParameter(String name, long def) {
    String value = this.req.getParameter(name);
    return value != null && !value.isEmpty() ? Long.parseLong(value.trim()) : def;
  }

  public boolean getParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    return value != null && !value.isEmpty() ? Boolean.parseBoolean(value.trim()) : def;
  }

  /** @return the value, or null when it is absent or empty. */
  public @Nullable String getNonEmptyParameter(String name) {
    String value = this.req.getParameter(name);
    return value != null && !value.isEmpty() ? value : null;
  }

  public HttpServletRequest getHttpServletRequest() {
    return this.req;
  }

  public Database getDatabase() {
    return this.db;
  }

  /** @return the member named by the member parameter (ID, username or email), else the signed-in member. */
  public @Nullable Member getMember() {
    return this.member;
  }

  /** @return the signed-in member, by session or bearer token. */
  public @Nullable Member getAuthenticatedMember() {
    return this.perm.getMember();
  }
}
