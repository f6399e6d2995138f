/* Stand-in for the host platform: an MXException of its own kind. */
package psdi.util;

public class MXSystemException extends MXException
{
  public MXSystemException(String group, String key)
  {
    super(group, key);
  }

  public MXSystemException(String group, String key, Object[] params)
  {
    super(group, key, params);
  }

  public MXSystemException(String group, String key, Throwable cause)
  {
    super(group, key, cause);
  }

  public MXSystemException(String group, String key, Object[] params, Throwable cause)
  {
    super(group, key, params, cause);
  }
}
