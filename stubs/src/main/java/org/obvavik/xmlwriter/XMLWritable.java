/*
 * Replaces the maker's library (org.obvavik.xmlwriter): an object that writes itself as XML.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

public interface XMLWritable {

  void toXML(XMLWriter xml) throws IOException;
}
