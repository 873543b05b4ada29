package oracle.ias.upgrade.exception;

/**
 * Stand-in for the upgrade framework's UpgradeException: an upgrade failed, with its message.
 */
public class UpgradeException extends Exception {
  public UpgradeException(String message) {
    super(message);
  }

  public UpgradeException(String message, Throwable cause) {
    super(message, cause);
  }
}
