/*
 * Replaces the maker's library (com.obvavik.base.generator): a generator whose rights are decided
 * by one permission check, chosen from the request.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

public interface SingleCheck {

  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;
}
