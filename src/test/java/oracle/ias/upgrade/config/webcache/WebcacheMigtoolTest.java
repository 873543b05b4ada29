/*
 * Runs WebcacheMigtool as a separate java process and checks its exit status and stderr. Bad
 * command lines must print usage and exit with 1, and -o with -h must pick a cache recorded under
 * another home and host.
 */
package oracle.ias.upgrade.config.webcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebcacheMigtoolTest {
  @AfterEach
  void clearSettings() {
    UpgradeFixture.clearSettings();
  }

  @Test
  void badArgumentsPrintUsageAndExit1() throws Exception {
    // The cases are: no arguments, an unknown -x, -o with no -d, and -c with only one of the clone
    // options.
    String[][] cases = {
      {},
      {"-s", "/a", "-d", "/b", "-x", "1"},
      {"-s", "/a", "-o", "/b"},
      {"-s", "/a", "-d", "/b", "-c", "-ps", "/p"},
    };
    for (String[] args : cases) {
      String[] result = UpgradeFixture.runChild(Collections.<String>emptyList(), args);
      assertEquals("1", result[0], String.join(" ", args));
      assertTrue(result[1].startsWith("Usage: WebcacheMigtool -s <source home>"), result[1]);
    }
  }

  @Test
  void recordedHomeAndHostSelectTheLocalCache(@TempDir Path dir) throws Exception {
    UpgradeFixture fixture = new UpgradeFixture(dir, "source.xml");
    Path source = fixture.m_src.resolve("webcache/webcache.xml");
    // Matches the source's own cache entry so it can be moved to /old/oh on oldhost, where only -o
    // and -h can find it.
    String local = "CACHE Key=\"c1\" ORACLEHOME=\"" + fixture.m_src + "\" HOSTNAME=\"[^\"]*\"";
    Files.writeString(source, Files.readString(source)
                      .replaceFirst(local, "CACHE ORACLEHOME=\"/old/oh\" HOSTNAME=\"oldhost\""));

    String[] result = UpgradeFixture.runChild(fixture.childSettings(),
                                              fixture.args("-o", "/old/oh", "-h", "oldhost"));
    // On failure, stderr is shown as the assertion message.
    assertEquals("0", result[0], result[1]);
    assertEquals("wc1", fixture.xpath("/CALYPSO/CACHE[@HOSTNAME='oldhost']/@COMPONENTNAME"));
    assertEquals(fixture.m_dest.toString(),
                 fixture.xpath("/CALYPSO/CACHE[@HOSTNAME='oldhost']/@ORACLEHOME"));
  }
}
