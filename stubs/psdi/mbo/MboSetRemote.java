/* Stand-in for the host platform: a set of business objects of one object. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Declares only a few of the platform interface's many methods, so code that calls any others will
 * not compile against it.
 */
public interface MboSetRemote
{
  String getName() throws RemoteException;

  MboRemote getMbo(int index) throws MXException, RemoteException;

  int count() throws MXException, RemoteException;

  boolean isEmpty() throws MXException, RemoteException;

  void setWhere(String where) throws MXException, RemoteException;

  void setOrderBy(String orderBy) throws MXException, RemoteException;

  void reset() throws MXException, RemoteException;

  MboRemote add() throws MXException, RemoteException;

  void save() throws MXException, RemoteException;

  void validate() throws MXException, RemoteException;

  void close() throws MXException, RemoteException;

  void clear() throws MXException, RemoteException;

  void cleanup() throws MXException, RemoteException;

  void deleteAll() throws MXException, RemoteException;

  void deleteAll(long accessModifier) throws MXException, RemoteException;

  MboRemote getOwner() throws RemoteException;

  String getApp() throws RemoteException;

  void setApp(String app) throws RemoteException;

  UserInfo getUserInfo() throws RemoteException;
}
