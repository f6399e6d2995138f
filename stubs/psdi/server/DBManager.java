/* Stand-in for the host platform: keeps one open connection per key to the database of mxe.db.url and creates its schema. */
package psdi.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import psdi.security.ConnectionKey;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class DBManager
{
  /** The schema scripts, run in this order on a database that has no tables. */
  private static final String[] SCRIPTS = {"core", "budget", "inspection", "workorder", "scheduler"};

  private final Properties config;
  private final ConnectionKey systemKey = new ConnectionKey("SYSTEM");
  private final Map<ConnectionKey, Connection> connections = new HashMap<ConnectionKey, Connection>();

  DBManager(Properties config)
  {
    this.config = config;
  }

  public ConnectionKey getSystemConnectionKey()
  {
    return systemKey;
  }

  public synchronized Connection getConnection(ConnectionKey key) throws MXException
  {
    try
    {
      Connection con = connections.get(key);
      if (con == null || con.isClosed())
      {
        con = DriverManager.getConnection(config.getProperty("mxe.db.url"), config.getProperty("mxe.db.user"),
            config.getProperty("mxe.db.password", ""));
        // Runs the schema scripts when a new connection finds no tables; the platform's manager
        // creates no schema.
        createSchema(con);
        con.setAutoCommit(false);
        connections.put(key, con);
      }
      return con;
    }
    catch (SQLException e)
    {
      throw new MXSystemException("system", "sql", e);
    }
  }

  /**
   * Closes the connection and drops it from the map; the platform's manager returns connections to
   * its pool instead.
   */
  public synchronized void freeConnection(ConnectionKey key)
  {
    Connection con = connections.remove(key);
    try
    {
      if (con != null)
        con.close();
    }
    catch (SQLException e)
    {
    }
  }

  private void createSchema(Connection con) throws SQLException
  {
    try (Statement st = con.createStatement())
    {
      ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_schema = 'PUBLIC'");
      rs.next();
      if (rs.getInt(1) > 0)
        return;
      for (String script : SCRIPTS)
      {
        if (DBManager.class.getResource("/db/" + script + ".sql") != null)
          st.execute("runscript from 'classpath:/db/" + script + ".sql'");
      }
    }
  }

  /**
   * The first column of the first row of a query on the system connection, or null.
   */
  public Object queryValue(String sql, Object... params) throws MXException
  {
    Connection con = getConnection(systemKey);
    try (PreparedStatement ps = prepare(con, sql, params))
    {
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getObject(1) : null;
    }
    catch (SQLException e)
    {
      throw new MXSystemException("system", "sql", e);
    }
  }

  /**
   * Runs an insert, update or delete on the system connection and commits it.
   */
  public int update(String sql, Object... params) throws MXException
  {
    Connection con = getConnection(systemKey);
    try (PreparedStatement ps = prepare(con, sql, params))
    {
      int n = ps.executeUpdate();
      con.commit();
      return n;
    }
    catch (SQLException e)
    {
      throw new MXSystemException("system", "sql", e);
    }
  }

  public static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException
  {
    PreparedStatement ps = con.prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
      ps.setObject(i + 1, toSql(params[i]));
    return ps;
  }

  public static Object toSql(Object value)
  {
    return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
  }
}
