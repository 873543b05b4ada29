/*
 * Static helpers for upgrading a Webcache configuration. They turn file names into URLs and find
 * the CACHE element for a given Oracle home and host. They also read the DTD version, generate XSL
 * files by filling class-path templates with source and destination cache attributes, and copy
 * error pages and wallets between homes. Each gen method picks a template and delegates to
 * genAnyXsl. gen1012clone first substitutes clone values read from WebcacheConfigUpgrade.
 * fileToString and escapeStr support the template filling.
 */
package oracle.ias.upgrade.config.webcache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.exception.CopyFileException;
import oracle.ias.upgrade.util.CopyFile;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLNodeList;

public class WebcacheUtil {
  public WebcacheUtil() {
  }

  public static URL createURL(String fileName, Logger logger) throws MalformedURLException{
    URL url = null;
    try {
      url = new URL(fileName);
    }
    catch(MalformedURLException ex) {
      //The URL contructor only knows about protocol handlers.
      //This is a pathname, so try it as an absolute URL
      //with the file: protocol.
      File f = new File (fileName);
      try {
        String path = f.getAbsolutePath();
	String fs = System.getProperty("file.separator");
        // Separators are normalised only when the separator is a single character.
        if (fs.length() ==1) {
	  char sep = fs.charAt(0);
	  if (sep != '/')
	    path =path.replace(sep,'/');
	  if (path.charAt(0) != '/')
	    path = '/' + path;
  	}
    	path = "file://" + path;
    	url = new URL(path);
      }
      catch(MalformedURLException e) {
          // The failure is logged with the file name and then rethrown to the caller.
          logger.log(ODLLevel.ERROR,
                ResourceBundleManager.getPluginsString("WX_URL_ERR") + fileName);
	  throw e;
      }
    }
    return url;
  }


  /**
   * The ORACLEHOME attribute matches when it equals oraHome, or when it is exactly one character
   * longer, ending in the separator and starting with oraHome. With oraHome "/u01/oh", "/u01/oh/"
   * matches, "/u01/oh2" fails on its last character, and "/u01" fails for being shorter.
   */
  public static boolean isMyCache(XMLElement cache, String oraHome, String hostName)
  throws Exception {
  String xOraHome;
  String xHostname;

    xOraHome = cache.getAttribute("ORACLEHOME");
    int size = oraHome.length();
    int xSize = xOraHome.length();
    if (size == xSize) {
      if (xOraHome.compareTo(oraHome) != 0)
	return false;
    }
    else if (size > xSize) {
      return false;
    }
    else if ((xSize - size) > 1) {
      return false;
    }
    else if (xOraHome.charAt(xSize - 1) != File.separatorChar) {
      return false;
    }
    else if (!xOraHome.startsWith(oraHome)) {
      return false;
    }

    // A given hostname must equal HOSTNAME exactly, case included. Otherwise HOSTNAME is resolved
    // and compared with the local host address. A lookup failure propagates as an exception.
    xHostname = cache.getAttribute("HOSTNAME");
    if (hostName != null) {
      if (hostName.compareTo(xHostname) == 0) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      // Without a given hostname, the cache must be on the local host
      InetAddress localHost = InetAddress.getLocalHost();
      if (localHost.equals(InetAddress.getByName(xHostname))) {
        return true;
      }
      else {
        return false;
      }
    }
  }


  /**
   * Returns the first CACHE child of the root that matches, or null when none match or there are
   * no CACHE elements.
   */
  public static XMLElement getMyCacheInfo(XMLDocument configXml, String oraHome, String hostName)
  throws Exception {
  int i, length;
  XMLElement cache;

    XMLNodeList caches  = ((XMLElement)configXml.getDocumentElement()).getChildrenByTagName("CACHE");

    length = caches.getLength();
    // A lone CACHE element is returned without checking home or host.
    if (length == 1) {
      cache = (XMLElement)caches.item(0);
      return cache;
    }

    for(i = 0; i < length; i++) {
      cache = (XMLElement)caches.item(i);
      if (isMyCache(cache,oraHome,hostName)) {
        return cache;
      }
    }
    return null;
  }

  /**
   * Reads DTD_VERSION from the first VERSION child of the root. With no VERSION child, item(0) is
   * null and the attribute read fails.
   */
  public static String getDTDVersion(XMLDocument configXml){
    XMLElement ver = null;
    XMLNodeList vers = ((XMLElement) configXml.getDocumentElement())
        .getChildrenByTagName("VERSION");
    ver = (XMLElement) vers.item(0);
    return ver.getAttribute("DTD_VERSION");
  }


