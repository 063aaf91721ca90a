/*
 * Replaces the maker's library (com.obvavik.base.serial): prints objects, their fields and
 * collections of objects, in XML (objects as elements, fields as attributes) or JSON.
 */
package com.obvavik.base.serial;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface OutputPrinter {

  enum CollectionOption {
    /** In XML the items stand directly in the enclosing element, with no element of the collection's own. */
    JSON_ONLY
  }

  enum ObjectOption {
    /** In XML the object's element is written empty: its fields and content show in JSON only. */
    XML_EMPTY
  }

  void startObject(String name, ObjectOption... options);

  void endObject();

  /** Adds a field to the innermost object, even from within one of its collections. */
  void field(String name, @Nullable Object value);

  void startCollection(String name, CollectionOption... options);

  void endCollection();

  /** Writes what was printed, once every object and collection is ended. */
  void flush() throws IOException;
}
