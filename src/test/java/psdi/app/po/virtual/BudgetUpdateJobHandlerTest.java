/*
 * These tests run the budget update job handler against the database. Each test inserts budget
 * rows, runs the job over them with a fixed parameter map, and then reads back each budget's
 * updatedate and the asyncjobmsg row filed under the job queue number. One test expects every
 * budget to be updated with a single INFO message. The other expects nothing saved and a single
 * ERROR message.
 */
package psdi.app.po.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MaxType;

public class BudgetUpdateJobHandlerTest {
	private final MXServer server = MXServer.getMXServer();
	private final DBManager db = server.getDBManager();
	private final UserInfo ui = new UserInfo("JOBUSER", "JOBPERSON");
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own prefix. The
	 * prefix is reused as budget number stem, job queue number and BUDGETNUM parameter. This keeps
	 * other runs' rows out of both the like filter and the message query.
	 */
	private final String prefix = "J" + System.nanoTime();

	private void budget(String suffix, String status) throws Exception {
		db.update("insert into budget (budgetnum, orgid, status) values (?, 'ORG1', ?)", prefix + suffix, status);
	}

	private void run(String site) throws Exception {
		HashMap<String, MaxType> params = new HashMap<String, MaxType>();
		params.put("TOEMAILADDR", new MaxType("boss@example.com"));
		params.put("SITEID", new MaxType(site));
		params.put("BUDGETNUM", new MaxType(prefix));
		params.put("ORGID", new MaxType("ORG1"));
		// The where clause, for example budgetnum like 'J123%', matches both the A and B rows of
		// this test only.
		new BudgetUpdateJobHandler().asyncProcess(server, "BUDGETUPDATE", prefix, "BUDGET", ui,
				"budgetnum like '" + prefix + "%'", params);
	}

	private Object msg(String column) throws Exception {
		// Expects at most one message row per job queue number, since queryValue returns a single
		// value; count(*) is used to check that.
		return db.queryValue("select " + column + " from asyncjobmsg where jobqueuenum = ?", prefix);
	}

	private Object updated(String suffix) throws Exception {
		return db.queryValue("select updatedate from budget where budgetnum = ?", prefix + suffix);
	}

	@Test
	public void updatesAndSavesAllWithOneInfoMessage() throws Exception {
		budget("A", "APPR");
		budget("B", "APPR");
		run("SITE1");
		assertTrue(updated("A") != null && updated("B") != null);
		assertEquals(1L, ((Number) msg("count(*)")).longValue());
		assertEquals("INFO", msg("msgtype"));
		// The expected text joins the BUDGETNUM and ORGID parameters with the site in parentheses.
		assertEquals("Budget " + prefix + " of organization ORG1(SITE1) was updated.", msg("message"));
		assertEquals("boss@example.com", msg("email"));
		assertEquals("JOBUSER", msg("userid"));
	}

	@Test
	public void failureWritesErrorAndSavesNothing() throws Exception {
		budget("A", "APPR");
		budget("B", "WAPPR");
		// A null site, plus a WAPPR budget alongside an approved one. Even the approved budget A
		// must stay unsaved, and the error names budget B.
		run(null);
		assertNull(updated("A"));
		assertEquals(1L, ((Number) msg("count(*)")).longValue());
		assertEquals("ERROR", msg("msgtype"));
		assertTrue(((String) msg("message")).contains("Budget " + prefix + "B is not approved"));
	}
}
