/* Stand-in for the host platform: the checked exception of the business-object framework, with a message group and key. */
package psdi.util;

public class MXException extends Exception
{
  private final String group;
  private final String key;
  private final Object[] params;

  public MXException(String group, String key)
  {
    this(group, key, null, null);
  }

  public MXException(String group, String key, Object[] params)
  {
    this(group, key, params, null);
  }

  public MXException(String group, String key, Throwable cause)
  {
    this(group, key, null, cause);
  }

  public MXException(String group, String key, Object[] params, Throwable cause)
  {
    super(group + "#" + key, cause);
    this.group = group;
    this.key = key;
    this.params = params;
  }

  public String getErrorKey()
  {
    return key;
  }

  /**
   * The text of the message table for this group and key, with {0}... filled from the parameters.
   */
  public String getDisplayMessage()
  {
    return Resolver.getResolver().getMessage(group, key).getMessage(params);
  }

  public String getMessage()
  {
    return getDisplayMessage();
  }
}
