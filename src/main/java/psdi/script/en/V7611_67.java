/*
 * Upgrade script step that hands its connection, name-value pairs and output stream to the base
 * template, sets its script file name in init, and does nothing in process.
 */
package psdi.script.en;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import psdi.script.AutoUpgradeTemplate;

public class V7611_67 extends AutoUpgradeTemplate
{
  public V7611_67(Connection connection, HashMap<String, String> nameValuePairs,
                  PrintStream printStream)
    throws Exception
  {
    super(connection, nameValuePairs, printStream);
  }

  public void init() throws Exception
  {
    scriptFileName = "V7611_67";
  }

  protected void process() throws Exception
  {
    //Do nothing
  }
}
