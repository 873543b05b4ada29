package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Stand-in for the logging levels of the maker's diagnostic logging: ERROR, WARNING and
 * NOTIFICATION, ranked as java.util.logging's SEVERE, WARNING and INFO.
 */
public class ODLLevel extends Level {
  public static final ODLLevel ERROR        = new ODLLevel("ERROR", 1000);
  public static final ODLLevel WARNING      = new ODLLevel("WARNING", 900);
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);

  private ODLLevel(String name, int value) {
    super(name, value);
  }
}
