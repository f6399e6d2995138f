/* Stand-in for the host platform: the server, a singleton that reads /maximo.properties, starts its services and gives sets. */
package psdi.server;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.event.EventTopicTree;
import psdi.util.MXException;
import psdi.util.MXProperties;
import psdi.util.MXSystemException;
import psdi.util.Resolver;

public class MXServer
{
  /** The services this server starts: name and class; each class has a constructor (MXServer). */
  private static final String[][] SERVICES = {
      {"WORKORDER", "psdi.app.workorder.WOService"},
      {"SCHEDULER", "com.ibm.tivoli.maximo.skd.service.SKDAppService"},
      {"SLROUTE", "com.ibm.tivoli.maximo.slroute.SLRouteService"}};

  private static MXServer server = null;
  private static final EventTopicTree eventTopicTree = new EventTopicTree();

  private final DBManager dbManager;
  private final Map<String, AppService> services = new HashMap<String, AppService>();

  private MXServer() throws Exception
  {
    InputStream in = MXServer.class.getResourceAsStream("/maximo.properties");
    dbManager = new DBManager(MXProperties.loadProperties(in, true));
  }

  public static synchronized MXServer getMXServer()
  {
    if (server == null)
    {
      try
      {
        server = new MXServer();
        server.startServices();
      }
      catch (Exception e)
      {
        server = null;
        throw new IllegalStateException("The server could not start", e);
      }
    }
    return server;
  }

  /**
   * A service whose class is not on the class path is left out.
   */
  private void startServices() throws Exception
  {
    for (String[] s : SERVICES)
    {
      Class<?> c;
      try
      {
        c = Class.forName(s[1]);
      }
      catch (ClassNotFoundException e)
      {
        continue;
      }
      AppService service = (AppService) c.getConstructor(MXServer.class).newInstance(this);
      services.put(s[0], service);
      service.init();
    }
  }

  public static EventTopicTree getEventTopicTree()
  {
    return eventTopicTree;
  }

  public AppService lookup(String name) throws MXException, RemoteException
  {
    AppService service = services.get(name.toUpperCase());
    if (service == null)
      throw new MXSystemException("system", "noservice", new Object[] {name});
    return service;
  }

  public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException
  {
    return MboSet.create(objectName, userInfo, null, null, null);
  }

  public Date getDate()
  {
    return new Date();
  }

  public DBManager getDBManager()
  {
    return dbManager;
  }

  /**
   * The embedded database is none of the platforms 1, 2 and 3 that the SQL of the scheduler names.
   */
  public int getDBPlatform()
  {
    // The stub always answers 0, whatever database it runs on, unlike the platform, which answers
    // the kind of its database.
    return 0;
  }

  /**
   * The licence source: it holds no product key.
   */
  public HashSet<String> getProductKeys()
  {
    return new HashSet<String>();
  }

  public Resolver getMaxMessageCache()
  {
    return Resolver.getResolver();
  }
}
