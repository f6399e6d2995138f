/* Stand-in for the host platform: an MXException of its own kind. */
package psdi.util;

public class MXApplicationException extends MXException
{
  public MXApplicationException(String group, String key)
  {
    super(group, key);
  }

  public MXApplicationException(String group, String key, Object[] params)
  {
    super(group, key, params);
  }

  public MXApplicationException(String group, String key, Throwable cause)
  {
    super(group, key, cause);
  }
}
