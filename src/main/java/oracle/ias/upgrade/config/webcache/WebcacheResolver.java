/*
 * SAX entity resolver that serves any system id ending in "dtds/webcache.dtd" from the class-path
 * resource WebcacheConfigUpgrade.DTD_FILE. For any other id it returns null, so the parser
 * resolves it normally.
 */
package oracle.ias.upgrade.config.webcache;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WebcacheResolver implements EntityResolver {

  public InputSource resolveEntity(String publicId, String systemId) {
    if (systemId.endsWith("dtds/webcache.dtd")) {
      InputStream is = ClassLoader.getSystemResourceAsStream(
        WebcacheConfigUpgrade.DTD_FILE);
      return new InputSource(is);
    }
    else {
      return null;
    }
  }

}
