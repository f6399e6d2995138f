/*
 * Tests budget status changes: allowed transitions, history, flag cleanup on closing, and
 * application-option authorization. JUnit creates a fresh instance per test, so each test has its
 * own user from nanoTime, and the applicationauth rows grant() inserts reach only that test.
 * budget() saves a budget supervised by BOSS and reopens it in a set for the given application.
 * refused expects MXAccessException with the key notauthorized.
 */
package psdi.app.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXAccessException;

public class BudgetStatusHandlerTest {
	private final MXServer server = MXServer.getMXServer();
	private final DBManager db = server.getDBManager();
	private final String user = "U" + System.nanoTime();
	private final UserInfo ui = new UserInfo(user, "P" + user);

	/** A saved budget, read back in a set opened for the application app (none when null). */
	private Budget budget(String status, String org, String app) throws Exception {
		String num = "B" + System.nanoTime();
		MboSetRemote s = server.getMboSet("BUDGET", ui);
		Budget b = (Budget) s.add();
		b.setValue("BUDGETNUM", num);
		b.setValue("ORGID", org);
		b.setValue("STATUS", status);
		b.setValue("SUPERVISOR", "BOSS");
		s.save();
		s = server.getMboSet("BUDGET", ui);
		// With null no application is set, and tests using it change status without any grant;
		// with "BUDGET" the options are checked.
		s.setApp(app);
		SqlFormat where = new SqlFormat("budgetnum = :1");
		where.setObject(1, "BUDGET", "BUDGETNUM", num);
		s.setWhere(where.format());
		return (Budget) s.getMbo(0);
	}

	private long count(String table, Budget b) throws Exception {
		return ((Number) db.queryValue("select count(*) from " + table + " where budgetnum = ?", b.getString("BUDGETNUM"))).longValue();
	}

	private void grant(String option, String org) throws Exception {
		db.update("insert into applicationauth (username, app, optionname, orgid) values (?, 'BUDGET', ?, ?)", user, option, org);
	}

	private void refused(Budget b, String status, long access) throws Exception {
		try {
			b.changeStatus(status, new Date(), null, access);
			// Names the from and to status if the change was allowed.
			fail(b.getStatus() + " to " + status);
		} catch (MXAccessException e) {
			assertEquals("notauthorized", e.getErrorKey());
		}
	}

	@Test
	public void changesStatusKeepsHistoryAndClosingDeletesFlags() throws Exception {
		Budget b = budget("DRAFT", "ORG1", null);
		// A flag row that closing is expected to delete.
		db.update("insert into budgetflag (budgetnum, orgid, flag) values (?, 'ORG1', 'HOLD')", b.getString("BUDGETNUM"));
		b.changeStatus("WAPPR", new Date(), "send", 0L);
		b.changeStatus("APPR", new Date(), "ok", 0L);
		b.changeStatus("CLOSED", new Date(), "done", 0L);
		b.getThisMboSet().save();
		assertEquals("CLOSED", db.queryValue("select status from budget where budgetnum = ?", b.getString("BUDGETNUM")));
		// One history row for each of the three changes.
		assertEquals(3L, count("budgetstatus", b));
		assertEquals(0L, count("budgetflag", b));
		assertTrue(b.getMboValue("SUPERVISOR").isFlagSet(Budget.READONLY));
	}

	@Test
	public void transitionTableHolds() throws Exception {
		refused(budget("DRAFT", "ORG1", null), "CLOSED", 0L);
		refused(budget("CANCELLED", "ORG1", null), "DRAFT", 0L);
		// DRAFT to APPR is refused while BOSS supervises, and is allowed below once the supervisor
		// is the user's own person.
		refused(budget("DRAFT", "ORG1", null), "APPR", 0L);
		Budget b = budget("DRAFT", "ORG1", null);
		b.setValue("SUPERVISOR", ui.getPersonId());
		b.changeStatus("APPR", new Date(), null, 0L);
		assertEquals("APPR", b.getStatus());
	}

	@Test
	public void newBudgetSkipsTableButNotCancelled() throws Exception {
		MboSetRemote s = server.getMboSet("BUDGET", ui);
		s.setApp("BUDGET");
		Budget b = (Budget) s.add();
		b.setValue("BUDGETNUM", "N" + System.nanoTime());
		b.setValue("ORGID", "ORG1");
		b.setValue("STATUS", "DRAFT");
		// A new budget skips the transition table, so DRAFT goes straight to CLOSED, but leaving
		// CANCELLED stays refused.
		b.changeStatus("CLOSED", new Date(), null, 0L);
		assertEquals("CLOSED", b.getStatus());
		b = (Budget) s.add();
		b.setValue("STATUS", "CANCELLED");
		refused(b, "DRAFT", 0L);
	}

	@Test
	public void appOptionsAreChecked() throws Exception {
		Budget b = budget("DRAFT", "ORG1", "BUDGET");
		// Without a WAPPR grant the change is refused, and it passes once granted for ORG1; the
		// APPR step then passes with access 2 and no APPR grant.
		refused(b, "WAPPR", 0L);
		grant("WAPPR", "ORG1");
		b.changeStatus("WAPPR", new Date(), null, 0L);
		b.changeStatus("APPR", new Date(), null, 2L);
		assertEquals("APPR", b.getStatus());

		grant("CLOSE", "ORG1");
		new BudgetStatusHandler(b).checkStatusChangeAuthorization("CLOSED");
		Budget other = budget("APPR", "ORG2", "BUDGET");
		// other lies in ORG2, outside the CLOSE grant.
		BudgetStatusHandler handler = new BudgetStatusHandler(other);
		handler.canChangeStatus("APPR", "CLOSED", 2L);
		try {
			handler.checkStatusChangeAuthorization("CLOSED");
			fail("CLOSE is granted for ORG1 only, also after an internal change");
		} catch (MXAccessException e) {
			assertEquals("notauthorized", e.getErrorKey());
		}
	}
}
