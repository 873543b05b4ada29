package oracle.ias.upgrade;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Stand-in for the upgrade framework's LoggingManager. It sets up the "oracle.ias.upgrade" logger,
 * parent of every plug-in's logger: its message bundle, its level when one is given, and a log
 * file when one is named. The console gets the log through the root logger as usual. The
 * component name is not used by this stand-in.
 */
public class LoggingManager {
  // Held so that the logger and its set-up live as long as this manager
  private Logger m_logger;

  public LoggingManager(String logFile, String logLevel, String bundleName, String component)
    throws IOException {
    m_logger = Logger.getLogger("oracle.ias.upgrade", bundleName);
    if (logLevel != null) {
      m_logger.setLevel(Level.parse(logLevel));
    }
    if (logFile != null && logFile.length() > 0) {
      FileHandler handler = new FileHandler(logFile, true);
      handler.setFormatter(new SimpleFormatter());
      m_logger.addHandler(handler);
    }
  }
}
