/*
 * Tests Version, which keeps its caches in static fields. Each test first clears those caches, and
 * several write a temporary properties folder: a maximo.properties file that points at an
 * in-memory H2 database, plus product XML files. The tests run main with stdout captured and check
 * the version lines printed, dependency filtering, maxvar checks, license filtering and the
 * build-string helpers.
 */
package psdi.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class VersionTest
{
  /**
   * The fixed base product line that every main output starts with.
   */
  private static final String BASE = Version.productName + " 7.6.1.1-IFIX20200624-1103 Build 20190514-1348 DB Build V7611-365";

  /**
   * The static caches would otherwise carry products and version text from one test into the next.
   */
  @Before
  public void resetCaches()
  {
    Version.versionStr = null;
    Version.propdir = null;
    Version.dbConnection = true;
    Version.allProductInfo.clear();
    Version.allProductInfoWithoutProductKeyCheck.clear();
    Version.productKeysSet.clear();
  }

  private static String product(String name, String extra)
  {
    return "<product><name>" + name + "</name><version><major>7</major><minor>1</minor><modlevel>0</modlevel><patch>2</patch>"
        + "<build>B1</build><dbversion>D1</dbversion></version>" + extra + "</product>";
  }

  /**
   * The files come in pairs of name then content, and are written under product/.
   */
  private static File propDir(String dbName, String... files) throws Exception
  {
    File dir = Files.createTempDirectory("version").toFile();
    new File(dir, "product").mkdir();
    // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes.
    Files.write(new File(dir, "maximo.properties").toPath(), ("mxe.db.url=jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1\n"
        + "mxe.db.driver=org.h2.Driver\nmxe.db.user=sa\nmxe.db.password=\nmxe.db.schemaowner=PUBLIC\n").getBytes());
    for (int i = 0; i < files.length; i += 2)
      Files.write(new File(dir, "product/" + files[i]).toPath(), files[i + 1].getBytes());
    return dir;
  }

  private static String runMain(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Output is captured by swapping System.out, and the finally block restores it even if main
    // throws.
    System.setOut(new PrintStream(buffer));
    try
    {
      Version.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString();
  }

  private static HashMap<String, InputStream> streams(String... files)
  {
    HashMap<String, InputStream> map = new HashMap<String, InputStream>();
    for (int i = 0; i < files.length; i += 2)
      map.put(files[i], new ByteArrayInputStream(files[i + 1].getBytes()));
    return map;
  }

  @Test
  public void versionProgramPrintsTheBaseAndEachProductLine() throws Exception
  {
    // The a_customer.xml product is expected to be left out of the printed lines.
    File dir = propDir("nodb", "a.xml", product("Prod A", "<hotfixlevel>HF1</hotfixlevel><hfdbversion>H1</hfdbversion>"),
        "a_customer.xml", product("Customer", ""));
    String out = runMain("-k" + dir.getPath(), "-d0");
    assertEquals(BASE + " HFDB Build HF7611-26,\nProd A 7.1.0.2-HF1 Build B1 DB Build D1 HFDB Build H1\n", out);

    resetCaches();
    // With no arguments, only the base line is printed, still with its HFDB build.
    assertEquals(BASE + " HFDB Build HF7611-26\n", runMain());
  }

  @Test
  public void everyDependencyMustExist() throws Exception
  {
    // B is dropped because one of its dependencies, missing, does not exist, even though a does.
    // C, which needs only a, is kept.
    Map<String, String> info = Version.getProductInfoFromXMLStream(streams("a.xml", product("A", ""),
        "b.xml", product("B", "<depends>missing,a</depends>"), "c.xml", product("C", "<depends>a</depends>")), null);
    assertTrue(info.containsKey("A"));
    assertFalse(info.containsKey("B"));
    assertTrue(info.containsKey("C"));
  }

  @Test
  public void productsNeedTheirMaxvarRowAndTheMtBuildNeedsMtMaxupg() throws Exception
  {
    // Opened before propDir so the maxvars table sits in the same in-memory vdb the properties
    // point to.
    Connection con = DriverManager.getConnection("jdbc:h2:mem:vdb;DB_CLOSE_DELAY=-1", "sa", "");
    con.createStatement().execute("create table maxvars (varname varchar(30), varvalue varchar(30));"
        + "insert into maxvars values ('ADB', '1'), ('AMT', '1'), ('MT_MAXUPG', '1')");
    // A has both its maxvar rows and is listed with its MT build M1. B's BDB row is absent, so B
    // is not listed. The MT_MAXUPG row adds the MT DB build to the base line.
    File dir = propDir("vdb", "a.xml", product("A", "<dbmaxvarname>ADB</dbmaxvarname><mtdbmaxvarname>AMT</mtdbmaxvarname><mtdbversion>M1</mtdbversion>"),
        "b.xml", product("B", "<dbmaxvarname>BDB</dbmaxvarname>"));
    String out = runMain("-k" + dir.getPath());
    assertEquals(BASE + " MT DB Build V7611-08 HFDB Build HF7611-26,\nA 7.1.0.2 Build B1 DB Build D1 MT DB Build M1\n", out);
    assertFalse(Version.checkMaxVarInDB("BDB", con));
    con.close();
  }

  @Test
  public void aLicensedProductIsListedOnlyWithoutTheKeyCheck() throws Exception
  {
    // A product marked with checklicense 1 appears only in the list built without the product key
    // check.
    File dir = propDir("nodb", "lic.xml", product("Licensed", "<checklicense>1</checklicense>"));
    runMain("-k" + dir.getPath(), "-d0");
    assertFalse(Version.getAllProductInfo().containsKey("Licensed"));
    assertEquals("Licensed 7.1.0.2 Build B1 DB Build D1", Version.getAllProductInfoWithoutProductKeyCheck().get("Licensed"));
  }

  @Test
  public void buildStringHelpers()
  {
    assertEquals("V7611-365", Version.getLastRelDBBuildString(Version.lastReleaseDBbuilds));
    // The text is split on "**"; a null input gives null.
    assertArrayEquals(new String[] {"A", "B"}, Version.getRelDBBuildStrings("A**B"));
    assertNull(Version.getRelDBBuildStrings(null));
    assertEquals("HF7611-26", Version.getHFDBBuildString(false));
    assertNull(Version.getHFDBBuildString(true));
    assertEquals("7.6.1.1-IFIX20200624-1103", Version.getProductVersion());
  }
}
