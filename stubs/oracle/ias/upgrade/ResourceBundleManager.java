package oracle.ias.upgrade;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the upgrade framework's ResourceBundleManager: the plug-ins' texts come from the
 * bundle oracle.ias.upgrade.PluginResourceBundle, with {0}, {1} filled from the parameters.
 */
public class ResourceBundleManager {
  public static final String PLUGINS_BUNDLE = "oracle.ias.upgrade.PluginResourceBundle";

  public static String getPluginsString(String key) {
    return ResourceBundle.getBundle(PLUGINS_BUNDLE).getString(key);
  }

  public static String getPluginsString(String key, Object[] params) {
    return MessageFormat.format(getPluginsString(key), params);
  }
}
