/*
 * Replaces the maker's library (com.obvavik.common.util): writes maps, lists, strings, numbers and
 * booleans as JSON text, for the printers, OAuth responses and JSON Web Tokens.
 */
package com.obvavik.common.util;

import java.util.Collection;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class JSON {

  private JSON() {
  }

  public static String toJSON(@Nullable Object value) {
    StringBuilder json = new StringBuilder();
    append(json, value);
    return json.toString();
  }

  private static void append(StringBuilder json, @Nullable Object value) {
    if (value == null) {
      json.append("null");
    } else if (value instanceof Number || value instanceof Boolean) {
      json.append(value);
    } else if (value instanceof Map<?, ?> map) {
      json.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : map.entrySet()) {
        json.append(sep);
        append(json, String.valueOf(e.getKey()));
        json.append(':');
        append(json, e.getValue());
        sep = ",";
      }
      json.append('}');
    } else if (value instanceof Collection<?> list) {
      json.append('[');
      String sep = "";
      for (Object o : list) {
        json.append(sep);
        append(json, o);
        sep = ",";
      }
      json.append(']');
    } else {
      json.append('"');
      for (char c : value.toString().toCharArray()) {
        switch (c) {
          case '"' -> json.append("\\\"");
          case '\\' -> json.append("\\\\");
          case '\n' -> json.append("\\n");
          case '\r' -> json.append("\\r");
          case '\t' -> json.append("\\t");
          default -> {
            if (c < 0x20) json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
          }
        }
      }
      json.append('"');
    }
  }
}
