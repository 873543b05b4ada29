/*
 * Tests the stylesheet generators directly. getMyCacheInfo picks the cache entries for the source
 * and destination homes, gen1012same or gen1012clone writes an XSL file, and the test applies it
 * to the source document with the Oracle XSL processor. In both results CACHE[1] takes the
 * destination home, while CACHE[2] keeps /other/oh.
 */
package oracle.ias.upgrade.config.webcache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLProcessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebcacheUtilTest {
  @Test
  void generatedStylesheetsRewriteOnlyTheSourceCache(@TempDir Path dir) throws Exception {
    UpgradeFixture fx = new UpgradeFixture(dir, "source.xml");
    XMLDocument src = parse(fx.m_src.resolve("webcache/webcache.xml").toUri().toURL());
    URL destURL = fx.result().toUri().toURL();
    XMLElement srcCache = WebcacheUtil.getMyCacheInfo(src, fx.m_src.toString(), null);
    XMLElement destCache = WebcacheUtil.getMyCacheInfo(parse(destURL), fx.m_dest.toString(), null);
    File xsl = dir.resolve("wxupgrade.xsl").toFile();

    // This stylesheet only brings the file to 10.1.2, so DTD_VERSION is 10.1.2, not 11.1.1.
    WebcacheUtil.gen1012same(xsl, srcCache, destCache, destURL);
    String out = transform(xsl, src);
    assertEquals("10.1.2", UpgradeFixture.xpath("/CALYPSO/VERSION/@DTD_VERSION", out));
    assertEquals(fx.m_dest.toString(), UpgradeFixture.xpath("/CALYPSO/CACHE[1]/@ORACLEHOME", out));
    assertEquals("/other/oh", UpgradeFixture.xpath("/CALYPSO/CACHE[2]/@ORACLEHOME", out));
    assertEquals("otherhost", UpgradeFixture.xpath("/CALYPSO/CACHE[2]/@HOSTNAME", out));

    // The clone constructor keeps the product and bin directories for the clone stylesheet.
    new WebcacheConfigUpgrade("WebcachePlugin", "Webcache Plug-in", null, null, null,
                              fx.m_src + "/webcache/logs", "/PSS", "/clone/prod", "/PDS",
                              "/other/oh/webcache", "/BSS", "/clone/bin", "/BDS");
    // The clone directories passed above are expected to appear here: the trace dump under
    // /clone/prod, and CACHE[2]'s event log under /clone/bin/logs.
    WebcacheUtil.gen1012clone(xsl, srcCache, destCache, destURL);
    out = transform(xsl, src);
    assertEquals(fx.m_dest.toString(), UpgradeFixture.xpath("/CALYPSO/CACHE[1]/@ORACLEHOME", out));
    assertEquals("/clone/prod/tracedump",
                 UpgradeFixture.xpath("/CALYPSO/CACHE[1]//TRACEDUMP/@FILENAME", out));
    assertEquals("/clone/bin/logs", UpgradeFixture.xpath("/CALYPSO/CACHE[2]/EVENTLOGDIR/@LOGDIR", out));
    assertEquals("/other/oh", UpgradeFixture.xpath("/CALYPSO/CACHE[2]/@ORACLEHOME", out));
  }

  private static XMLDocument parse(URL url) throws Exception {
    DOMParser parser = new DOMParser();
    parser.parse(url);
    return parser.getDocument();
  }

  /**
   * The XSL file is parsed as a document, turned into a stylesheet and applied to src; the result
   * is printed as UTF-8 text.
   */
  private static String transform(File xsl, XMLDocument src) throws Exception {
    XSLProcessor processor = new XSLProcessor();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    processor.processXSL(processor.newXSLStylesheet(parse(xsl.toURI().toURL())), src).print(out);
    return out.toString("UTF-8");
  }
}
