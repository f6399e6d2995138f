/* Stand-in for the host platform: parses a product description file into its fields. */
package psdi.server;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionXML
{
  /**
   * Each element that holds no other element gives a field: its tag in lower case and its text.
   */
  public static HashMap<String, String> isOKToGo(InputStream in) throws Exception
  {
    HashMap<String, String> map = new HashMap<String, String>();
    NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
    {
      Element e = (Element) all.item(i);
      if (e.getElementsByTagName("*").getLength() == 0)
        map.put(e.getTagName().toLowerCase(), e.getTextContent().trim());
    }
    return map;
  }
}
