/*
 * Defines a fixed set of four Webcache configuration versions, each wrapping its version string.
 * toString returns that string, and same matches by prefix, so "10.1.2.0.2" matches v_10_1_2.
 */
package oracle.ias.upgrade.config.webcache;

public final class WebcacheConfigVersion {
  private final String versionStr;

  /**
   * The constructor is private, so the four constants are the only instances.
   */
  private WebcacheConfigVersion(String vStr) {
    versionStr = vStr;
  }

  public String toString() {
    return versionStr;
  }


  public static final WebcacheConfigVersion v_9_0_2   = new WebcacheConfigVersion("9.0.2");

  public static final WebcacheConfigVersion v_9_0_4   = new WebcacheConfigVersion("9.0.4");

  public static final WebcacheConfigVersion v_10_1_2 = new WebcacheConfigVersion("10.1.2");
  
  public static final WebcacheConfigVersion v_11_1_1 = new WebcacheConfigVersion("11.1.1"); 
 
  // True when the given version string begins with this version
  public boolean same(String vStr){
    return vStr.startsWith(versionStr);
  }
}
