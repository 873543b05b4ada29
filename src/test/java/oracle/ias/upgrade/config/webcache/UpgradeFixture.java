/*
 * Builds a throwaway upgrade layout under a given root for the tests: a source home, an empty
 * destination home and an instance holding the WebCache component wc1 and its OPMN port files,
 * then sets the host settings as system properties. Tests run the upgrade either in this JVM
 * through upgrade(), which calls WebcacheMigtool.main with -s and -d, or in a child JVM through
 * runChild, and then read the instance's webcache.xml back with xpath. System properties are
 * shared by the whole process, so each test must call clearSettings when it ends.
 */
package oracle.ias.upgrade.config.webcache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * A source home, a destination home and an 11g instance laid out in a temporary directory from
 * the fixtures, with the real paths and this host's name filled in; the host settings as system
 * properties.
 */
class UpgradeFixture {
  /**
   * Every host setting a test may set: clearSettings removes all of them and childSettings passes
   * on the ones that are set, so a new setting must be added here or it leaks into later tests and
   * never reaches a child process.
   */
  static final String[] SETTINGS = {"upgrade.sourceVersion", "upgrade.destVersion",
    "upgrade.destInstance", "upgrade.componentType", "upgrade.componentName",
    "upgrade.retainPorts", "upgrade.sourceInstallType"};

  /**
   * Paths under the root: the src and dest homes, the instance inst1, and the component's config
   * and OPMN directories inside that instance.
   */
  final Path m_src;
  final Path m_dest;
  final Path m_inst;
  final Path m_configDir;
  final Path m_opmnDir;

  /**
   * The source webcache.xml comes from the named fixture, while the instance always starts from
   * dest.xml. The wallet, CRL file, CRL directory and error page give the upgrade real files to
   * copy. ports.prop lists 11730 and 11731, and upgradeport.prop maps source ports to destination
   * ports, for example 7200 to 7300.
   */
  UpgradeFixture(Path root, String sourceFixture) throws IOException {
    m_src = root.resolve("src");
    m_dest = root.resolve("dest");
    m_inst = root.resolve("inst1");
    m_configDir = m_inst.resolve("config/WebCache/wc1");
    m_opmnDir = m_inst.resolve("config/OPMN/opmn");
    // Only dest is created empty here; every other directory comes from write.
    Files.createDirectories(m_dest);
    write(m_src.resolve("webcache/webcache.xml"), fixture(sourceFixture));
    write(m_src.resolve("webcache/dtds/webcache.xsd"), fixture("webcache.xsd"));
    write(m_configDir.resolve("webcache.xml"), fixture("dest.xml"));
    write(m_src.resolve("webcache/docs/errors/network.html"), "<html>network down</html>\n");
    write(m_src.resolve("wallets/default/cwallet.sso"), "wallet one");
    write(m_src.resolve("crl/ca.crl"), "crl one");
    write(m_src.resolve("crldir/a.r0"), "crl dir one");
    write(m_opmnDir.resolve("ports.prop"), "remote_port=11730\nlocal_port=11731\n");
    write(m_opmnDir.resolve("upgradeport.prop"), "7200=7300\n7201=7301\n");
    // The default version pair; tests call settings again to try unsupported versions.
    settings("10.1.2.0.2", "11.1.1.0.0");
  }

  String fixture(String name) throws IOException {
    // A missing resource makes getResourceAsStream return null, and readAllBytes then throws
    // NullPointerException. The placeholders are replaced with this run's real directories and the
    // local host name, so fixture files can name them.
    try (InputStream in = getClass().getResourceAsStream("/fixtures/" + name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8)
        .replace("@SRC@", m_src.toString()).replace("@DEST@", m_dest.toString())
        .replace("@INST@", m_inst.toString())
        .replace("@HOST@", InetAddress.getLocalHost().getHostName());
    }
  }

  /**
   * Parent directories are created first, so callers can write deep paths; an existing file is
   * truncated and replaced.
   */
  static void write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /**
   * Sets only five of the seven settings, so upgrade.retainPorts and upgrade.sourceInstallType
   * keep whatever the test set, even before it built the fixture.
   */
  void settings(String sourceVersion, String destVersion) {
    System.setProperty("upgrade.sourceVersion", sourceVersion);
    System.setProperty("upgrade.destVersion", destVersion);
    System.setProperty("upgrade.destInstance", m_inst.toString());
    System.setProperty("upgrade.componentType", "WebCache");
    System.setProperty("upgrade.componentName", "wc1");
  }

  static void clearSettings() {
    for (String setting : SETTINGS) {
      System.clearProperty(setting);
    }
  }

  /**
   * For example, args("-o", "/old/oh") gives -s <src> -d <dest> -o /old/oh.
   */
  String[] args(String... more) {
    List<String> args = new ArrayList<String>(Arrays.asList("-s", m_src.toString(),
                                                            "-d", m_dest.toString()));
    args.addAll(Arrays.asList(more));
    return args.toArray(new String[0]);
  }

  /**
   * Runs in this JVM with the current system properties, so an UpgradeException thrown by main
   * reaches the caller, as assertFails expects.
   */
  void upgrade(String... more) throws Exception {
    WebcacheMigtool.main(args(more));
  }

  /**
   * The same file is the upgrade's destination and its result, so reading it before and after a
   * run shows whether it changed.
   */
  Path result() {
    return m_configDir.resolve("webcache.xml");
  }

  String resultText() throws IOException {
    return Files.readString(result());
  }

  /**
   * The string value of an XPath expression on the upgraded file, read without namespaces.
   */
  String xpath(String expr) throws Exception {
    return xpath(expr, resultText());
  }

  /**
   * The default factory is not namespace-aware, so expressions use bare names such as /CALYPSO
   * even though the root has a default namespace. evaluate returns the string value, and an empty
   * string when nothing matches, which tests use to check that an attribute is gone.
   */
  static String xpath(String expr, String xml) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
  }

  /**
   * Settings that are not set are skipped rather than passed as empty values.
   */
  List<String> childSettings() {
    List<String> properties = new ArrayList<String>();
    for (String setting : SETTINGS) {
      if (System.getProperty(setting) != null) {
        properties.add(setting + "=" + System.getProperty(setting));
      }
    }
    return properties;
  }

  /**
   * Runs WebcacheMigtool in a child java process, as a user would, with the given system
   * properties ("name=value"); returns its exit status and stderr.
   */
  static String[] runChild(List<String> properties, String... args) throws Exception {
    List<String> command = new ArrayList<String>();
    // Uses the running JVM's java binary and class path, so the child loads the same classes and
    // fixture resources.
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    for (String property : properties) {
      command.add("-D" + property);
    }
    command.add(WebcacheMigtool.class.getName());
    command.addAll(Arrays.asList(args));
    // Stdout is discarded and stderr is read to its end before waitFor, so the child cannot block
    // on a full pipe. The result is {exit status as text, stderr text}.
    Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .start();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    process.getErrorStream().transferTo(err);
    return new String[] {Integer.toString(process.waitFor()), err.toString()};
  }
}
