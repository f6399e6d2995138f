/* Stand-in for the host platform: the template that runs one upgrade script step. */
package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

public abstract class AutoUpgradeTemplate
{
  protected Connection con;
  protected PrintStream printStream;
  protected String scriptFileName;

  public AutoUpgradeTemplate(Connection connection, HashMap<String, String> nameValuePairs,
                             PrintStream printStream)
    throws Exception
  {
    this.con = connection;
    this.printStream = printStream;
  }

  public abstract void init() throws Exception;

  protected abstract void process() throws Exception;

  public void run() throws Exception
  {
    init();
    printStream.println(scriptFileName);
    process();
    con.commit();
  }
}
