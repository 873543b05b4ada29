package oracle.ias.upgrade.config;

import java.io.Serializable;

/**
 * Stand-in for the upgrade framework's ConfigUpgradeItem: one configuration file to upgrade, with
 * a name for the log and its path (spec).
 */
public class ConfigUpgradeItem implements Serializable {
  private String m_name;
  private String m_spec;

  public ConfigUpgradeItem(String name, String spec) {
    m_name = name;
    m_spec = spec;
  }

  public String getName() {
    return m_name;
  }

  public String getSpec() {
    return m_spec;
  }
}
