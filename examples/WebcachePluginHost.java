import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.webcache.WebcacheConfigUpgrade;

/**
 * Does a host's part for the web cache upgrade plug-in: hands it the two homes, runs it and
 * prints its post-upgrade text, if any. Run it with the same settings as the command line:
 *   java -D... -cp target/webcache-upgrade.jar examples/WebcachePluginHost.java <source home>
 *        <destination home>
 */
public class WebcachePluginHost {
  public static void main(String[] argv) throws Exception {
    HomeManager homeMgr = new HomeManager(argv[0], argv[1]);
    WebcacheConfigUpgrade plugin = new WebcacheConfigUpgrade("WebcachePlugin", "Webcache Plug-in");

    plugin.createUpgradeItems();
    plugin.doUpgrade(new UpgradeProgress());

    String[] postUpgradeText = plugin.getPostUpgradeText();
    if (postUpgradeText != null) {
      for (int i = 0; i < postUpgradeText.length; i++) {
        System.out.println(postUpgradeText[i]);
      }
    }
  }
}
