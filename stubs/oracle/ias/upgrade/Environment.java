package oracle.ias.upgrade;

import java.io.File;

/**
 * Stand-in for the upgrade framework's Environment: the destination instance's name is the last
 * part of the instance path (upgrade.destInstance).
 */
public class Environment {
  private static final Environment s_environment = new Environment();

  public static Environment getEnvironment() {
    return s_environment;
  }

  public String getInstanceName() {
    return new File(HomeManager.getDestInstancePath()).getName();
  }
}
