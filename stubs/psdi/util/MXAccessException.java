/* Stand-in for the host platform: an MXException of its own kind. */
package psdi.util;

public class MXAccessException extends MXException
{
  public MXAccessException(String group, String key)
  {
    super(group, key);
  }
}
