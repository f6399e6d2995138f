/* Stand-in for the host platform: one business object (one row). */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Declares only a small part of the calls that the platform's MboRemote interface offers; the
 * platform's interface has many more.
 */
public interface MboRemote
{
  String getName() throws MXException, RemoteException;

  String getString(String attribute) throws MXException, RemoteException;

  int getInt(String attribute) throws MXException, RemoteException;

  long getLong(String attribute) throws MXException, RemoteException;

  double getDouble(String attribute) throws MXException, RemoteException;

  boolean getBoolean(String attribute) throws MXException, RemoteException;

  Date getDate(String attribute) throws MXException, RemoteException;

  boolean isNull(String attribute) throws MXException, RemoteException;

  void setValue(String attribute, String value) throws MXException, RemoteException;

  void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException;

  void setValue(String attribute, int value) throws MXException, RemoteException;

  void setValue(String attribute, int value, long accessModifier) throws MXException, RemoteException;

  void setValue(String attribute, double value) throws MXException, RemoteException;

  void setValue(String attribute, double value, long accessModifier) throws MXException, RemoteException;

  void setValue(String attribute, boolean value, long accessModifier) throws MXException, RemoteException;

  void setValue(String attribute, Date value) throws MXException, RemoteException;

  void setValue(String attribute, Date value, long accessModifier) throws MXException, RemoteException;

  void setFieldFlag(String attribute, long flag, boolean state) throws MXException, RemoteException;

  MboSetRemote getMboSet(String relationshipName) throws MXException, RemoteException;

  MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;

  boolean toBeAdded() throws RemoteException;

  boolean toBeDeleted() throws RemoteException;

  boolean toBeUpdated() throws RemoteException;

  boolean isModified() throws RemoteException;

  void startCheckpoint() throws MXException, RemoteException;

  void rollbackToCheckpoint() throws MXException, RemoteException;

  void delete() throws MXException, RemoteException;

  void delete(long accessModifier) throws MXException, RemoteException;

  MboSetRemote getThisMboSet() throws RemoteException;

  MboRemote getOwner() throws RemoteException;

  UserInfo getUserInfo() throws RemoteException;

  String getUserName() throws MXException, RemoteException;

  long getUniqueIDValue() throws MXException, RemoteException;

  String getInsertOrganization() throws MXException, RemoteException;
}
