/* Stand-in for the host platform: the key of a database connection. */
package psdi.security;

public class ConnectionKey
{
  private final String name;

  public ConnectionKey(String name)
  {
    this.name = name;
  }

  public boolean equals(Object o)
  {
    return o instanceof ConnectionKey && ((ConnectionKey) o).name.equals(name);
  }

  public int hashCode()
  {
    return name.hashCode();
  }
}
