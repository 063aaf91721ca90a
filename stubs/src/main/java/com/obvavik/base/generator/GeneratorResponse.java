/*
 * Replaces the maker's library (com.obvavik.base.generator): the answer of a generator, written as
 * XML, or as JSON when the request asks for it and the generator offers it.
 */
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

public final class GeneratorResponse {

  private final HttpServletResponse res;
  private final OutputType type;
  private @Nullable UniversalPrinter printer;
  private @Nullable XMLWriter xml;

  GeneratorResponse(HttpServletResponse res, OutputType type) {
    this.res = res;
    this.type = type;
  }

  public void setStatus(GeneratorStatus status) {
    this.res.setStatus(status.code());
  }

  public void setError(GeneratorStatus status, ErrorID error) throws IOException {
    setError(status, error, error.message());
  }

  public void setError(GeneratorStatus status, ErrorID error, String message) throws IOException {
    setStatus(status);
    UniversalPrinter out = getUniversalWriter();
    out.startObject("error");
    out.field("id", error.id());
    out.field("message", message);
    out.endObject();
    out.flush();
  }

  public UniversalPrinter getUniversalWriter() throws IOException {
    if (this.printer == null) {
      this.res.setContentType(this.type == OutputType.JSON ? "application/json;charset=UTF-8" : "application/xml;charset=UTF-8");
      this.printer = new UniversalPrinter(this.type, this.res.getWriter());
    }
    return this.printer;
  }

  /** @return a writer of XML, whatever format the request asked for. */
  public XMLWriter getXMLWriter() throws IOException {
    if (this.xml == null) {
      this.res.setContentType("application/xml;charset=UTF-8");
      this.xml = new XMLWriter(this.res.getWriter());
    }
    return this.xml;
  }

  void finish() throws IOException {
    if (this.printer != null) this.printer.flush();
    if (this.xml != null) this.xml.flush();
  }
}
