/*
 * Builds and caches a readable version report for the base product and for each add-on product
 * described by XML files in a product directory. getString gathers the XML streams, either through
 * getXMLInputStream from the classpath or from a given properties directory. It also opens a
 * database connection, from the running server or from the properties file, and passes both to
 * getProductInfoFromXMLStream, which drops products whose dependencies, maxvars rows or licensed
 * product keys are missing. Results land in the static maps and in versionStr, so the first call
 * fixes the output and later calls return the cached string. main parses flags into the static
 * propdir and dbConnection before calling getString, because both must be set before the first
 * call to matter.
 */
package psdi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.server.VersionXML;

public class Version
{
  // product name level
  public final static String productName = "Tivoli's process automation engine"; //$NON-NLS-1$

  // major version level
  public final static String  majorVersion = "7"; //$NON-NLS-1$

  // minor version level
  public final static String  minorVersion = "6"; //$NON-NLS-1$

  // modification level
  // the modification level reflecting the modification or sub-build level of a version level
  public final static String  modLevel = "1"; //$NON-NLS-1$

  // patch level
  public final static String  patch = "1"; //$NON-NLS-1$

  // database build
  public final static String  DBBuild = "V7611-365"; //$NON-NLS-1$

  // MT database build
  public final static String  MTDBBuild = "V7611-08"; //$NON-NLS-1$

  // product build
  public final static String  build = "20190514-1348"; //$NON-NLS-1$

  // last released database builds
  // format is DBbuild*DBbuild*DBbuild*...
  public static String lastReleaseDBbuilds = "V7100-001*V7110-890*V7111-07*V7112-10*V7113-80*V7114-118*V7115-149*V7116-173*V7117-47*V7118-37*V7500-724*V7501-134*V7502-100*V7503-157*V7504-38*V7505-43*V7506-33*V7507-40*V7508-33*V7509-25*V75011-17*V7600-218*V7601-65*V7602-31*V7603-151*V7604-37*V7605-45*V7606-50*V7607-14*V7608-63*V7609-45*V76010-17*V7610-83*V7611-365"; //$NON-NLS-1$

  // last released MT database builds
  // format is MTDBbuild*MTDBbuild*MTDBbuild*...
  public static String lastReleaseMTDBbuilds = "V7600-77*V7601-01*V7602-01*V7603-01*V7604-01*V7605-01*V7606-01*V7607-01*V7608-01*V7609-20*V7610-02*V7611-08"; //$NON-NLS-1$

  // hotfix level
  public final static String  hotfix = "20200624-1103"; //$NON-NLS-1$

  // hotfix DB build
  public final static String  hfDBBuild = "HF7611-26"; //$NON-NLS-1$

  // product version is major version + '.' + minor version + '.' + modification + '.' + patch
  private static String        productVersion = null;

  /**
   * Suffix cached by getHotFixVersion: null means not yet computed, and an empty string means no
   * hotfix.
   */
  private static String        hotFixStr      = null;

  /**
   * Shared source of XML streams when the properties resource lives in a bundle;
   * getStreamFromBundle calls it directly, so it has to be set through setStreamHelper first.
   */
  private static StreamHelper  helper;

  // version map
  public static String         versioncompatiblemap  = "V71111,V7500*V7503*V7504*V7505*V7506*V7507*V7508*V7509*V75010*V75011*V7600*V7601*V7602*V7603*V7604*V7605*V7606*V7607*V7608*V7609*V7610*V7611"; //$NON-NLS-1$

  // This is the full version string that is compiled just once. 
  public static String         versionStr = null;

  // the property directory path that contains the product information
  public static String propdir = null;

  // whether to check the database or not.
  public static boolean dbConnection = true;

  // the map that contains all product information
  public static Map<String,String> allProductInfo = new HashMap<String,String>();

  // the map that contains all product information without checking the product key in the license
  public static Map<String,String> allProductInfoWithoutProductKeyCheck = new HashMap<String,String>();

  // the set that contains all product keys
  public static HashSet<String> productKeysSet = new HashSet<String>();

