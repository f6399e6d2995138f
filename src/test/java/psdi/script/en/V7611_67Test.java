/*
 * Runs the V7611_67 script on the system connection with an empty parameter map. It expects the
 * script to print only its own name and to leave the count of PUBLIC schema tables unchanged.
 */
package psdi.script.en;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServer;

public class V7611_67Test {
	@Test
	public void runsThroughTheTemplateAndChangesNothing() throws Exception {
		DBManager db = MXServer.getMXServer().getDBManager();
		Connection con = db.getConnection(db.getSystemConnectionKey());
		String state = "select count(*) from information_schema.tables where table_schema = 'PUBLIC'";
		Object before = db.queryValue(state);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PrintStream flushes automatically, so the output is complete when it is read.
		new V7611_67(con, new HashMap<String, String>(), new PrintStream(out, true)).run();
		assertEquals("V7611_67", out.toString().trim());
		assertEquals(before, db.queryValue(state));
	}
}
