/*
 * Checks the web cache configuration upgrade end to end. Each test builds an UpgradeFixture, runs
 * the upgrade in this JVM through WebcacheMigtool or by driving WebcacheConfigUpgrade as a host
 * would, and reads the instance's webcache.xml back with XPath. The tests cover the rewritten root
 * and cache entries, port mapping with and without retained ports, copies of wallets and CRLs, the
 * 11g setting changes, and failures that must leave the destination file as it was.
 */
package oracle.ias.upgrade.config.webcache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebcacheConfigUpgradeTest {
  /**
   * JUnit gives each test a fresh directory. Tests that need several fixtures use subdirectories,
   * so each fixture has its own homes and instance.
   */
  @TempDir
  Path m_dir;

  /**
   * System properties outlive a test; without this, for example, upgrade.retainPorts=true would
   * carry into the next test.
   */
  @AfterEach
  void clearSettings() {
    UpgradeFixture.clearSettings();
  }

  @Test
  void upgradesSourceIntoInstance() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    // Read before the upgrade so it can be compared with the .preUpgrade backup.
    String original = fx.resultText();
    fx.upgrade();

    String text = fx.resultText();
    // The result must start with this exact prolog, with the encoding in single quotes, and a root
    // in the webcache namespace.
    assertTrue(text.startsWith("<?xml version=\"1.0\" encoding='UTF-8'?>\n<CALYPSO xmlns=" +
                               "\"http://www.oracle.com/webcache\""), text);
    assertTrue(text.contains("xsi:schemaLocation=\"http://www.oracle.com/webcache " +
                             "dtds/webcache.xsd\""));
    // Splitting on xmlns= yields one more piece than there are matches, so exactly one match means
    // only the root declares a namespace.
    assertEquals(1, text.split("xmlns=").length - 1, "imported elements keep no namespace");
    assertFalse(text.contains("Key="));
    assertEquals("11.1.1.0.0", fx.xpath("/CALYPSO/VERSION/@DTD_VERSION"));
    // CACHE[1] is this host's own cache, rewritten for the destination home and the instance.
    // ORACLEINSTANCE ends in a slash, and INSTANCENAME is the last part of the instance path,
    // inst1.
    assertEquals(fx.m_dest.toString(), fx.xpath("/CALYPSO/CACHE[1]/@ORACLEHOME"));
    assertEquals(fx.m_inst + "/", fx.xpath("/CALYPSO/CACHE[1]/@ORACLEINSTANCE"));
    assertEquals("wc1", fx.xpath("/CALYPSO/CACHE[1]/@COMPONENTNAME"));
    assertEquals("inst1", fx.xpath("/CALYPSO/CACHE[1]/@INSTANCENAME"));
    // CACHE[2] is another cache from the source. It keeps its own wallet and log paths and is
    // flagged NEEDS_MERGE=YES.
    assertEquals("NeedsMerge", fx.xpath("/CALYPSO/CACHE[2]/@COMPONENTNAME"));
    assertEquals("YES", fx.xpath("/CALYPSO/CACHE[2]/@NEEDS_MERGE"));
    assertEquals("/other/oh/wallets/default", fx.xpath("/CALYPSO/CACHE[2]//WALLET"));
    assertEquals("/other/oh/webcache/logs", fx.xpath("/CALYPSO/CACHE[2]/EVENTLOGDIR/@LOGDIR"));

    Path backup = fx.m_configDir.resolve("webcache.xml.preUpgrade");
    assertEquals(original, Files.readString(backup));
    // A second run must not overwrite the backup with the already-upgraded file.
    fx.upgrade();
    assertEquals(original, Files.readString(backup), "a second run keeps the first backup");
  }

  @Test
  void cloneModeUpgrades() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    // Clone mode needs all eight product and bin directory options; WebcacheMigtoolTest shows that
    // -c with only -ps fails. Only the upgraded result is checked here, not the option values.
    fx.upgrade("-c", "-ps", "/p", "-pss", "/P", "-pd", "/q", "-pds", "/Q",
               "-bs", "/b", "-bss", "/B", "-bd", "/c", "-bds", "/C");
    assertEquals("11.1.1.0.0", fx.xpath("/CALYPSO/VERSION/@DTD_VERSION"));
    assertEquals("wc1", fx.xpath("/CALYPSO/CACHE[1]/@COMPONENTNAME"));
  }

  @Test
  void hostRunsPluginAndGetsPostUpgradeText() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    // The constructor records the homes the plug-in reads, so the object itself is not kept;
    // createUpgradeItems must then run before doUpgrade.
    new HomeManager(fx.m_src.toString(), fx.m_dest.toString());

    System.setProperty("upgrade.sourceInstallType", "17");
    WebcacheConfigUpgrade plugin = new WebcacheConfigUpgrade("WebcachePlugin", "Webcache Plug-in");
    plugin.createUpgradeItems();
    plugin.doUpgrade(new UpgradeProgress());
    assertEquals("11.1.1.0.0", fx.xpath("/CALYPSO/VERSION/@DTD_VERSION"));
    // With upgrade.sourceInstallType set to 17, the plug-in returns exactly one text,
    // WX_HOST_PORT_MAP_TEXT; with 0, it returns null.
    assertArrayEquals(new String[] {ResourceBundleManager.getPluginsString("WX_HOST_PORT_MAP_TEXT")},
                      plugin.getPostUpgradeText());

    System.setProperty("upgrade.sourceInstallType", "0");
    plugin = new WebcacheConfigUpgrade("WebcachePlugin", "Webcache Plug-in");
    plugin.createUpgradeItems();
    plugin.doUpgrade(new UpgradeProgress());
    assertNull(plugin.getPostUpgradeText());
  }

  @Test
  void portsNotRetainedAreMappedToDestinationOrFreePorts() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    fx.upgrade();

    String listen = "/CALYPSO/CACHE[1]/MULTIPORT/LISTEN";
    assertEquals("8090", fx.xpath(listen + "[@PORTTYPE='NORM'][@SSLENABLED='NONE']/@PORT"));
    assertEquals("8443", fx.xpath(listen + "[@PORTTYPE='NORM'][@SSLENABLED='SSL']/@PORT"));
    assertEquals("9410", fx.xpath(listen + "[@PORTTYPE='ADMINISTRATION']/@PORT"));
    int statistics = Integer.parseInt(fx.xpath(listen + "[@PORTTYPE='STATISTICS']/@PORT"));
    int invalidation = Integer.parseInt(fx.xpath(listen + "[@PORTTYPE='INVALIDATION']/@PORT"));
    assertTrue(statistics >= 11732 && invalidation >= 11732 && statistics != invalidation,
               "free ports from 11730 up that are in neither prop file");
    assertEquals("7300", fx.xpath("//GENERAL/HOST[@NAME='app1']/@PORT"));
    assertEquals("7301", fx.xpath("//GENERAL/HOST[@NAME='app2']/@PORT"));
    assertEquals("8090", fx.xpath("//GENERAL/SITE/@PORT"));
    assertEquals("8443", fx.xpath("//GENERAL/SITE/ALIAS/@PORT"));
    assertEquals("8090", fx.xpath("//GENERAL/VIRTUALHOSTMAP/@PORT"));
  }

  @Test
  void retainedPortsTakeDestinationAdminPortUnlessItClashes() throws Exception {
    // Set before the fixture because settings() does not touch it. The retained ports stay (7777,
    // admin 9400, host 7200), and 9410 is expected as a second ADMINISTRATION listener.
    System.setProperty("upgrade.retainPorts", "true");
    UpgradeFixture fx = new UpgradeFixture(m_dir.resolve("free"), "source.xml");
    fx.upgrade();
    String listen = "/CALYPSO/CACHE[1]/MULTIPORT/LISTEN";
    assertEquals("7777", fx.xpath(listen + "[@PORTTYPE='NORM'][@SSLENABLED='NONE']/@PORT"));
    assertEquals("9400", fx.xpath(listen + "[@PORTTYPE='ADMINISTRATION'][1]/@PORT"));
    assertEquals("9410", fx.xpath(listen + "[@PORTTYPE='ADMINISTRATION'][2]/@PORT"));
    assertEquals("7200", fx.xpath("//GENERAL/HOST[@NAME='app1']/@PORT"));

    fx = new UpgradeFixture(m_dir.resolve("clash"), "source.xml");
    // With the destination's admin port changed from 9410 to 9401, the test expects a clash, so
    // only one ADMINISTRATION listener remains.
    UpgradeFixture.write(fx.result(), fx.resultText().replace("9410", "9401"));
    fx.upgrade();
    assertEquals("1", fx.xpath("count(" + listen + "[@PORTTYPE='ADMINISTRATION'])"));
  }

  @Test
  void standaloneSourceReadsNoPortFilesAndKeepsHostPorts() throws Exception {
    // Install type 23, with both prop files deleted, shows that neither file is read. The listen
    // port is still 8090 and statistics is some port of at least 11730, while host 7200 and site
    // 7777 stay as they were.
    System.setProperty("upgrade.sourceInstallType", "23");
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    Files.delete(fx.m_opmnDir.resolve("ports.prop"));
    Files.delete(fx.m_opmnDir.resolve("upgradeport.prop"));
    fx.upgrade();

    String listen = "/CALYPSO/CACHE[1]/MULTIPORT/LISTEN";
    assertEquals("8090", fx.xpath(listen + "[@PORTTYPE='NORM'][@SSLENABLED='NONE']/@PORT"));
    assertTrue(Integer.parseInt(fx.xpath(listen + "[@PORTTYPE='STATISTICS']/@PORT")) >= 11730);
    assertEquals("7200", fx.xpath("//GENERAL/HOST[@NAME='app1']/@PORT"));
    assertEquals("7777", fx.xpath("//GENERAL/SITE/@PORT"));
  }

  @Test
  void walletsAndCrlsAreCopiedWithRenamedSecondCopies() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    String ssl = "/CALYPSO/CACHE[1]/MULTIPORT/LISTEN[@SSLENABLED='SSL']";
    Path keystores = fx.m_configDir.resolve("keystores");
    Path crlfiles = fx.m_configDir.resolve("crlfiles");
    fx.upgrade();
    // The first run copies the wallet directory to keystores/default10g and the CRLs into
    // crlfiles. An empty ANON_CRYPTO_FORBIDDEN means the attribute was removed.
    assertEquals(keystores.resolve("default10g").toString(), fx.xpath(ssl + "/WALLET"));
    assertEquals("wallet one", Files.readString(keystores.resolve("default10g/cwallet.sso")));
    assertEquals(crlfiles.resolve("ca.crl").toString(), fx.xpath(ssl + "/@SSLCRLFILE"));
    assertEquals(crlfiles.resolve("crldir").toString(), fx.xpath(ssl + "/@SSLCRLPATH"));
    assertEquals("crl dir one", Files.readString(crlfiles.resolve("crldir/a.r0")));
    assertEquals("", fx.xpath(ssl + "/@ANON_CRYPTO_FORBIDDEN"));

    // Different files under the same names get new names; the same files are reused.
    UpgradeFixture.write(fx.m_src.resolve("wallets/default/cwallet.sso"), "wallet two");
    UpgradeFixture.write(fx.m_src.resolve("crl/ca.crl"), "crl two");
    UpgradeFixture.write(fx.m_src.resolve("crldir/a.r0"), "crl dir two");
    // The first of these runs finds new contents under taken names and picks default10g2,
    // ca.crl.v2 and crldir_2. The second finds matching copies and reuses them, so the directory
    // listings hold exactly four names and would catch a third copy.
    fx.upgrade();
    fx.upgrade();
    assertEquals(keystores.resolve("default10g2").toString(), fx.xpath(ssl + "/WALLET"));
    assertEquals("wallet two", Files.readString(keystores.resolve("default10g2/cwallet.sso")));
    assertEquals(crlfiles.resolve("ca.crl.v2").toString(), fx.xpath(ssl + "/@SSLCRLFILE"));
    assertEquals(crlfiles.resolve("crldir_2").toString(), fx.xpath(ssl + "/@SSLCRLPATH"));
    assertEquals(new HashSet<String>(Arrays.asList("default10g", "default10g2")),
                 Set.of(keystores.toFile().list()));
    assertEquals(new HashSet<String>(Arrays.asList("ca.crl", "ca.crl.v2", "crldir", "crldir_2")),
                 Set.of(crlfiles.toFile().list()));
  }

  @Test
  void cacheAndGeneralSettingsAreRewrittenFor11g() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source.xml");
    fx.upgrade();

    // Logs, trace dumps and the I/O log move under <instance>/diagnostics/logs/WebCache/wc1.
    String logs = fx.m_inst.resolve("diagnostics/logs/WebCache/wc1").toString();
    String cache = "/CALYPSO/CACHE[1]";
    assertEquals(logs, fx.xpath(cache + "/EVENTLOGDIR/@LOGDIR"));
    assertEquals(logs, fx.xpath(cache + "/ACCESSLOGDIR/@LOGDIR"));
    assertEquals(logs + "/tracedump", fx.xpath(cache + "/DIAGNOSTICS/TRACEDUMP/@FILENAME"));
    assertEquals(logs + "/io_log", fx.xpath(cache + "/DIAGNOSTICS/IOLOGGER/@FILENAME"));
    assertEquals("wcuser wcgroup", fx.xpath("concat(" + cache + "/IDENTITY/@USERID, ' ', " +
                                            cache + "/IDENTITY/@GROUPID)"));
    // OSWALLET must be the element directly after RESOURCELIMITS.
    assertEquals("OSWALLET", fx.xpath("name(" + cache + "/RESOURCELIMITS/following-sibling::*)"));

    String general = "/CALYPSO/GENERAL";
    assertEquals("ADMINISTRATOR INVALIDATION MONITOR",
                 fx.xpath("concat(" + general + "/SECURITY/USER[1]/@TYPE, ' ', " + general +
                          "/SECURITY/USER[2]/@TYPE, ' ', " + general + "/SECURITY/USER[3]/@TYPE)"));
    // SSLCLIENTCERT_EXPAND moves from HEADERFORWARD into a TWEAKPARAM.
    assertEquals("", fx.xpath(general + "/HEADERFORWARD/@SSLCLIENTCERT_EXPAND"));
    assertEquals("YES", fx.xpath(general +
                                 "/TWEAKINFO/TWEAKPARAM[@NAME='SSLCLIENTCERT_EXPAND']/@VALUE"));
    assertEquals("256", fx.xpath(general + "/HTTPREQUEST/@MAXSINGLEHEADERSIZE"));
    // Counts the union of every node that must be removed; 0 means all of them are gone.
    assertEquals("0", fx.xpath("count(" + general + "/HTTPREQUEST/@ENABLEPOSTBODYLOGGING | " +
                               general + "//WTI | " + general + "/CACHEABILITYRULE/@* | " +
                               general + "//ERRORPAGE[@TYPE='WTIVALIDATION'])"));
    String rule = general + "/SITE/CHRONOSINSTRUMENTATIONRULE";
    assertEquals("^/app REGEX NO", fx.xpath("concat(" + rule + "/URLEXP/@EXP, ' ', " + rule +
                                            "/URLEXP/@TYPE, ' ', " + rule + "/URLEXP/@ISCASEINSEN)"));
    assertEquals("0", fx.xpath("count(" + rule + "/@*)"));
    assertEquals("SSL", fx.xpath(general + "/HOST[@NAME='app1']/@SSLENABLED"));
    assertEquals("SSLV3", fx.xpath(general + "/HOST[@NAME='app2']/@SSLENABLED"));
    assertEquals("ALL_OTHER_SITES", fx.xpath("name(" + general + "/HOST[1]/preceding-sibling::*[1])"));
    assertEquals("NO", fx.xpath(general + "/WATCHDOG/@ENABLE"));
    assertEquals("<html>network down</html>\n",
                 Files.readString(fx.m_configDir.resolve("errors/network.html")));
  }

  @Test
  void parseRetriesWithBundledDtd() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir, "source904.xml");
    // The source home has no webcache.dtd, yet the upgrade of source904.xml must still produce an
    // 11g file for the destination home.
    assertFalse(Files.exists(fx.m_src.resolve("webcache/dtds/webcache.dtd")));
    fx.upgrade();
    assertEquals("11.1.1.0.0", fx.xpath("/CALYPSO/VERSION/@DTD_VERSION"));
    assertEquals(fx.m_dest.toString(), fx.xpath("/CALYPSO/CACHE/@ORACLEHOME"));
  }

  @Test
  void errorsEndInUpgradeExceptionAndLeaveDestinationUnchanged() throws Exception {
    UpgradeFixture fx = new UpgradeFixture(m_dir.resolve("destver"), "source.xml");
    fx.settings("10.1.2.0.2", "10.1.2.0.0");
    assertFails(fx, null, "WX_UNSUPPORTED_DESTVER", "10.1.2.0.0");

    fx = new UpgradeFixture(m_dir.resolve("srcver"), "source.xml");
    fx.settings("9.0.4.0.0", "11.1.1.0.0");
    assertFails(fx, null, "WX_UNSUPPORTED_SRCVER", "9.0.4.0.0");

    fx = new UpgradeFixture(m_dir.resolve("missing"), "source.xml");
    Files.delete(fx.m_src.resolve("webcache/webcache.xml"));
    assertFails(fx, null, "WX_SRC_CONFIG_ERR");

    fx = new UpgradeFixture(m_dir.resolve("invalid"), "source.xml");
    Path source = fx.m_src.resolve("webcache/webcache.xml");
    Files.writeString(source, Files.readString(source).replace("<CALYPSO ", "<CALYPSO BAD=\"1\" "));
    assertFails(fx, null, "WX_SRC_CONFIG_ERR");

    fx = new UpgradeFixture(m_dir.resolve("nolocal"), "source.xml");
    // The assignment inside the call points source at this fixture's file; without it, the
    // previous fixture's file would be edited.
    Files.writeString(source = fx.m_src.resolve("webcache/webcache.xml"),
                      Files.readString(source).replace("ORACLEHOME=\"" + fx.m_src + "\"",
                                                       "ORACLEHOME=\"/elsewhere\""));
    assertFails(fx, "WX_SRC_LOCAL_ERR", "WX_UPGRADE_EXCEPTION", "webcache.xml");
  }

  /**
   * The message must equal the bundle text formatted with params; a null causeKey skips the cause
   * check.
   */
  private static void assertFails(UpgradeFixture fx, String causeKey, String key, Object... params)
    throws Exception {
    String original = fx.resultText();
    UpgradeException ex = assertThrows(UpgradeException.class, () -> fx.upgrade());
    assertEquals(ResourceBundleManager.getPluginsString(key, params), ex.getMessage());
    if (causeKey != null) {
      assertEquals(ResourceBundleManager.getPluginsString(causeKey), ex.getCause().getMessage());
    }
    assertEquals(original, fx.resultText());
  }
}
