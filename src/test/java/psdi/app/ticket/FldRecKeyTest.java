/*
 * Checks which application FldRecKey links to for a related record. The related record is added in
 * memory with record key 1001 and a given class, and is never saved.
 */
package psdi.app.ticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import psdi.mbo.Mbo;
import psdi.security.UserInfo;
import psdi.server.MXServer;

public class FldRecKeyTest {
	private String[] link(String recordClass) throws Exception {
		Mbo mbo = (Mbo) MXServer.getMXServer().getMboSet("RELATEDRECORD", new UserInfo("LINKUSER", "LINKPERSON")).add();
		mbo.setValue("RECORDKEY", "1001");
		mbo.setValue("CLASS", recordClass);
		// The link is taken from the RECORDKEY field, so the CLASS must be set before getAppLink
		// is called.
		return new FldRecKey(mbo.getMboValue("RECORDKEY")).getAppLink();
	}

	@Test
	public void purchaseClassesLinkToTheirApps() throws Exception {
		assertArrayEquals(new String[]{"po"}, link("PO"));
		// A lowercase class is still expected to map, here pr to the pr app.
		assertArrayEquals(new String[]{"pr"}, link("pr"));
	}

	@Test
	public void ticketAndWorkOrderClassesGoThroughTheirDomains() throws Exception {
		String[][] cases = {{"SR", "sr"}, {"INCIDENT", "incident"}, {"PROBLEM", "problem"},
				{"WORKORDER", "wotrack"}, {"ACTIVITY", "activity"}, {"CHANGE", "change"}, {"RELEASE", "release"}};
		for (String[] c : cases) {
			// The first argument is the failure message, so a failing case names its class.
			assertArrayEquals(c[0], new String[]{c[1]}, link(c[0]));
		}
	}

	@Test
	public void emptyOrUnknownClassGivesTheDefaultLink() throws Exception {
		// Both a null class and an unknown class are expected to give null, not an empty array.
		assertNull(link(null));
		assertNull(link("NOSUCHCLASS"));
	}
}
