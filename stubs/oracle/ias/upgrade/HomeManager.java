package oracle.ias.upgrade;

/**
 * Stand-in for the upgrade framework's HomeManager. The host hands it the source and destination
 * Oracle homes; the releases, the destination instance and the source install type come from the
 * host settings (Java system properties) upgrade.sourceVersion, upgrade.destVersion,
 * upgrade.destInstance and upgrade.sourceInstallType (default 0).
 */
public class HomeManager {
  private static String s_sourceHomePath = null;
  private static String s_destHomePath   = null;

  public HomeManager(String sourceHomePath, String destHomePath) {
    s_sourceHomePath = sourceHomePath;
    s_destHomePath = destHomePath;
  }

  public static String getSourceHomePath() {
    return s_sourceHomePath;
  }

  public static String getDestHomePath() {
    return s_destHomePath;
  }

  public static String getSourceVersion() {
    return System.getProperty("upgrade.sourceVersion");
  }

  public static String getDestVersion() {
    return System.getProperty("upgrade.destVersion");
  }

  public static String getDestInstancePath() {
    return System.getProperty("upgrade.destInstance");
  }

  public static int getSourceInstallType() {
    return Integer.getInteger("upgrade.sourceInstallType", 0);
  }
}
