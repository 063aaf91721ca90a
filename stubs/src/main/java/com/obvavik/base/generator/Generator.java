/*
 * Replaces the maker's library (com.obvavik.base.generator): a service answering a request at
 * /service/{its simple class name}.
 */
package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

public interface Generator {

  void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException;
}
