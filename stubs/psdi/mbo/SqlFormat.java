/* Stand-in for the host platform: fills the bound :N markers of a where clause with SQL literals. */
package psdi.mbo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import psdi.security.UserInfo;

public class SqlFormat
{
  private final StringBuilder statement;
  private final Map<Integer, String> literals = new HashMap<Integer, String>();

  public SqlFormat(String statement)
  {
    this.statement = new StringBuilder(statement);
  }

  public SqlFormat(UserInfo userInfo, String statement)
  {
    this(statement);
  }

  private static String quote(String value)
  {
    return value == null ? "null" : "'" + value.replace("'", "''") + "'";
  }

  public void setObject(int index, String objectName, String attribute, String value)
  {
    // The object and attribute are ignored and the value is always quoted as text; Maximo formats
    // it by the attribute's type.
    literals.put(index, quote(value));
  }

  /**
   * A value of the given type: UPPER is upper-cased, every other type is taken as it is.
   */
  public void setObject(int index, String type, String value)
  {
    literals.put(index, quote("UPPER".equalsIgnoreCase(type) && value != null ? value.toUpperCase() : value));
  }

  public void setTimestamp(int index, Date value)
  {
    literals.put(index, value == null ? "null" : "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value) + "'");
  }

  public void setLong(int index, long value)
  {
    literals.put(index, Long.toString(value));
  }

  public void appendStatement(String text)
  {
    statement.append(text);
  }

  /**
   * Replaces each bound marker outside quoted text; unbound markers stay.
   */
  public String format()
  {
    StringBuilder out = new StringBuilder();
    boolean quoted = false;
    String s = statement.toString();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      int end = i + 1;
      while (!quoted && c == ':' && end < s.length() && Character.isDigit(s.charAt(end)))
        end++;
      if (end > i + 1 && literals.containsKey(Integer.valueOf(s.substring(i + 1, end))))
      {
        out.append(literals.get(Integer.valueOf(s.substring(i + 1, end))));
        i = end - 1;
        continue;
      }
      if (c == '\'')
        quoted = !quoted;
      out.append(c);
    }
    return out.toString();
  }
}
