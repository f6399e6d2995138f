/* Stand-in for the host platform: string helpers. */
package psdi.util;

public class StringUtility
{
  public static boolean isEmpty(String s)
  {
    return s == null || s.trim().length() == 0;
  }
}
