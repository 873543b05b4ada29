/*
 * Command-line entry point that runs the Webcache configuration upgrade outside the full
 * assistant. main checks the argument count, and parseArgs fills the static option fields. main
 * then sets up logging and builds a HomeManager from the source and destination paths. It
 * constructs a WebcacheConfigUpgrade plugin, in clone mode when -c was given, then creates its
 * upgrade items and runs the upgrade with a new progress tracker.
 */
package oracle.ias.upgrade.config.webcache;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.LoggingManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.UpgradeSupport;
import oracle.ias.upgrade.config.ConfigUpgrade;

public class WebcacheMigtool {
  private static String s_srcPath  = null;
  private static String s_destPath = null;
  private static String s_orahome  = null;
  private static String s_hostname = null;
  private static boolean s_clone   = false;

  private static String s_ps       = null;
  private static String s_pss      = null;
  private static String s_pd       = null;
  private static String s_pds      = null;
  private static String s_bs       = null;
  private static String s_bss      = null;
  private static String s_bd       = null;
  private static String s_bds      = null;

  private final static String CLASS_NAME    = "oracle.ias.upgrade.config.webcache.WebcacheConfigUpgrade";
  private final static String PLUGIN_NAME   = "WebcachePlugin";
  private final static String PLUGIN_DISPLAY_NAME = "Webcache Plug-in";
  private static LoggingManager s_oracleLogHdl = null;
  private static HomeManager s_homeMgr = null;

  public WebcacheMigtool() {
  }

  /**
   * Copies the class-path resource usage.tpl to standard error in 512-character chunks. Any
   * exception, such as a missing resource, is ignored, and nothing further is printed.
   */
  private static void usage() {
    try {
      InputStreamReader isr = new InputStreamReader(
	ClassLoader.getSystemResourceAsStream("usage.tpl") );
      BufferedReader in = new BufferedReader(isr);
      char[] cbuf = new char[512];
      int len = in.read(cbuf,0,512);
      while (len > 0) {
	for (int i=0; i < len; i++) {
	  System.err.print(cbuf[i]);
	}
	len = in.read(cbuf,0,512);
      }
      in.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Each value option consumes the following argument. If such an option comes last, argv[i++]
   * throws ArrayIndexOutOfBoundsException.
   */
  private static void parseArgs(String[] argv) {
  int i=0;
  String argStr;

    while (i < argv.length) {
      argStr = argv[i++];
      // The first five flags are prefix tests, so "-src" is read as -s. The exact flags all begin
      // with -p or -b, so none of them is caught by these prefix tests.
      if (argStr.startsWith("-s")) {
        s_srcPath  = argv[i++];
      }
      else if (argStr.startsWith("-d")) {
        s_destPath = argv[i++];
      }
      else if (argStr.startsWith("-o")) {
        s_orahome  = argv[i++];
      }
      else if (argStr.startsWith("-h")) {
        s_hostname = argv[i++];
      }
      else if (argStr.startsWith("-c")) {
        s_clone    = true;
      }
      else if (argStr.equals("-ps")) {
	s_ps     = argv[i++];
      }
      else if (argStr.equals("-pss")){
	s_pss    = argv[i++];
      }
      else if (argStr.equals("-pd")) {
	s_pd     = argv[i++];
      }
      else if (argStr.equals("-pds")) {
	s_pds    = argv[i++];
      }
      else if (argStr.equals("-bs")) {
	s_bs     = argv[i++];
      }
      else if (argStr.equals("-bss")){
	s_bss    = argv[i++];
      }
      else if (argStr.equals("-bd")) {
	s_bd     = argv[i++];
      }
      else if (argStr.equals("-bds")) {
	s_bds    = argv[i++];
      }
      else {
        // An unrecognised flag prints usage and exits with status 1.
        usage();
        UpgradeSupport.exit(1);
      }
    }
    // Source and destination paths are required in every mode.
    if (s_srcPath == null || s_destPath == null) {
      usage();
      UpgradeSupport.exit(1);
    }
    // Clone mode needs all eight -ps/-pss/-pd/-pds/-bs/-bss/-bd/-bds values.
    if (s_clone && (s_ps == null || s_pss == null || s_pd == null || s_pds == null ||
		    s_bs == null || s_bss == null || s_bd == null || s_bds == null)) {
      usage();
      UpgradeSupport.exit(1);
    }
  }

  public static void main(String argv[]) throws Exception {
    ConfigUpgrade l_plugin = null;

    UpgradeProgress progress = new UpgradeProgress();

    // Fewer than four arguments cannot carry both -s and -d with their values, so usage is shown
    // before any parsing.
    if (argv.length < 4) {
      usage();
      UpgradeSupport.exit(1);
    }
    parseArgs(argv);

    // If logging cannot start, the stack trace is printed and main returns without upgrading
    // anything.
    try {
      s_oracleLogHdl = new LoggingManager("", null, "oracle.ias.upgrade.PluginResourceBundle" ,
                                          "Framework");
    }
    catch (Exception ex) {
      System.err.println("Failed to initialize Upgrade Assistant logging");
      ex.printStackTrace();
      return;
    }
    s_homeMgr = new HomeManager(s_srcPath, s_destPath);
    // In clone mode the eight extra values are passed as well; the other options are passed the
    // same way in both modes.
    if (s_clone) {
      l_plugin = new WebcacheConfigUpgrade(PLUGIN_NAME , PLUGIN_DISPLAY_NAME,
					  null, s_orahome, s_hostname,
					  s_ps, s_pss, s_pd, s_pds,
					  s_bs, s_bss, s_bd, s_bds);
    }
    else {
      l_plugin = new WebcacheConfigUpgrade(PLUGIN_NAME , PLUGIN_DISPLAY_NAME,
					  null, s_orahome, s_hostname);
    }
    // Upgrade items are created first, then the upgrade runs against the progress tracker.
    l_plugin.createUpgradeItems();
    l_plugin.doUpgrade(progress);
  }


}
