/*
 * Replaces the maker's library (org.obvavik.xmlwriter): writes XML elements, attributes and text
 * to a writer as they come, escaping values. An attribute with a null value is left out.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;

public final class XMLWriter {

  private final Writer out;
  private final Deque<String> elements = new ArrayDeque<>();
  private boolean tagOpen = false;

  public XMLWriter(Writer out) {
    this.out = out;
  }

  public void openElement(String name) throws IOException {
    endTag();
    this.out.write('<');
    this.out.write(name);
    this.elements.push(name);
    this.tagOpen = true;
  }

  public void attribute(String name, @Nullable Object value) throws IOException {
    if (!this.tagOpen) throw new IllegalStateException("Attribute " + name + " after the content of an element");
    if (value == null) return;
    this.out.write(' ' + name + "=\"" + escape(value.toString()).replace("\"", "&quot;") + '"');
  }

  public void attribute(String name, long value) throws IOException {
    attribute(name, (Object) value);
  }

  public void writeText(@Nullable String text) throws IOException {
    endTag();
    if (text != null) this.out.write(escape(text));
  }

  public void closeElement() throws IOException {
    String name = this.elements.pop();
    if (this.tagOpen) this.out.write("/>");
    else this.out.write("</" + name + '>');
    this.tagOpen = false;
  }

  public void flush() throws IOException {
    this.out.flush();
  }

  private void endTag() throws IOException {
    if (this.tagOpen) this.out.write('>');
    this.tagOpen = false;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
