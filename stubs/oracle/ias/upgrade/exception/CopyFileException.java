package oracle.ias.upgrade.exception;

/**
 * Stand-in for the upgrade framework's CopyFileException: a file or directory copy failed.
 */
public class CopyFileException extends Exception {
  public CopyFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
