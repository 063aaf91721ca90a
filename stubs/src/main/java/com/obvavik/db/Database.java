/*
 * Replaces the maker's library (com.obvavik.db): one JDBC connection to the H2 database named by the
 * databaseURL setting. The first connection to a URL runs schema.sql, which creates the tables and
 * seeds the members when absent.
 */
package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class Database implements AutoCloseable {

  private static final Set<String> INITIALIZED = new HashSet<>();

  private final Connection connection;

  private Database(Connection connection) {
    this.connection = connection;
  }

  /** Reads one row of a result set. */
  @FunctionalInterface
  public interface Mapper<T> {
    T map(ResultSet rs) throws SQLException;
  }

  public static Database open() throws DatabaseException {
    String url = GlobalSettings.get("databaseURL", "jdbc:h2:./target/security");
    try {
      Class.forName("org.h2.Driver");
      Connection connection = DriverManager.getConnection(url);
      synchronized (INITIALIZED) {
        if (!INITIALIZED.contains(url)) {
          try (Statement s = connection.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
          }
          INITIALIZED.add(url);
        }
      }
      return new Database(connection);
    } catch (SQLException | ClassNotFoundException ex) {
      throw new DatabaseException("Unable to open database: " + ex.getMessage(), ex);
    }
  }

  Connection connection() {
    return this.connection;
  }

  public <T> List<T> query(String sql, Mapper<T> mapper, @Nullable Object... params) throws QueryFailedException {
    try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
      List<T> rows = new ArrayList<>();
      while (rs.next()) rows.add(mapper.map(rs));
      return rows;
    } catch (SQLException ex) {
      throw new QueryFailedException(ex);
    }
  }

  public <T> @Nullable T first(String sql, Mapper<T> mapper, @Nullable Object... params) throws QueryFailedException {
    List<T> rows = query(sql, mapper, params);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** @return the number of rows changed. */
  public int update(String sql, @Nullable Object... params) throws QueryFailedException {
    try (PreparedStatement ps = prepare(sql, params)) {
      return ps.executeUpdate();
    } catch (SQLException ex) {
      throw new QueryFailedException(ex);
    }
  }

  /** @return the generated key of the inserted row. */
  public long insert(String sql, @Nullable Object... params) throws QueryFailedException {
    try (PreparedStatement ps = prepare(sql, params)) {
      ps.executeUpdate();
      try (ResultSet keys = ps.getGeneratedKeys()) {
        keys.next();
        return keys.getLong(1);
      }
    } catch (SQLException ex) {
      throw new QueryFailedException(ex);
    }
  }

  private PreparedStatement prepare(String sql, @Nullable Object... params) throws SQLException {
    PreparedStatement ps = this.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    for (int i = 0; i < params.length; i++) {
      Object p = params[i];
      ps.setObject(i + 1, p instanceof Date d && !(p instanceof Timestamp) ? new Timestamp(d.getTime()) : p);
    }
    return ps;
  }

  @Override
  public void close() {
    try {
      this.connection.close();
    } catch (SQLException ex) {
      // Nothing left to release
    }
  }
}
