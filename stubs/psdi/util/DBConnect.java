/* Stand-in for the host platform: opens a JDBC connection in the given schema. */
package psdi.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnect
{
  public static Connection getConnection(String url, String user, String password, String schemaOwner) throws SQLException
  {
    Connection con = DriverManager.getConnection(url, user, password);
    if (schemaOwner != null && schemaOwner.length() > 0)
      con.setSchema(schemaOwner);
    return con;
  }
}
