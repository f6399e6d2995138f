/* Stand-in for the host platform: gives the product files of a bundle as streams. */
package psdi.util;

import java.io.InputStream;
import java.util.HashMap;

public interface StreamHelper
{
  HashMap<String, InputStream> getStream(String productDir) throws Exception;
}