  /**
   * The template comes from the class-path resource tplfile, or from tplContent when tplfile is
   * null. The filled text is written to xslFile, replacing any existing content.
   */
  private static void genAnyXsl(File xslFile,
                                XMLElement srcMycache,
                                XMLElement destMycache,
				URL destConfigURL,
				String tplfile,
				String tplContent)
    throws Exception {
  String srcXorahome,srcXhostname;
  String destXorahome,destXhostname;
  BufferedReader in;

    srcXorahome = srcMycache.getAttribute("ORACLEHOME");
    srcXhostname = srcMycache.getAttribute("HOSTNAME");
    destXorahome = destMycache.getAttribute("ORACLEHOME");
    destXhostname = destMycache.getAttribute("HOSTNAME");

    // (int)(random*999) gives 0 to 998 for {7}. Placeholders {0} to {4} are wrapped in single
    // quotes, while {5} to {8} are raw. So a destination home /u01/oh fills {1} as '/u01/oh' and
    // {5} as /u01/oh.
    int randInt = (int)(Math.random()*999);
    // Values for the {0}..{8} placeholders of the template
    String msgParms[] = new String[] {
                        '\''+destConfigURL.toString()+'\'',
                        '\''+destXorahome+'\'',
                        '\''+destXhostname+'\'',
                        '\''+srcXorahome+'\'',
		        '\''+srcXhostname+'\'',
			destXorahome,
			destXhostname,
                	Integer.toString(randInt),
			srcXorahome
                       };

   if (tplfile != null) {
     in = new BufferedReader( new InputStreamReader(
        ClassLoader.getSystemResourceAsStream(tplfile)) );
   }
   else {
     in = new BufferedReader(new StringReader(tplContent));
   }

    // out starts as null so the finally block closes it only if it was opened. The template reader
    // is closed even when writing fails.
    BufferedWriter out = null;
    try {
      String pattern = fileToString(in);
      out = new BufferedWriter(new FileWriter(xslFile));
      for(int i = 0; i < msgParms.length; i++) {
        // replaceAll treats backslash and dollar sign in the replacement as special, so escapeStr
        // escapes them. This keeps Windows paths such as C:\oh intact in the output. Placeholders
        // are substituted in order {0} to {8}.
        pattern = pattern.replaceAll("\\{"+i+"\\}",  escapeStr(msgParms[i]));
      }
      out.write(pattern);
    }
    finally {
      in.close();
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * The fixed-template generators differ only in the class-path template name they pass to
   * genAnyXsl.
   */
  public static void gen902to904(File xslFile,
                                XMLElement srcMycache,
                                XMLElement destMycache,
				URL destConfigURL)
    throws Exception {
    genAnyXsl(xslFile, srcMycache, destMycache, destConfigURL,
	"webcache_902to904.tpl", null);
  }

  public static void gen904same(File xslFile,
				XMLElement srcMycache,
                                XMLElement destMycache,
				URL destConfigURL)
    throws Exception {
    genAnyXsl(xslFile, srcMycache, destMycache, destConfigURL,
	"webcache_904same.tpl", null);
  }

  public static void gen904to1012(File xslFile,
                                XMLElement srcMycache,
                                XMLElement destMycache,
				URL destConfigURL)
    throws Exception {
    genAnyXsl(xslFile, srcMycache, destMycache, destConfigURL,
	"webcache_904to1012.tpl", null);
  }

  /**
   * Marker substitution runs before genAnyXsl, which then fills the {n} placeholders in the
   * result. Each of the eight WebcacheConfigUpgrade clone values must be non-null, because
   * escapeStr calls toCharArray on it.
   */
  public static void gen1012clone(File xslFile,
                                XMLElement srcMycache,
                                XMLElement destMycache,
				URL destConfigURL)
    throws Exception {
  String content;

    BufferedReader in = new BufferedReader( new InputStreamReader(
	    ClassLoader.getSystemResourceAsStream("webcache_1012clone.tpl")) );

    content = fileToString(in);
    in.close();
    // The markers cannot overlap: "___ps___" is not found inside "___pss___", because an "s"
    // follows "___ps" there rather than underscores.
    content = content.replaceAll("___ps___",  escapeStr(WebcacheConfigUpgrade.s_ps));
    content = content.replaceAll("___pss___",  escapeStr(WebcacheConfigUpgrade.s_pss));
    content = content.replaceAll("___pd___",  escapeStr(WebcacheConfigUpgrade.s_pd));
    content = content.replaceAll("___pds___",  escapeStr(WebcacheConfigUpgrade.s_pds));
    content = content.replaceAll("___bs___",  escapeStr(WebcacheConfigUpgrade.s_bs));
    content = content.replaceAll("___bss___",  escapeStr(WebcacheConfigUpgrade.s_bss));
    content = content.replaceAll("___bd___",  escapeStr(WebcacheConfigUpgrade.s_bd));
    content = content.replaceAll("___bds___",  escapeStr(WebcacheConfigUpgrade.s_bds));

    genAnyXsl(xslFile, srcMycache, destMycache, destConfigURL,
	null, content);
  }

  public static void gen1012same(File xslFile,
                                XMLElement srcMycache,
                                XMLElement destMycache,
				URL destConfigURL)
    throws Exception {
    genAnyXsl(xslFile, srcMycache, destMycache, destConfigURL,
	"webcache_1012same.tpl", null);
  }

/**
 * The first child of each node holds a wallet path as recorded in the configuration. The part
 * after srcXoh is appended to the real source and destination homes. For example, srcXoh
 * "/old/oh", path "/old/oh/wallets/default" and srcoh "/src/oh" copy "/src/oh/wallets/default" to
 * destoh + "/wallets/default".
 */
private static void copyWallets( XMLNodeList srcWallets,
                          CopyFile fileOp,
                          String srcXoh,
			  String destoh,
			  String srcoh){
  int i, length;
  XMLNode srcWallet;

    // From node list of <WALLET> or <OSWALLET> to get cdata of wallet location
    length = srcWallets.getLength();
    for (i=0; i< length; i++){
      XMLNode oneWallet = (XMLNode) srcWallets.item(i);
      srcWallet = (XMLNode) oneWallet.getFirstChild();
      // Wallet elements with no content are skipped.
      if (srcWallet == null) {
        continue;
      }
      String srcWalletDir = srcWallet.getNodeValue();
      String subDir; // relative path to OH
      String destWalletDir, realSrcDir;

      // Wallets outside the recorded source home are not copied.
      if (!srcWalletDir.startsWith(srcXoh)) {
	  continue;
      }

      subDir = srcWalletDir.substring(srcXoh.length());
      realSrcDir =  srcoh.concat(subDir);
      destWalletDir = destoh.concat(subDir);
      try {
	// A failed copy is ignored, and the loop moves on to the next wallet.
	fileOp.copyFile(realSrcDir, destWalletDir, null, false);
      }
      catch (CopyFileException ex){
      }
    }
}


  /**
   * Builds <home>/webcache/docs/ for both homes and creates the destination directory. It then
   * copies every ERRORPAGE file in the whole source document, followed by the WALLET and OSWALLET
   * entries found under srcMycache only.
   */
  public static void copyUpgradeFiles(XMLDocument srcConfig,
                                XMLElement srcMycache,
				String srcoh,
				String destoh
				) {
  CopyFile fileOp;

    int i = 0;
    XMLElement errorpage;
    XMLNodeList errorpages;

    fileOp = new CopyFile();
    String srcXoh = srcMycache.getAttribute("ORACLEHOME");

    String srcDocsDir = srcoh.concat(File.separator);
    srcDocsDir = srcDocsDir.concat("webcache");
    srcDocsDir = srcDocsDir.concat(File.separator);
    srcDocsDir = srcDocsDir.concat("docs");
    srcDocsDir = srcDocsDir.concat(File.separator);

    String destDocsDir = destoh.concat(File.separator);
    destDocsDir = destDocsDir.concat("webcache");
    destDocsDir = destDocsDir.concat(File.separator);
    destDocsDir = destDocsDir.concat("docs");
    destDocsDir = destDocsDir.concat(File.separator);

    File destDocsDirFile = new File(destDocsDir);
    if (!destDocsDirFile.exists()) {
      destDocsDirFile.mkdirs();
    }
    errorpages  = ((XMLElement)srcConfig.getDocumentElement()).getElementsByTagName("ERRORPAGE");

    for (i= 0; i < errorpages.getLength(); i++) {
      errorpage = (XMLElement)errorpages.item(i);
      String pageUri = errorpage.getAttribute("URI");
      // The first character of the URI is dropped. "/err404.html" becomes
      // <srcoh>/webcache/docs/err404.html, while an empty URI throws
      // StringIndexOutOfBoundsException.
      String pageFile = srcDocsDir.concat(pageUri.substring(1));

      try {
        fileOp.copyFile(pageFile, destDocsDir, null, false);
      }
      catch (CopyFileException ex) {
        //We want to continue if an error page file is missing
      }
    }

    //copy wallet/osdb wallet if any
    XMLNodeList srcWallets = srcMycache.
      getElementsByTagName("WALLET");
    copyWallets (srcWallets, fileOp, srcXoh, destoh, srcoh);

    srcWallets = srcMycache.
      getElementsByTagName("OSWALLET");
    copyWallets (srcWallets, fileOp, srcXoh, destoh, srcoh);
  }

  /**
   * Reads in 5 KB chunks until read returns -1 and does not close the reader; callers close it
   * themselves.
   */
  private static String fileToString(BufferedReader br) throws Exception {
  int len;
  StringBuffer sBuf = new StringBuffer(5*1024);
  final int BUF_SIZE=5*1024;
  char [] cbuf = new char[BUF_SIZE];

    len = br.read(cbuf,0,BUF_SIZE);
    while (len > 0) {
      sBuf.append(cbuf,0,len);
      len = br.read(cbuf,0,BUF_SIZE);
    }
    return sBuf.toString();
  }

  /**
   * Backslashes and dollar signs get a backslash before them, so that replaceAll writes them as
   * they are; every other character passes through unchanged.
   */
  private static String escapeStr(String src) {
  char [] ca = src.toCharArray();
  StringBuffer sbuf = new StringBuffer(128);
  int i;
  // For example, "C:\oh" becomes "C:\\oh" and "$1" becomes "\$1".
  for (i=0; i<ca.length; i++){
    if (ca[i] == '\\' || ca[i] == '$') {
      sbuf.append('\\');
    }
    sbuf.append(ca[i]);
  }
  return sbuf.toString();
  }

}
