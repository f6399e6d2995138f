/* Stand-in for the host platform: a set of business objects of one object, loaded from and saved to its table. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MboSet implements MboSetRemote
{
  private static final Pattern BIND = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");
  private static final Pattern KEY = Pattern.compile("(\\w+)\\s*=\\s*:([A-Za-z_]\\w*)");
  private static final Map<String, Set<String>> columns = new HashMap<String, Set<String>>();

  private final MboServerInterface server;
  private String name;
  private UserInfo userInfo;
  private Mbo owner;
  private String relationshipWhere;
  private List<Object> relationshipParams = new ArrayList<Object>();
  private Map<String, String> ownerKeys = new LinkedHashMap<String, String>();
  private String app = null;
  private String where = "";
  private String orderBy = "";
  private List<Mbo> mbos = null;

  public MboSet(MboServerInterface ms)
  {
    server = ms;
  }

  /**
   * Makes the set of an object: of the class its MAXOBJECT row names, else of this class.
   */
  public static MboSet create(String objectName, UserInfo userInfo, Mbo owner, String where, Map<String, String> keys) throws MXException
  {
    String name = objectName.toUpperCase();
    MXServer mxServer = MXServer.getMXServer();
    Object className = mxServer.getDBManager().queryValue("select classname from maxobject where objectname = ?", name);
    MboSet set;
    try
    {
      set = className == null ? new MboSet(new AppService(mxServer))
          : (MboSet) Class.forName(className.toString()).getConstructor(MboServerInterface.class).newInstance(new AppService(mxServer));
    }
    catch (ReflectiveOperationException e)
    {
      throw new MXSystemException("system", "noclass", new Object[] {className}, e);
    }
    set.name = name;
    set.userInfo = userInfo;
    set.owner = owner;
    set.relationshipWhere = where;
    if (owner != null)
      set.app = ((MboSet) owner.getThisMboSet()).app;
    if (keys != null)
      set.ownerKeys = keys;
    return set;
  }

  /**
   * The set of a MAXRELATIONSHIP row of the owner's object; each :ATTRIBUTE of its where clause is bound to the owner's value.
   */
  static MboSet related(Mbo owner, String relationshipName) throws MXException
  {
    DBManager db = MXServer.getMXServer().getDBManager();
    Object child = db.queryValue("select child from maxrelationship where parent = ? and name = ?", owner.getName(), relationshipName);
    if (child == null)
      throw new MXSystemException("system", "norelationship", new Object[] {owner.getName(), relationshipName});
    String clause = (String) db.queryValue("select whereclause from maxrelationship where parent = ? and name = ?", owner.getName(), relationshipName);
    Map<String, String> keys = new LinkedHashMap<String, String>();
    Matcher k = KEY.matcher(clause);
    while (k.find())
      keys.put(k.group(1).toUpperCase(), k.group(2).toUpperCase());
    List<Object> params = new ArrayList<Object>();
    Matcher m = BIND.matcher(clause);
    StringBuffer sql = new StringBuffer();
    while (m.find())
    {
      params.add(owner.current.get(m.group(1).toUpperCase()));
      m.appendReplacement(sql, "?");
    }
    m.appendTail(sql);
    MboSet set = create(child.toString(), owner.getUserInfo(), owner, sql.toString(), keys);
    set.relationshipParams = params;
    return set;
  }

  protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
  {
    return new Mbo(ms);
  }

  private List<Mbo> rows() throws MXException, RemoteException
  {
    if (mbos == null)
    {
      List<Mbo> loaded = new ArrayList<Mbo>();
      String clause = "";
      for (String w : new String[] {relationshipWhere, where})
      {
        if (w != null && w.trim().length() > 0)
          clause += (clause.isEmpty() ? " where (" : " and (") + w + ")";
      }
      String sql = "select * from " + name + clause + (orderBy.trim().isEmpty() ? "" : " order by " + orderBy);
      try (PreparedStatement ps = DBManager.prepare(connection(), sql, relationshipParams.toArray()))
      {
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next())
        {
          Mbo mbo = getMboInstance(this);
          for (int c = 1; c <= md.getColumnCount(); c++)
            mbo.current.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
          mbo.markSaved();
          loaded.add(mbo);
        }
      }
      catch (SQLException e)
      {
        throw new MXSystemException("system", "sql", new Object[] {sql}, e);
      }
      mbos = loaded;
      for (Mbo mbo : loaded)
        mbo.init();
    }
    return mbos;
  }

  private Connection connection() throws MXException
  {
    DBManager db = MXServer.getMXServer().getDBManager();
    return db.getConnection(db.getSystemConnectionKey());
  }

  public MboRemote getMbo(int index) throws MXException, RemoteException
  {
    List<Mbo> list = rows();
    return index >= 0 && index < list.size() ? list.get(index) : null;
  }

  public int count() throws MXException, RemoteException
  {
    return rows().size();
  }

  public boolean isEmpty() throws MXException, RemoteException
  {
    return count() == 0;
  }

  public void setWhere(String where)
  {
    this.where = where == null ? "" : where;
  }

  public void setOrderBy(String orderBy)
  {
    this.orderBy = orderBy == null ? "" : orderBy;
  }

  public void reset()
  {
    mbos = null;
  }

  /**
   * A new row at the end of the set; each key of the relationship is copied from the owner.
   */
  public MboRemote add() throws MXException, RemoteException
  {
    List<Mbo> list = rows();
    Mbo mbo = getMboInstance(this);
    mbo.added = true;
    for (Map.Entry<String, String> key : ownerKeys.entrySet())
      mbo.current.put(key.getKey(), owner.current.get(key.getValue()));
    // Appends the new row at the end of the set; the platform's add() puts it at index 0 and
    // leaves adding at the end to addAtEnd().
    list.add(mbo);
    mbo.add();
    return mbo;
  }

  public void validate() throws MXException, RemoteException
  {
    for (Mbo mbo : rows())
    {
      if (!mbo.deleted && (mbo.added || mbo.isModified()))
        mbo.validate();
    }
  }

  /**
   * Fires the events of each changed row, writes inserts, updates and deletes, saves the related sets of its rows, commits,
   * then fires the post-commit events.
   */
  public void save() throws MXException, RemoteException
  {
    if (mbos == null)
      return;
    List<Object[]> fired = new ArrayList<Object[]>();
    for (Mbo mbo : new ArrayList<Mbo>(mbos))
    {
      String op = mbo.added ? (mbo.deleted ? null : "add") : mbo.deleted ? "delete" : mbo.isModified() ? "update" : null;
      if (op == null)
        continue;
      if (!mbo.deleted)
        mbo.validate();
      EventMessage em = new EventMessage("maximo." + name.toLowerCase() + "." + op, mbo);
      for (EventListener listener : MXServer.getEventTopicTree().getListeners(em.getEventName()))
      {
        if (listener.eventValidate(em))
        {
          listener.preSaveEventAction(em);
          listener.eventAction(em);
          fired.add(new Object[] {listener, em});
        }
      }
    }
    Connection con = connection();
    try
    {
      for (Mbo mbo : mbos)
        write(con, mbo);
      for (Mbo mbo : mbos)
      {
        if (!mbo.deleted)
        {
          Set<MboSetRemote> sets = new LinkedHashSet<MboSetRemote>(mbo.related.values());
          sets.addAll(mbo.handedOut);
          for (MboSetRemote set : sets)
            set.save();
        }
      }
      con.commit();
    }
    catch (SQLException e)
    {
      throw new MXSystemException("system", "sql", new Object[] {name}, e);
    }
    List<Mbo> kept = new ArrayList<Mbo>();
    for (Mbo mbo : mbos)
    {
      if (!mbo.deleted)
      {
        mbo.markSaved();
        kept.add(mbo);
      }
    }
    mbos = kept;
    for (Object[] f : fired)
      ((EventListener) f[0]).postCommitEventAction((EventMessage) f[1]);
  }

  private void write(Connection con, Mbo mbo) throws SQLException
  {
    Set<String> cols = columns(con);
    String id = name + "ID";
    List<Object> params = new ArrayList<Object>();
    String sql = null;
    if (mbo.deleted && !mbo.added)
    {
      sql = "delete from " + name + " where " + id + " = ?";
    }
    else if (mbo.added && !mbo.deleted)
    {
      List<String> names = new ArrayList<String>();
      for (Map.Entry<String, Object> e : mbo.current.entrySet())
      {
        if (cols.contains(e.getKey()) && !(e.getKey().equals(id) && e.getValue() == null))
        {
          names.add(e.getKey());
          params.add(e.getValue());
        }
      }
      String marks = String.join(",", java.util.Collections.nCopies(names.size(), "?"));
      sql = "insert into " + name + " (" + String.join(",", names) + ") values (" + marks + ")";
    }
    else if (!mbo.added && mbo.isModified())
    {
      List<String> sets = new ArrayList<String>();
      for (String a : mbo.modified)
      {
        if (cols.contains(a))
        {
          sets.add(a + " = ?");
          params.add(mbo.current.get(a));
        }
      }
      if (!sets.isEmpty())
        sql = "update " + name + " set " + String.join(", ", sets) + " where " + id + " = ?";
    }
    if (sql == null)
      return;
    if (!sql.startsWith("insert"))
      params.add(mbo.current.get(id));
    boolean insertsId = sql.startsWith("insert") && cols.contains(id) && mbo.current.get(id) == null;
    try (PreparedStatement ps = insertsId ? con.prepareStatement(sql, new String[] {id}) : con.prepareStatement(sql))
    {
      for (int i = 0; i < params.size(); i++)
        ps.setObject(i + 1, DBManager.toSql(params.get(i)));
      ps.executeUpdate();
      if (insertsId)
      {
        ResultSet keys = ps.getGeneratedKeys();
        if (keys.next())
          mbo.current.put(id, keys.getLong(1));
      }
    }
  }

  /** The columns of this set's table, upper-cased. */
  private Set<String> columns(Connection con) throws SQLException
  {
    Set<String> cols = columns.get(name);
    if (cols == null)
    {
      cols = new HashSet<String>();
      try (PreparedStatement ps = con.prepareStatement("select * from " + name + " where 1 = 0"))
      {
        ResultSetMetaData md = ps.executeQuery().getMetaData();
        for (int c = 1; c <= md.getColumnCount(); c++)
          cols.add(md.getColumnLabel(c).toUpperCase());
      }
      columns.put(name, cols);
    }
    return cols;
  }

  public void close()
  {
    mbos = null;
  }

  public void clear()
  {
    mbos = null;
  }

  public void cleanup()
  {
    mbos = null;
  }

  public void deleteAll() throws MXException, RemoteException
  {
    deleteAll(0L);
  }

  public void deleteAll(long accessModifier) throws MXException, RemoteException
  {
    for (Mbo mbo : rows())
      mbo.delete(accessModifier);
  }

  public MboRemote getOwner()
  {
    return owner;
  }

  public String getApp()
  {
    return app;
  }

  public void setApp(String app)
  {
    this.app = app;
  }

  public String getName()
  {
    return name;
  }

  public UserInfo getUserInfo()
  {
    return userInfo;
  }

  public MboServerInterface getMboServer()
  {
    return server;
  }

  public MXLogger getMboLogger()
  {
    return MXLoggerFactory.getLogger("maximo.application." + name);
  }
}
