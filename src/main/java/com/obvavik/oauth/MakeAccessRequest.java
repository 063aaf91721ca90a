/*
 * Fetches a caller-given URL with an OAuth bearer token and reports both the request and the
 * outcome as XML. process validates the "url" and "method" parameters, writes a request element,
 * then getResource opens the connection, optionally sends a POST body, and fills a Response. The
 * Response then writes status, headers and body inside the same oauth-access element. Network
 * failures are captured into the Response rather than thrown, so a failed fetch still produces a
 * response element.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Attempt to retrieve a resource using an access token.
 */
@Requires(parameters = { "token" })
public class MakeAccessRequest implements Generator, SingleCheck {

  // Any other method is rejected with METHOD_NOT_ALLOWED before a connection is opened.
  private final static List<String> ALLOWED_METHODS = List.of("GET", "PUT", "POST", "DELETE");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Token to use
    String token = req.getParameter(StandardParameters.token);
    // The value is upper-cased before the whitelist check, so "post" is accepted as POST; an
    // absent method means GET.
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    URL url = getURLParameter(req);
    String body = req.getParameter(StandardParameters.body);

    // token is listed in @Requires, so it is assumed present here.
    assert token != null;

    if (url == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid URL");
      return;
    }

    if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.METHOD_NOT_ALLOWED, "Method not allowed");
      return;
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("oauth-access");
    xml.openElement("request");
    xml.attribute("url", url.toString());
    xml.attribute("method", method);
    xml.attribute("bearer", token);
    xml.closeElement();

    // The request element is closed first, so request and response end up as siblings under
    // oauth-access.
    Response response = getResource(url, token, method, body);
    response.toXML(xml);

    xml.closeElement();
  }

  private Response getResource(URL url, String token, String method, @Nullable String body) {
    Response response = new Response();
    try {
      URLConnection c = url.openConnection();
      // A non-HTTP connection, such as a file: URL, skips all of this, and the Response keeps its
      // defaults: code 0 and an empty message, headers and body.
      if (c instanceof HttpURLConnection connection) {
        connection.addRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestMethod(method);
        // Only POST sends a body; a body given with PUT or DELETE is ignored.
        if (method.equals("POST") && body != null) {
          byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          // The length counts UTF-8 bytes, not characters: "é" adds 2.
          connection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
          connection.setDoOutput(true);
          try (OutputStream ost = connection.getOutputStream()) {
            ost.write(bodyBytes);
            ost.flush();
          }
        }
        // If the body was written, getOutputStream has already connected, and this call then does
        // nothing.
        connection.connect();
        response.fetch(connection);
      }
    } catch (IOException ex) {
      // Any IOException, including one thrown while reading the reply, lands here. Headers already
      // set by fetch survive, while code, message and body are overwritten.
      response.grab(ex);
    }
    return response;
  }

  private @Nullable URL getURLParameter(GeneratorRequest req) {
    try {
      // A URI syntax error, a relative URI or an unsupported URL yields null, which process
      // reports as BAD_REQUEST.
      return new URI(req.getParameter("url", "")).toURL();
    } catch (URISyntaxException | MalformedURLException | IllegalArgumentException ex) {
      return null;
    }
  }

  // Holds the outcome of a single fetch; the initial values stand for "no HTTP exchange happened".
  private static class Response implements XMLWritable {
    private int code = 0;
    private String message = "";
    private Map<String, List<String>> headers = Collections.emptyMap();
    private String body = "";

    void fetch(HttpURLConnection connection) throws IOException {
      code = connection.getResponseCode();
      message = connection.getResponseMessage();
      headers = connection.getHeaderFields();
      // For codes of 400 and above, getInputStream throws, so the error stream is read instead.
      try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        // The error stream is null when the server sent no error body
        if (in != null) {
          body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }

    void grab(Exception ex) {
      // -1 marks a transport failure, distinct from real HTTP codes and from the 0 of a non-HTTP
      // connection.
      code = -1;
      message = ex.getMessage();
      StringWriter out = new StringWriter();
      PrintWriter w = new PrintWriter(out);
      ex.printStackTrace(w);
      w.flush();
      body = out.toString();
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("response");
      xml.attribute("http-code", code);
      xml.attribute("message", message);
      xml.openElement("headers");
      for (Map.Entry<String, List<String>> h : headers.entrySet()) {
        // Each value of a repeated header becomes its own header element.
        for (String v : h.getValue()) {
          xml.openElement("header");
          xml.attribute("name", h.getKey());
          xml.attribute("value", v);
          xml.closeElement();
        }
      }
      xml.closeElement();
      // The body goes in as text after the headers element, so it is mixed content of response.
      xml.writeText(body);
      xml.closeElement();// response
    }
  }

}
