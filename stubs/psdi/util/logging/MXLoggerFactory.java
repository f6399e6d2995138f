/* Stand-in for the host platform: gives the logger of a name. */
package psdi.util.logging;

public class MXLoggerFactory
{
  public static MXLogger getLogger(String name)
  {
    return new MXLogger(name);
  }
}
