package oracle.ias.upgrade;

/**
 * Stand-in for the upgrade framework's UpgradeSupport: ends the program with a status.
 */
public class UpgradeSupport {
  public static void exit(int status) {
    System.exit(status);
  }
}
