/* Stand-in for the host platform: one message of the message table. */
package psdi.util;

public class MaxMessage
{
  private final String text;

  public MaxMessage(String text)
  {
    this.text = text;
  }

  public String getMessage()
  {
    return text;
  }

  /**
   * Replaces each {i} with the i-th parameter.
   */
  public String getMessage(Object[] params)
  {
    String s = text;
    for (int i = 0; params != null && i < params.length; i++)
      s = s.replace("{" + i + "}", String.valueOf(params[i]));
    return s;
  }
}
