package oracle.ias.upgrade.config;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;

/**
 * Stand-in for the upgrade framework's ConfigUpgrade, the base of a configuration upgrade plug-in.
 * The component's type and name and whether ports are retained come from the host settings
 * (Java system properties) upgrade.componentType, upgrade.componentName and upgrade.retainPorts
 * (default false).
 */
public abstract class ConfigUpgrade implements Serializable {
  protected List<ConfigUpgradeItem> m_upgradeItems = null;

  private String m_name;
  private String m_displayName;
  private String m_tempDirectory = null;

  public ConfigUpgrade(String name, String displayName) {
    m_name = name;
    m_displayName = displayName;
  }

  public abstract void createUpgradeItems() throws UpgradeException;

  public abstract void doUpgrade(UpgradeProgress progress) throws UpgradeException;

  /**
   * The plug-in's logger; its messages are keys of the plug-in bundle.
   */
  public Logger getLogger() {
    return Logger.getLogger("oracle.ias.upgrade." + m_name,
                            ResourceBundleManager.PLUGINS_BUNDLE);
  }

  /**
   * The stand-in host shows no progress bar, so the units are not used.
   */
  public void setProgressUnits(int units) {
  }

  /**
   * The plug-in's own working directory, made on the first call and the same on every call.
   */
  public String getTempDirectory() throws IOException {
    if (m_tempDirectory == null) {
      m_tempDirectory = Files.createTempDirectory(m_name).toString();
    }
    return m_tempDirectory;
  }

  /**
   * <instance>/config/<component type>/<component name>
   */
  public String getComponentDestConfigDir() {
    return HomeManager.getDestInstancePath() + File.separator + "config" + File.separator +
      getComponentType() + File.separator + getComponentName();
  }

  public String getComponentName() {
    return System.getProperty("upgrade.componentName");
  }

  public String getComponentType() {
    return System.getProperty("upgrade.componentType");
  }

  public boolean isRetainPorts() {
    return Boolean.getBoolean("upgrade.retainPorts");
  }

  /**
   * Books a port of the source instance so that it is not handed out to another component.
   */
  public void considerPort(String port, String executable) {
    getLogger().log(Level.INFO, "Port " + port + " booked for " + executable);
  }

  public void logStartUpgradeItem(String itemName) {
    getLogger().log(Level.INFO, m_displayName + ": upgrading " + itemName);
  }

  public void logFinishUpgradeItem(String itemName) {
    getLogger().log(Level.INFO, m_displayName + ": upgraded " + itemName);
  }
}
