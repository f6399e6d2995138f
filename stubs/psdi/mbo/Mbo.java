/* Stand-in for the host platform: a business object holding one row's loaded, current and previous values. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;

public class Mbo implements MboRemote
{
  private final MboSet set;
  Map<String, Object> initial = new HashMap<String, Object>();
  Map<String, Object> current = new HashMap<String, Object>();
  Map<String, Object> previous = new HashMap<String, Object>();
  Set<String> modified = new HashSet<String>();
  boolean added = false;
  boolean deleted = false;
  private final Map<String, MboValue> values = new HashMap<String, MboValue>();
  final Map<String, MboSetRemote> related = new HashMap<String, MboSetRemote>();
  final Set<MboSetRemote> handedOut = new LinkedHashSet<MboSetRemote>();
  private Object[] checkpoint = null;

  public Mbo(MboSet ms)
  {
    set = ms;
  }

  /** Called by the set on a new row, after the keys of its owner are copied. */
  public void add() throws MXException, RemoteException
  {
  }

  /** Called by the set once a row is loaded. */
  public void init() throws MXException, RemoteException
  {
  }

  /** Called by the set on each changed row before it is saved. */
  public void validate() throws MXException, RemoteException
  {
  }

  /** Called by setValue before a value is stored; throws to refuse it. */
  protected void fieldValidate(String attribute, Object value) throws MXException, RemoteException
  {
  }

  public String getName()
  {
    return set.getName();
  }

  private Object get(String attribute)
  {
    return current.get(attribute.toUpperCase());
  }

  public String getString(String attribute)
  {
    return new MaxType(get(attribute)).asString();
  }

  public int getInt(String attribute)
  {
    return new MaxType(get(attribute)).asInt();
  }

  public long getLong(String attribute)
  {
    return new MaxType(get(attribute)).asLong();
  }

  public double getDouble(String attribute)
  {
    return new MaxType(get(attribute)).asDouble();
  }

  public boolean getBoolean(String attribute)
  {
    return new MaxType(get(attribute)).asBoolean();
  }

  public Date getDate(String attribute)
  {
    return (Date) get(attribute);
  }

  public boolean isNull(String attribute)
  {
    return new MaxType(get(attribute)).isNull();
  }

  /**
   * Stores a value; an empty string is stored as null.
   */
  private void set(String attribute, Object value) throws MXException, RemoteException
  {
    String a = attribute.toUpperCase();
    if ("".equals(value))
      value = null;
    fieldValidate(a, value);
    previous.put(a, current.get(a));
    current.put(a, value);
    modified.add(a);
  }

  public void setValue(String attribute, String value) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  /**
   * The access modifier is ignored here and in each overload below. The platform uses it to waive
   * access checks or validation; this stub never refuses a field made read-only by setFieldFlag.
   */
  public void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setValue(String attribute, int value) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setValue(String attribute, int value, long accessModifier) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setValue(String attribute, double value) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setValue(String attribute, double value, long accessModifier) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setValue(String attribute, boolean value, long accessModifier) throws MXException, RemoteException
  {
    set(attribute, value ? 1 : 0);
  }

  public void setValue(String attribute, Date value) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setValue(String attribute, Date value, long accessModifier) throws MXException, RemoteException
  {
    set(attribute, value);
  }

  public void setFieldFlag(String attribute, long flag, boolean state)
  {
    getMboValue(attribute).setFlag(flag, state);
  }

  public MboValue getMboValue(String attribute)
  {
    return values.computeIfAbsent(attribute.toUpperCase(), a -> new MboValue(this, a));
  }

  public MaxType getInitialValue(String attribute)
  {
    return getMboValue(attribute).getInitialValue();
  }

  /**
   * The set of a named relationship of this row, made once and kept.
   */
  public MboSetRemote getMboSet(String relationshipName) throws MXException, RemoteException
  {
    String name = relationshipName.toUpperCase();
    MboSetRemote s = related.get(name);
    if (s == null)
    {
      s = MboSet.related(this, name);
      related.put(name, s);
    }
    return s;
  }

  /**
   * Always a new set of the object, owned by this row, selected by the where clause; the name gives the newest, and every
   * one is saved with the row.
   */
  public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException
  {
    MboSetRemote s = MboSet.create(objectName, getUserInfo(), this, where, null);
    related.put(name.toUpperCase(), s);
    handedOut.add(s);
    return s;
  }

  public boolean toBeAdded()
  {
    return added;
  }

  public boolean toBeDeleted()
  {
    return deleted;
  }

  public boolean toBeUpdated()
  {
    return !added && !deleted && !modified.isEmpty();
  }

  public boolean isModified()
  {
    return !modified.isEmpty();
  }

  public void startCheckpoint()
  {
    checkpoint = new Object[] {new HashMap<String, Object>(current), new HashMap<String, Object>(previous), new HashSet<String>(modified)};
  }

  @SuppressWarnings("unchecked")
  public void rollbackToCheckpoint()
  {
    if (checkpoint != null)
    {
      current = (Map<String, Object>) checkpoint[0];
      previous = (Map<String, Object>) checkpoint[1];
      modified = (Set<String>) checkpoint[2];
      checkpoint = null;
    }
  }

  public void delete() throws MXException, RemoteException
  {
    delete(0L);
  }

  /**
   * Only marks the row and ignores the modifier; the platform first checks that the row may be
   * deleted.
   */
  public void delete(long accessModifier) throws MXException, RemoteException
  {
    deleted = true;
  }

  public MboSetRemote getThisMboSet()
  {
    return set;
  }

  public MboRemote getOwner()
  {
    return set.getOwner();
  }

  public MboServerInterface getMboServer()
  {
    return set.getMboServer();
  }

  public UserInfo getUserInfo()
  {
    return set.getUserInfo();
  }

  public String getUserName()
  {
    return getUserInfo().getUserName();
  }

  public Translator getTranslator()
  {
    return Translator.getTranslator();
  }

  /**
   * The identity column <OBJECTNAME>ID; 0 until a new row is saved.
   */
  public long getUniqueIDValue()
  {
    return getLong(getName() + "ID");
  }

  /**
   * The organization that new records made from this row go to: its own.
   */
  public String getInsertOrganization()
  {
    return getString("ORGID");
  }

  /**
   * Throws unless the user's profile grants the option in the application the set was opened for, in the row's organization.
   */
  public void sigOptionAccessAuthorized(String optionName) throws MXException, RemoteException
  {
    if (optionName == null || !getMboServer().getProfile(getUserInfo()).getAppOptionAuth(set.getApp(), optionName, getString("ORGID")))
      throw new MXAccessException("access", "notauthorized");
  }

  public MXLogger getMboLogger()
  {
    return set.getMboLogger();
  }

  /** Makes the loaded values the saved state. */
  void markSaved()
  {
    added = false;
    initial = new HashMap<String, Object>(current);
    previous.clear();
    modified.clear();
  }
}
