/* Stand-in for the host platform's licence source: it always answers an empty set of product keys. */
package psdi.util;

import java.util.HashSet;

public class PFReader
{
  public PFReader(Object owner)
  {
  }

  public HashSet<String> getProductKeys()
  {
    return new HashSet<String>();
  }
}
