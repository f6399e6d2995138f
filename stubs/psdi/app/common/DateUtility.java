/* Stand-in for the host platform: date helpers. */
package psdi.app.common;

import java.util.Date;

public class DateUtility
{
  public static Date addSeconds(Date date, int seconds)
  {
    return new Date(date.getTime() + seconds * 1000L);
  }
}