  /**
   * Prefix for the database keys read in getConnection, for example the prefix plus url or user.
   */
  protected static final String dbPropPrefix = "mxe.db."; //$NON-NLS-1$

  /**
   * Schema owner that getConnection uses when the properties file has no schemaowner entry.
   */
  protected static final String defaultSchemaOwner = "MAXIMO"; //$NON-NLS-1$

  /**
   * Computes the suffix once and caches it. A blank hotfix or "0" gives an empty suffix; otherwise
   * the hotfix 20200624-1103 becomes -IFIX20200624-1103.
   */
  public static String getHotFixVersion() {
        if (hotFixStr == null) {
          hotFixStr = "";
          if (hotfix != null && hotfix.trim().length() > 0 && !hotfix.equalsIgnoreCase("0")) {
            hotFixStr = "-IFIX"+hotfix; //$NON-NLS-1$
          }
        }
        return hotFixStr;
  }


  public static String getProductVersion() {
    if (productVersion == null) {
      productVersion = majorVersion + "." + minorVersion +"."+modLevel+"."+patch+getHotFixVersion(); //$NON-NLS-1$
    }
    return productVersion;
  }


  /**
   * Return the full version string, reading the product information from the given properties directory
   */
  public static String getString(String propdirParam) {
    // Setting propdir routes getString to the directory branch, but only if versionStr has not
    // been cached yet.
    propdir = propdirParam;
    return getString();
  }

