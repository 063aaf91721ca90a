/*
 * Replaces the maker's library (com.obvavik.base.serial): an OutputPrinter for XML or JSON, which
 * also prints the OAuth objects. What is printed is kept until flush writes it.
 */
package com.obvavik.base.serial;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.common.util.JSON;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

public final class UniversalPrinter implements OutputPrinter {

  private final OutputType type;
  private final Writer out;
  private final Node root = new Node("", false, false);
  private final Deque<Node> open = new ArrayDeque<>();
  private boolean written = false;

  public UniversalPrinter(OutputType type, Writer out) {
    this.type = type;
    this.out = out;
    this.open.push(this.root);
  }

  private static final class Node {
    final String name;
    final boolean collection;
    final boolean option;
    final Map<String, Object> fields = new LinkedHashMap<>();
    final List<Node> children = new ArrayList<>();

    Node(String name, boolean collection, boolean option) {
      this.name = name;
      this.collection = collection;
      this.option = option;
    }
  }

  @Override
  public void startObject(String name, ObjectOption... options) {
    start(new Node(name, false, options.length > 0));
  }

  @Override
  public void endObject() {
    this.open.pop();
  }

  @Override
  public void field(String name, @Nullable Object value) {
    if (value == null) return;
    this.open.peek().fields.put(name, value instanceof Date d ? d.toInstant().toString() : value);
  }

  @Override
  public void startCollection(String name, CollectionOption... options) {
    start(new Node(name, true, options.length > 0));
  }

  @Override
  public void endCollection() {
    this.open.pop();
  }

  private void start(Node node) {
    this.open.peek().children.add(node);
    this.open.push(node);
  }

  @Override
  public void flush() throws IOException {
    if (this.written || this.open.size() > 1 || this.root.children.isEmpty()) return;
    this.written = true;
    Node document = this.root.children.size() == 1 ? this.root.children.get(0) : this.root;
    if (this.type == OutputType.JSON) {
      this.out.write(JSON.toJSON(toJSON(document)));
    } else {
      XMLWriter xml = new XMLWriter(this.out);
      toXML(document, xml);
    }
    this.out.flush();
  }

  private static Object toJSON(Node node) {
    if (node.collection) {
      List<Object> items = new ArrayList<>();
      for (Node child : node.children) items.add(toJSON(child));
      return items;
    }
    Map<String, Object> object = new LinkedHashMap<>(node.fields);
    for (Node child : node.children) object.put(child.name, toJSON(child));
    return object;
  }

  private static void toXML(Node node, XMLWriter xml) throws IOException {
    boolean element = !(node.collection && node.option);
    if (element) xml.openElement(node.name.isEmpty() ? "output" : node.name);
    if (!node.collection && node.option) {
      xml.closeElement();
      return;
    }
    for (Map.Entry<String, Object> field : node.fields.entrySet()) xml.attribute(field.getKey(), field.getValue());
    for (Node child : node.children) toXML(child, xml);
    if (element) xml.closeElement();
  }

  public void writeClient(Client client) {
    startObject("client");
    field("identifier", client.getIdentifier());
    field("name", client.getName());
    Member owner = client.getMember();
    if (owner != null) {
      field("member-id", owner.getId());
      field("member", owner.getUsername());
    }
    field("grant-type", client.getGrantType().toString());
    field("scope", client.getScope());
    field("redirect-uri", client.getRedirectURI());
    field("client-uri", client.getClientURI());
    field("confidential", client.isConfidential());
    field("requires-consent", client.requiresConsent());
    field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    field("description", client.getDescription());
    field("app", client.getAppName());
    field("webhook-secret", client.getWebhookSecret());
    field("date-created", client.getDateCreated());
    field("date-modified", client.getDateModified());
    field("last-token", client.getLastToken());
    endObject();
  }

  public void writeMember(Member member) {
    startObject("member");
    field("id", member.getId());
    field("username", member.getUsername());
    field("email", member.getEmail());
    field("administrator", member.isAdministrator());
    endObject();
  }

  public void write(AccessToken token) {
    token.print(this, true);
  }

  public void write(AuthorizationCode code) {
    code.print(this, null);
  }

  /** Prints the refresh token, with its value only when it was just issued. */
  public void writePersistentToken(PersistentToken token) {
    startObject("refresh-token");
    field("id", token.getId());
    field("token", token.getActualToken());
    field("client", token.getClientId());
    field("member-id", token.getMemberId());
    field("scope", token.getScope());
    field("created", token.getCreated());
    field("expires", token.getExpires());
    endObject();
  }
}
