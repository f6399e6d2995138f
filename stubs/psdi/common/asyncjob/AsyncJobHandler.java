/* Stand-in for the host platform: the base of asynchronous job handlers, with their job-message table. */
package psdi.common.asyncjob;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;

public abstract class AsyncJobHandler {

	public abstract void asyncProcess(MXServer server, String jobName,
			String jobQueueNum, String object, UserInfo ui,
			String whereClause, HashMap<String, MaxType> params)
			throws MXException, RemoteException;

	/**
	 * Writes one row of ASYNCJOBMSG. No mail is sent (there is no mail server): the mail flag is
	 * not used and the address is only recorded.
	 */
	public void writeAsyncJobMsg(MXServer server, boolean mail, String email, UserInfo ui,
			String jobName, String jobQueueNum, String type, String message)
			throws MXException, RemoteException {
		MboSetRemote msgs = server.getMboSet("ASYNCJOBMSG", ui);
		MboRemote msg = msgs.add();
		msg.setValue("JOBNAME", jobName);
		msg.setValue("JOBQUEUENUM", jobQueueNum);
		msg.setValue("MSGTYPE", type);
		msg.setValue("MESSAGE", message);
		msg.setValue("EMAIL", email);
		msg.setValue("USERID", ui.getUserName());
		msgs.save();
	}
}