  public static String getString()
  {
    if (versionStr != null) {
      return versionStr;
    }

    // Holds the base product line first, then one line per accepted XML product, each after a
    // comma and newline.
    StringBuffer allInfo = new StringBuffer();
    String maximoInfo = Version.productName + " " + getProductVersion() + " Build " + build + " DB Build " + DBBuild; //$NON-NLS-1$ $NON-NLS-4$ $NON-NLS-5$
    // Keyed by XML file name; the values are open streams that getProductInfoFromXMLStream reads.
    HashMap<String,InputStream> xmlInstalledMap = new HashMap<String,InputStream>();

    Connection scon = null;
    ConnectionKey sKey = null; 
    try {
      Version v = null;
      HashSet<String> productKeySet = new HashSet<String>();
      // With no properties directory, the running server supplies the XML location, a keyed system
      // connection and the product keys. Otherwise all three come from the directory, its
      // properties file and PFReader.
      if (propdir == null) {
        v = new Version();
        xmlInstalledMap = v.getXMLInputStream();
        // The key is kept so the finally block can hand the connection back through
        // freeConnection.
        sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
        scon = MXServer.getMXServer().getDBManager().getConnection(sKey);
        productKeySet =  MXServer.getMXServer().getProductKeys();
      }
      else
      {
        v = new Version();
        xmlInstalledMap = v.getStreamfromDirectory(propdir+File.separator+"product"); //$NON-NLS-1$ 
        // main clears dbConnection for -d0; then scon stays null and every maxvars check is
        // skipped.
        if (dbConnection) {
          scon = getConnection();
        }
        productKeySet = v.getPFReader().getProductKeys();
      }

       // MT DB Build
      boolean mtexist = false;
      if (scon != null) {
        // A maxvars row named MT_MAXUPG decides whether the MT DB build is appended; without a
        // connection it is never appended.
        mtexist = checkMaxVarInDB("MT_MAXUPG",scon); //$NON-NLS-1$
      }
      if (mtexist && MTDBBuild != null && MTDBBuild.trim().length() > 0) {
        maximoInfo += " MT DB Build " + MTDBBuild; //$NON-NLS-1$
      }
      
      // HF info
      if (hfDBBuild != null && hfDBBuild.trim().length() > 0 && !hfDBBuild.equalsIgnoreCase("0")) {
        // The hotfix DB build is added unless it is blank or "0", so the current value appends "
        // HFDB Build HF7611-26".
        maximoInfo += " HFDB Build " + hfDBBuild; //$NON-NLS-1$
      }

      allInfo.append(maximoInfo);
      // The base product goes into both maps, whatever license keys are present.
      allProductInfo.put(Version.productName, maximoInfo);
      allProductInfoWithoutProductKeyCheck.put(Version.productName, maximoInfo);

//    Build product key set
      if (productKeySet!=null &&  productKeySet.size() > 0)
      {
        // Keys are upper-cased so they match the upper-cased file names that
        // getProductInfoFromXMLStream tests against; null keys are skipped.
        Iterator it = productKeySet.iterator();
        while (it.hasNext())
        {
          String pkey = (String) it.next();
          if (pkey != null) {
            productKeysSet.add(pkey.toUpperCase());
          }
        }
      }

//    xml and dependency check
      if (xmlInstalledMap.size() > 0)
      {
        // Only products that pass the dependency, maxvars and license checks come back in this
        // map.
        Map<String,String> xmlInfo = getProductInfoFromXMLStream(xmlInstalledMap,scon);
        if ((xmlInfo != null) && (!xmlInfo.isEmpty()))
        {
          // The order follows the HashMap key set, so add-on lines have no fixed order in the
          // report.
          List<String> xmlV = new ArrayList(xmlInfo.keySet());
          for (int i=0; i<xmlV.size(); i++)
          {
            String xmlProductName = xmlV.get(i);
            String xmlInfoStr = xmlInfo.get(xmlProductName);
            allInfo.append(",\n" + xmlInfoStr); //$NON-NLS-1$
            allProductInfo.put(xmlProductName, xmlInfoStr);
          }
        }
      } // end of xmlInstalledMap.size()> 0
    } // end of try
    catch (Exception e)
    {
      // A failure is printed along with a message taken from the message cache, or a fixed text if
      // the cache gives none. Nothing is rethrown, so versionStr still receives whatever was
      // appended before the failure.
      e.printStackTrace();
      String msg_from_maxmessages = null;
      try
      {
        if (MXServer.getMXServer().getMaxMessageCache() != null)
        {
          msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system","version01").getMessage(); //$NON-NLS-1$  $NON-NLS-2$
        }
      } 
      catch (Exception ex){
      } finally 
	  {
		  // This runs even when the cache lookup throws, so some message is always printed.
		  if (msg_from_maxmessages==null)
		  {
			  msg_from_maxmessages = "BMXAA6940W - Information about the version was not found in the product description files.";  //$NON-NLS-1$
		  }
      }
      System.out.println(msg_from_maxmessages); 
    } finally {
      // A server connection is handed back by its key and then closed if still open. A
      // directory-mode connection has no key and is only closed. Errors while closing are ignored.
      try {
        if (scon != null) {
          if (sKey != null) {
            MXServer.getMXServer().getDBManager().freeConnection(sKey);
          }
          if (!scon.isClosed()) {
            scon.close();
          }
        }
      } catch (Exception e) {}
    }

    versionStr = allInfo.toString();
    return versionStr;
  }


