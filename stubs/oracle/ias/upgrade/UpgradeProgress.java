package oracle.ias.upgrade;

/**
 * Stand-in for the upgrade framework's UpgradeProgress: counts the steps a plug-in reports and
 * keeps the name of the configuration document it is working on.
 */
public class UpgradeProgress {
  private int m_currentCount = 0;
  private String m_configDoc = null;

  public UpgradeProgress() {
  }

  public void incCurrentCount() {
    m_currentCount++;
  }

  public void processingConfigDoc(String configDoc) {
    m_configDoc = configDoc;
  }
}
