/* Stand-in for the host platform: loads a properties file. */
package psdi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MXProperties
{
  public static Properties loadProperties(InputStream in, boolean close) throws IOException
  {
    Properties properties = new Properties();
    try
    {
      properties.load(in);
    }
    finally
    {
      if (close)
        in.close();
    }
    return properties;
  }
}