  /**
   * Reads the database settings from the properties file in propdir, or from the working directory
   * when propdir is null or empty. It then loads and registers the configured JDBC driver class
   * and connects through DBConnect. Any failure, such as a missing file or driver key, is printed
   * and null is returned, which getString treats as having no database.
   */
  public static Connection getConnection() {
    Connection con = null;
    try {
      InputStream in = null;
      if (propdir != null && propdir.length() > 0) {
        in = new FileInputStream(propdir + File.separator + "maximo.properties"); //$NON-NLS-1$
      } else {
        in = new FileInputStream("maximo.properties"); //$NON-NLS-1$
      }
      Properties properties = MXProperties.loadProperties(in, false);
      String schemaOwner = properties.getProperty(dbPropPrefix + "schemaowner"); //$NON-NLS-1$
      if (schemaOwner == null) {
        schemaOwner = defaultSchemaOwner;
      }
      schemaOwner = schemaOwner.trim();
      String user = properties.getProperty(dbPropPrefix + "user"); //$NON-NLS-1$
      String url = properties.getProperty(dbPropPrefix + "url"); //$NON-NLS-1$
      String password = properties.getProperty(dbPropPrefix + "password"); //$NON-NLS-1$
      user = properties.getProperty(dbPropPrefix + "user"); //$NON-NLS-1$
      // Values are trimmed to drop stray spaces; missing values stay null and are passed to
      // DBConnect as null.
      if (user != null) {
        user = user.trim();
      }
      if (password != null) {
        password = password.trim();
      }
      if (url != null) {
        url = url.trim();
      }
      if (schemaOwner != null) {
        schemaOwner = schemaOwner.trim();
      }

      // The class name comes from the driver key; if that key is missing, Class.forName throws and
      // the method returns null.
      Driver driver = (Driver) Class.forName(
                                properties.getProperty(dbPropPrefix + "driver")).newInstance(); //$NON-NLS-1$
      DriverManager.registerDriver(driver);

      con = DBConnect.getConnection(url, user, password, schemaOwner);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return con;
  }

  /**
   * Runs getString only when allProductInfo is still empty, then returns one entry per licensed
   * product in map order.
   */
  public static String[] getStringForHelpAboutDialog()
  {
	  if ((allProductInfo != null) && (allProductInfo.isEmpty()))
	  {
		  getString();
	  }
	  String[] retStr = new String[allProductInfo.size()];
	  List<String> xmlV = new ArrayList(allProductInfo.values());
	  if (xmlV != null)
	  {
		  retStr = xmlV.toArray(retStr);
	  }
	  return retStr;
  }

  /**
   * Looks for a folder named product beside the properties resource on the classpath. It reads
   * that folder as a plain directory, a bundle or a jar, depending on the protocol of the resource
   * URL.
   */
  public HashMap<String,InputStream>  getXMLInputStream() throws Exception
  {
    HashMap<String,InputStream> productMap = new HashMap<String,InputStream>();
    try
    {
      URL u = getClass().getResource("/maximo.properties"); //$NON-NLS-1$
      String rootDir = null;
      if (u != null) {
        // URL paths for jar resources hold a nested file: URL, so everything up to and including
        // that prefix is cut off; the offset 5 is the prefix length.
        rootDir = u.getPath();
        int ind = rootDir.indexOf("file:"); //$NON-NLS-1$
        if (ind == -1) {
          ind = rootDir.indexOf("File:"); //$NON-NLS-1$
        }
        //remove everything up to and including the file: prefix
        if (ind != -1) {
          rootDir = rootDir.substring(ind+5);
        }
      }
      String productDir = null;
      if(rootDir != null) {
        int ind = -1;
        // The product folder sits next to the properties file, so for a path such as /a/b/
        // followed by the file name the result is /a/b/product.
        ind = rootDir.lastIndexOf("maximo.properties"); //$NON-NLS-1$
        if (ind>0) {
          productDir = rootDir.substring(0,ind)+"product"; //$NON-NLS-1$
        }
      }

      // A file URL means a plain classpath directory, bundleresource goes to the StreamHelper, and
      // any other URL, such as a jar, is opened as a jar.
      if (u.getProtocol().equals("file")) { //$NON-NLS-1$
        productMap = getStreamfromDirectory(productDir);
      }
      else if (u.getProtocol() != null && u.getProtocol().equals("bundleresource")) { //$NON-NLS-1$
        productMap = getStreamFromBundle(productDir); 
      }
      else {
        productMap =  getStreamFromJar(productDir);
      }

      // If nothing was found, retries with the classpath "product" resource location.
      if (productMap.isEmpty())
      {
        // getProductDir keeps the path if it exists; otherwise it switches to the classpath
        // resource named product.
        productDir = getProductDir(productDir);
        if (u.getProtocol().equals("file")) { //$NON-NLS-1$
          productMap = getStreamfromDirectory(productDir);
        }
        else if (u.getProtocol() != null && u.getProtocol().equals("bundleresource")) { //$NON-NLS-1$
          productMap = getStreamFromBundle(productDir); 
        }
        else {
          productMap =  getStreamFromJar(productDir);
        }
      }

      return productMap;
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Returns the given path when it exists, otherwise the path of the "product" classpath resource
   * with any "file:" prefix removed; null input throws.
   */
  public String getProductDir(String productDir)
  {
    if (new File(productDir).exists())
    {
      return productDir;
    }

    // The class loader resolves the name, so it may point into any jar or directory on the
    // classpath; if nothing is found, the original path is returned unchanged.
    URL url = getClass().getClassLoader().getResource("product");
    if (url != null) {
      productDir = url.getPath();
      int ind = productDir.indexOf("file:"); //$NON-NLS-1$
      if (ind == -1) {
        ind = productDir.indexOf("File:"); //$NON-NLS-1$
      }
      //remove everything up to and including the file: prefix
      if (ind != -1) {
        productDir = productDir.substring(ind+5);
      }
    }
    return productDir;
  }

  /**
   * One helper is shared by every Version instance, and each call replaces the previous one.
   */
  public static void setStreamHelper(StreamHelper _helper) {
    helper = _helper;
  }
  
  public HashMap<String,InputStream> getStreamFromBundle(String productDir) throws Exception {
    return helper.getStream(productDir);
  }
  
  /**
   * Opens the jar named before the ! in the path and collects each entry whose name starts with
   * product and ends with .xml. Each entry is keyed by the text after its first slash, so
   * product/abc.xml becomes abc.xml. A null path, or a path without !, gives an empty map.
   */
  public HashMap<String,InputStream> getStreamFromJar(String productDir) throws Exception {
    HashMap<String,InputStream> productMap = new HashMap <String,InputStream>();
    if(productDir == null)
      return productMap;

    try
    {
      JarFile jf = null;
      //decode encoded spaces in the path
      productDir = productDir.replaceAll("%20"," ");

      int indexOfExclamation = productDir.indexOf("!");
      if (indexOfExclamation != -1 ) {
        jf = new JarFile(productDir.substring(0,indexOfExclamation));
      }
      if (jf != null) {
        Enumeration jfe = jf.entries();
        HashMap<String,InputStream> jarMap = new HashMap<String,InputStream>();
        while (jfe.hasMoreElements()) {
          Object o = jfe.nextElement();
          String entryName = ((JarEntry)o).toString();
          if (entryName != null && entryName.startsWith("product") && (entryName.endsWith(".xml"))) //$NON-NLS-1$ $NON-NLS-2$
          {
            // The stream comes from the class loader, not from jf, so it does not depend on jf,
            // which is closed below.
            InputStream jis = getClass().getClassLoader().getResourceAsStream(entryName);
            int ind = entryName.indexOf("/");
            if (ind > 0) {
              entryName = entryName.substring(entryName.indexOf("/")+1);
            }
            jarMap.put(entryName, jis);
          }
        }
        jf.close();

        Set keySet = jarMap.keySet();
        if (keySet != null) {
          List l = Arrays.asList(keySet.toArray());
          if (l != null) {
            Collections.sort(l);
            if (l != null) {
              Object[] sortedEntrynames = l.toArray();
              if (sortedEntrynames != null) {
                for (int i = 0; i < sortedEntrynames.length; i++) {
                  String sortedEntryname =  (String) sortedEntrynames[i];
                  InputStream sortedIS = jarMap.get(sortedEntryname);
                  productMap.put(sortedEntryname, sortedIS);
                }
              }
            }
          }
        }
      }
      return productMap;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Opens a FileInputStream for each file whose name ends in .xml in any letter case, keyed by its
   * bare file name. A null, missing or non-directory path gives an empty map. The streams stay
   * open for the caller to read.
   */
  public HashMap<String,InputStream>  getStreamfromDirectory(String productDir) throws Exception
  {
    HashMap<String,InputStream> map = new HashMap<String,InputStream>();
    try
    {
      File f = null;
      File[] files = null;
      if (productDir != null) {
        f = new File(productDir);
      }
      if (f != null && f.isDirectory())
      {
        files =f.listFiles();
      }

      if (files!=null)
      {
        // Arrays.asList is backed by the array, so sorting the list sorts files in place by path.
        List l = Arrays.asList(files);
        if (l != null) {
          Collections.sort(l);
          if (l != null) {
            files = (File[])l.toArray(new File[0]);
          }
        }
        for (int i = 0; i < files.length; i++)
        {
          File xmlFile = files[i];
          if (xmlFile.getName().toLowerCase().endsWith(".xml"))
          { 
            FileInputStream fis = new FileInputStream(xmlFile);
            map.put(xmlFile.getName(),fis);
          }
        }
      }
      return map;

    } 	catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Returns the shared map itself, so callers see the entries that getString adds later.
   */
  public static Map<String,String> getAllProductInfo() {
    return allProductInfo;
  }

  public static Map<String,String> getAllProductInfoWithoutProductKeyCheck() {
    return allProductInfoWithoutProductKeyCheck;
  }

  public static String getDBBuildString() {
    return Version.DBBuild;
  }
  
  public static String getMTDBBuildString() {
    return Version.MTDBBuild;
  }
  
  /**
   * Returns the hotfix DB build only when mt is false and the value is neither blank nor "0";
   * otherwise it returns null.
   */
  public static String getHFDBBuildString(boolean mt) {
	  if (!mt && hfDBBuild != null && hfDBBuild.trim().length() > 0 && !hfDBBuild.equalsIgnoreCase("0")) {
		  return Version.hfDBBuild;
	  }
	  return null;
  }
  
  /**
   * Returns the last *-separated entry; with the default lastReleaseDBbuilds the result is
   * V7611-365.
   */
  public static String getLastRelDBBuildString(String previousBuildsString) {
    String[] previousReleaseDBBuilds = getRelDBBuildStrings(previousBuildsString);
    return previousReleaseDBBuilds[previousReleaseDBBuilds.length-1];
  }

  public static String getBuildString() {
    return build;
  }

  public static String getPatchString() {
    return Version.patch;
  }

  /**
   * Each argument is split into a two-character flag and the rest: -k followed by a directory sets
   * propdir, and -d0 turns off the database lookup. Unknown flags are ignored. An argument shorter
   * than two characters throws from substring and ends the parsing. After a parse error a message
   * is printed, and the version string is printed in every case.
   */
  public static void main(String argv[])
  {
    try
    {
      for (int i = 0; i < argv.length; i++) {
        String paramName = argv[i].substring(0, 2);
        String paramValue = argv[i].substring(2);
        if (paramValue == null || paramValue.length()<=0)
        {
          paramValue = "";
        }
        if (paramName.equalsIgnoreCase("-k"))
        {
          if (paramValue.equals("")) {
            throw new Exception("-k parameter was specified but no properties directory was provided.");
          }
          propdir = paramValue;
        } else if (paramName.equalsIgnoreCase("-d")) {
          // Any -d value other than 0 leaves dbConnection unchanged.
          if (paramValue.equals("0")) {
            dbConnection = false;
          }
        }
      }
    }
    catch (Exception e)
    {
      String msg_from_maxmessages = null;
      try
      {
        if (MXServer.getMXServer().getMaxMessageCache() != null)
   	  {
          msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system","version02").getMessage(); //$NON-NLS-1$ $NON-NLS-2$
   	      }
       }
     catch (Exception ex){
       } finally 
       {
	 if (msg_from_maxmessages==null) 
	   {
	     msg_from_maxmessages = "BMXAA6941E - Information about the version was not found.";  //$NON-NLS-1$
	   }
       }
      System.out.println(msg_from_maxmessages);
    }
    System.out.println(Version.getString());
  }



  /**
   * Parses each stream with VersionXML.isOKToGo and builds a line in the form name
   * major.minor.mod.patch-hotfix Build b DB Build d, with optional MT DB and HFDB parts. A product
   * is dropped when a listed dependency has no matching file, or when a connection exists but the
   * product's dbmaxvarname row is missing. Each product that remains goes into the static
   * unchecked map. Only products that pass the license check go into the returned local map, which
   * shadows the static allProductInfo.
   */
  public static Map<String,String> getProductInfoFromXMLStream(HashMap<String,InputStream> xmlMap, Connection con) throws Exception
  {
    Map<String,String> allProductInfo = new HashMap<String,String>();
    try
    {
      // A snapshot of every supplied file name, so dependencies can match files that are
      // themselves skipped below.
      List<String> xmlVector = new ArrayList (xmlMap.keySet());
      
      for (Iterator it = xmlMap.keySet().iterator(); it.hasNext();) {
        String productName = (String) it.next();
        //Avoid parsing a_customer.xml
        if(productName.indexOf("a_customer.xml")>-1) continue;
        InputStream is = xmlMap.get(productName);
        String xmlPrductInfo = "";
        HashMap map = new HashMap();
        try {
          // A parse failure is rethrown and stops the whole report, not just this product.
          map = VersionXML.isOKToGo(is);
        }
        catch (Exception xe) {
          throw xe;
        }

        // A null result from the parser leaves the product out without any message.
        if (map != null) {
          String name = (String) map.get("name"); //$NON-NLS-1$
          String major = (String) map.get("major"); //$NON-NLS-1$
          String minor = (String) map.get("minor"); //$NON-NLS-1$
          String modLevelStr = (String) map.get("modlevel"); //$NON-NLS-1$
          String patchStr = (String) map.get("patch"); //$NON-NLS-1$
          String buildStr = (String) map.get("build"); //$NON-NLS-1$
          String dbBuild = (String) map.get("dbversion"); //$NON-NLS-1$
          String xmlHotfix = (String) map.get("hotfixlevel"); //$NON-NLS-1$
          String hfdbversion = (String) map.get("hfdbversion"); //$NON-NLS-1$
          String checkLicenseStr = (String) map.get("checklicense"); //$NON-NLS-1$
          String dependsXml = (String) map.get("depends"); //$NON-NLS-1$
          String dbmaxvarname = (String) map.get("dbmaxvarname"); //$NON-NLS-1$
          String mtmaxvarname = (String) map.get("mtdbmaxvarname"); //$NON-NLS-1$
          String mtdbversion = (String) map.get("mtdbversion"); //$NON-NLS-1$

//        dependency check
          if (dependsXml!=null && dependsXml.trim().length()>0 )
          {
        	// Every dependency named in depends must exist.
        	boolean dependFileExist = true;
            // depends lists product names without .xml, separated by commas. A name matches any
            // file name that contains it, so foo matches both foo.xml and xfoo.xml.
            StringTokenizer st = new StringTokenizer(dependsXml, ",");
        	while (st.hasMoreTokens()) {
              boolean thisDependExist = false;
              String dependsXmlFileName = st.nextToken()+".xml";
              for (int i=0; i<xmlVector.size(); i++)
              {
                String fileName = xmlVector.get(i);
        	    if (fileName.indexOf(dependsXmlFileName)>-1)
        	    {
        	      thisDependExist = true;
        	      break;
        	    }
        	  }
              dependFileExist = dependFileExist && thisDependExist;
            }
          // A single missing dependency excludes the product.
          if (!dependFileExist) continue;          
        }
          
//        maxvar check
        boolean mtexist = false;
        // Without a connection the maxvars checks are skipped and the MT DB build is never shown.
        if (con != null) {
          boolean exist = checkMaxVarInDB(dbmaxvarname,con); 
          if (!exist) continue;   
          // The MT row is checked only when an MT var name is given.
          if (mtmaxvarname != null && !mtmaxvarname.isEmpty()) {
            mtexist = checkMaxVarInDB(mtmaxvarname,con);
          }
        }
          
//        check product key in license
          boolean showVersionForLicense = true;
          // Only when checklicense is 1 must the upper-cased file name before .xml be in
          // productKeysSet, so abc.xml needs the key ABC; a name without .xml yields an empty key.
          if (checkLicenseStr!=null && checkLicenseStr.equalsIgnoreCase("1"))
          {
            String productKey = "";
            int index = productName.indexOf(".xml");
            if (index > -1)
            {
              productKey = productName.substring(0, index);
            }
            if ((productKeysSet!=null &&  productKey!=null))
            {
              productKey = productKey.toUpperCase();
              if (!productKeysSet.contains(productKey))
              {
                showVersionForLicense = false;
              }
            }
          }


          String xmlHotFixStr = "";
          if (xmlHotfix != null && xmlHotfix.trim().length() > 0)
          {
            // The XML hotfix gets a plain dash, unlike the -IFIX prefix used for the base product.
            xmlHotFixStr = "-"+xmlHotfix; //$NON-NLS-1$
          }
          // HF info
          if (hfdbversion != null && hfdbversion.trim().length() > 0) {
              // The label is added here, so the later check can append the value as it is.
              hfdbversion = " HFDB Build " + hfdbversion;//$NON-NLS-1$
          }
          
          xmlPrductInfo = name + " " + major + "." + minor + "." +modLevelStr+"."+patchStr+xmlHotFixStr+" Build " + buildStr + " DB Build " + dbBuild; //$NON-NLS-1$ $NON-NLS-10$ $NON-NLS-11$
          if (mtexist && mtdbversion != null && mtdbversion.trim().length() > 0) {
            xmlPrductInfo = xmlPrductInfo + " MT DB Build " + mtdbversion; //$NON-NLS-1$
          }
          if (hfdbversion != null && hfdbversion.trim().length() > 0) {
              xmlPrductInfo = xmlPrductInfo + hfdbversion;//$NON-NLS-1$
          }
          // Stored under the name attribute, so two files with the same name overwrite each other.
          allProductInfoWithoutProductKeyCheck.put(name, xmlPrductInfo);

          if (showVersionForLicense)
          {
            allProductInfo.put(name, xmlPrductInfo);
          }
        }
      }

      return allProductInfo;
    } catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Returns true only when at least one maxvars row has the given varname. A null connection or
   * any SQL error returns false, and the error is printed. The statement and result set are closed
   * here, but the connection is not.
   */
  public static boolean checkMaxVarInDB(String dbmaxvarname, Connection con)  {
    PreparedStatement s = null;
    ResultSet rs = null;
    boolean exist = false;
    try {
      if ( con != null) {
        s = con.prepareStatement("select varvalue from maxvars where varname = ?"); //$NON-NLS-1$
        s.setString(1, dbmaxvarname);
        rs = s.executeQuery();
        if (rs.next()) {
          exist = true;
        }
      }

    }catch (Exception e1) {
      e1.printStackTrace();
    }  finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {}
      try {
        if (s != null) {
          s.close();
        }
      } catch (Exception e) {}
    }       
    return exist;
  }
  
  public static String getBaseProductName() {
    return Version.productName;
  }

  public static String getversionCompatibleMap() {
    return Version.versioncompatiblemap;
  }


  /**
   * Splits on * and drops empty tokens, so a**b gives two entries; null input returns null.
   */
  public static String[] getRelDBBuildStrings(String previousDBBuilds) {
    if (previousDBBuilds == null)
    {
      return null;
    }
    StringTokenizer strTok = new StringTokenizer(previousDBBuilds,"*");   //$NON-NLS-1$ 
    String [] dbBuilds = new String [strTok.countTokens()];
    int i = 0;
    for (i = 0; i < dbBuilds.length; i++)
    {
      dbBuilds[i] = strTok.nextToken();
    }
    return dbBuilds;
  }
  /**
   * Created lazily for each Version instance and used only in the propdir branch of getString.
   */
  private PFReader pfReader = null;
  private PFReader getPFReader() throws Exception
  {
    if (pfReader == null)
    {
      pfReader = new PFReader(this);
    }
    return pfReader;
  }

}
