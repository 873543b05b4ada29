package oracle.ias.upgrade;

/**
 * Stand-in for the upgrade framework's UpgradeProgress. The stand-in host shows no progress, so
 * the steps a plug-in reports are not kept.
 */
public class UpgradeProgress {
  public UpgradeProgress() {
  }

  public void incCurrentCount() {
  }

  public void processingConfigDoc(String configDoc) {
  }
}
