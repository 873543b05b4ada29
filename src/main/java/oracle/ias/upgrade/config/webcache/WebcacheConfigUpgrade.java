package oracle.ias.upgrade.config.webcache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgrade;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.CopyFileException;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLNodeList;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Node;

public class WebcacheConfigUpgrade extends ConfigUpgrade {
    private static final String WX_DIR = "webcache";
    private static final String WX_CONFIG_FILE = "webcache.xml";
    public static final String  DTD_FILE = "webcache.dtd";
    private static final String BACKUP_FILE = ".preUpgrade";

    //
    // The following string variables are used to store the command-line
    // parameters validated always.  If such a parameter is not valid or
    // not present, the declared variables retain "null" value.  They are
    // needed to support product clone/restore feature
    //
    private static String s_srcXorahome = null;
    private static String s_srcXhostname = null;
    private static boolean s_clone = false;

    private int srcNormPort = 0;
    private int destNormPort = 0;
    private int srcNormSSLPort = 0;
    private int destNormSSLPort = 0;
    private boolean destPortsRetainable = false;
    private boolean missingHostPortMappingFile = false;

    // These string variables are used to support Windows use
    // of clone functionality.
    public static String s_ps = null;  //Source Product Directory
    public static String s_pss = null; //Source Product Short Form 
    public static String s_pd = null;  //Dest Product Directory
    public static String s_pds = null; //Dest Product Short Form 
    public static String s_bs = null;  //Source BIN Form
    public static String s_bss = null; //Source BIN Short Form
    public static String s_bd = null;  //Dest BIN Form
    public static String s_bds = null; //Dest BIN Short Form

    /**
     *    declaration of the class level logger
     */
    private Logger     m_logger;

    /**
     * Webcache configuration version
     */
    private WebcacheConfigVersion  configVersion;

    //
    // Mapping file and properties file names for standalone
    // Webcache migration
    //
    private static final String OPMN_PROPERTY_FILE = "ports.prop";
    private static final String OHS_PROPERTY_FILE = "upgradeport.prop";
    private static final String OPMN_COMPONENT_TYPE = "OPMN";
    private static final String OPMN_COMPONENT_NAME = "opmn";

    // Listening port mappings from files generated at OHS pre-upgrade
    private Properties          mappingPorts;  // upgradeport.prop
    private Properties          opmnPorts;     // opmn ports.prop

    private static final int MIN_PORT_NUM = 11730;
    private static final int MAX_PORT_NUM = 65535;


    /**
     * create a WebcacheConfigUpgrade object
     *
     * @param name name of the update plugin.
     */
    public WebcacheConfigUpgrade(String name, String displayName) {
        super(name, displayName);
        m_logger = getLogger();
        opmnPorts = new Properties();
        mappingPorts = new Properties();
    }

    public WebcacheConfigUpgrade(String name, String displayName,
                                 String logLevel, String srcXora, 
                                 String srcXhntname) {
        super(name, displayName);

        // These fields are static, so values set by any constructor apply to every instance.
        s_srcXorahome = srcXora;
        s_srcXhostname = srcXhntname;
        m_logger = getLogger();
        opmnPorts = new Properties();
        mappingPorts = new Properties();
    }

    public WebcacheConfigUpgrade(String name, String displayName,
                                 String logLevel, String srcXora, 
                                 String srcXhntname, String ps,
                                 String pss, String pd, String pds, 
                                 String bs, String bss, String bd, String bds) {
        super(name, displayName);

        s_srcXorahome = srcXora;
        s_srcXhostname = srcXhntname;
        // Nothing shown resets s_clone, so once this constructor runs, later instances also take
        // the clone path in upgrade_x.
        s_clone = true;
        s_ps = ps;
        s_pss = pss;
        s_pd = pd;
        s_pds = pds;
        s_bs = bs;
        s_bss = bss;
        s_bd = bd;
        s_bds = bds;

        m_logger = getLogger();
        opmnPorts = new Properties();
        mappingPorts = new Properties();
    }


    /**
     * Writes default serializable fields to the given stream.
     *
     * @param     stream The output stream
     * @exception IOException
     *
     */
    private void writeObject(ObjectOutputStream stream)
        throws IOException {
        stream.defaultWriteObject();
    }
    
    /**
     * Reads the next object from the stream.
     *
     * @param     stream The input stream
     * @exception IOException
     * @exception ClassNotFoundException The class cannot be found.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }


    /**
     * creates the items to be upgraded and populates the upgradeItems list.
     */
    @Override
    public void createUpgradeItems()
        throws UpgradeException {

        m_upgradeItems = new ArrayList<ConfigUpgradeItem>();
        ConfigUpgradeItem item = null;
        File sourceLocation = new File(HomeManager.getSourceHomePath());

        //
        // Phase 1 create one ConfigUpgrade item per configuration
        // file name is webcache.xml.  The name is used solely for logging
        // and can include any text (within reason).
        //
        
        item = new ConfigUpgradeItem(WX_CONFIG_FILE,
                                     sourceLocation.getAbsolutePath() +
                                     File.separatorChar + 
                                     WX_DIR + File.separatorChar + WX_CONFIG_FILE);
        // One item, whose spec is <sourceHome>/webcache/webcache.xml.
        m_upgradeItems.add(item);

        //
        // Three progress steps are reported for each config file
        //
        setProgressUnits(3);
    }

    /**
     * 
     * Optional text instructing the user of any upgrade actions required to be taken 
     *  following the completion off all upgrades for this component. 
     *  
     * @throws UpgradeException
     * @return String post-upgrade text to be displayed, or null for no action necessary.
     * 
     */
    public String[] getPostUpgradeText() throws UpgradeException {
    	
    	// Set only by upgradeXMLFile11g, for standalone sources when ports are not retained.
    	if(this.missingHostPortMappingFile) {
    		
    		String upgradeText[] = {ResourceBundleManager.getPluginsString("WX_HOST_PORT_MAP_TEXT")};
    		return upgradeText;
    	}
    	
    	return null;
    }

    /**
     * Upgrade the configuration files.  createUpgradeItems() should be
     * called before calling doUpgrade().
     *
     * @param progress progress state machine.
     */
    @Override
    public void doUpgrade(UpgradeProgress progress)
        throws UpgradeException {

        String tempConfigFile = null;       // local file to upgrade
        String destConfigFile = null;       // existing destination file
        CopyFile fileOp = new CopyFile();

        String destVersion = HomeManager.getDestVersion();
        String srcVersion = HomeManager.getSourceVersion();

        //
        // Phase 0 copy destination configuration file into a temporary
        // directory to hold the upgraded configuration file.
        //
        try {

            //
            // upgrade one copy of configuration file located in the app
            // source config directory then copy to app dest config directory
            // later on if necessary
            //
            tempConfigFile = getTempDirectory() + File.separator + WX_CONFIG_FILE;
            destConfigFile = getComponentDestConfigDir() + File.separatorChar + WX_CONFIG_FILE;

            // The destination file is copied to temp, and the upgrade writes its result back to
            // this same temp path. The destination is overwritten only after the upgrade returns,
            // so a failure before that leaves it unchanged.
            fileOp.copyFile(destConfigFile, tempConfigFile, 
                            null, false);
            // Restricted to owner read/write.
            setExclusiveFilePermissions(tempConfigFile);

        }
        catch (Throwable ex) {
            m_logger.log(ODLLevel.ERROR, "WX_UNEXPECTED_EXCEPTION", ex);
            String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
            throw new UpgradeException(msg, ex);
        }

        //
        // Phase 1 Create an iterator through the upgrade items creating
        // upgraded files for the each item.
        //
        Iterator<ConfigUpgradeItem> upgradeItemIterator = m_upgradeItems.iterator();
        while (upgradeItemIterator.hasNext()) {
            ConfigUpgradeItem item = upgradeItemIterator.next();
            try {

                //
                // Phase 1b Preserve the current Webcache configuration file
                //
                BackupConfigFile(item.getName());

                // 
                // Phase 2 STAGING to create the new configuration files
                //
                progress.incCurrentCount();
                progress.processingConfigDoc(item.getName() );
                logStartUpgradeItem(item.getName());

                //
                // If the destination product is 11g, Webcache upgrade is needed
                //
                if (WebcacheConfigVersion.v_11_1_1.same(destVersion)) {

                    //
                    // Process upgrade from 10.1.2.0.x to 11.1.1.0
                    //
                    if (WebcacheConfigVersion.v_10_1_2.same(srcVersion)) {
                        // The source webcache.xml is upgraded; the temp copy of the destination
                        // file serves as the destination document.
                        upgradeXMLFile11g(item.getSpec(), tempConfigFile);
                        progress.incCurrentCount();

                        //
                        // COPY
                        //
                        fileOp.copyFile(tempConfigFile, destConfigFile, 
                                        null, false);
                        setExclusiveFilePermissions(destConfigFile);

                        progress.incCurrentCount();
                        logFinishUpgradeItem(item.getName());

                    }
                    else {
                        m_logger.log(ODLLevel.ERROR, "WX_UNSUPPORTED_SRCVER",
                                     srcVersion);
                        String msg = 
                            ResourceBundleManager.getPluginsString("WX_UNSUPPORTED_SRCVER",
                                                                   new Object[] {srcVersion});
                        throw new UpgradeException(msg);
                    }
                }
                else {
                    m_logger.log(ODLLevel.ERROR, "WX_UNSUPPORTED_DESTVER",
                                 destVersion);
                    String msg = 
                        ResourceBundleManager.getPluginsString("WX_UNSUPPORTED_DESTVER",
                                                               new Object[] {destVersion});
                    throw new UpgradeException(msg);
                }
            } 
            catch (UpgradeException ue) {
                // Rethrown unchanged so it is not wrapped a second time by the Throwable handler.
                throw ue;
            }
            catch (Throwable ex) {
                // Throwable thrown to catch JVM problems such as out of memory
                m_logger.log(ODLLevel.ERROR, "WX_UNEXPECTED_EXCEPTION", ex);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, ex);
            }
        }
    }

    //
    // Backup the webcache config file to be upgraded before an 
    // upgrade action is performed
    //
    private void BackupConfigFile(String configFile) {
    
        String src;
        String dest;
        String verStr;

        try {
            // The backup sits next to the file with ".preUpgrade" appended, for example
            // <configDir>/webcache.xml.preUpgrade. Any exception only logs a warning, and the
            // upgrade goes on without a backup.
            verStr = HomeManager.getDestVersion();
            if (WebcacheConfigVersion.v_11_1_1.same(verStr)) {
        
                CopyFile fileOp = new CopyFile();
                String upgradeFile = getComponentDestConfigDir() +
                    File.separatorChar + WX_CONFIG_FILE;
                String backupFile = upgradeFile + BACKUP_FILE;
                
                fileOp.copyFileNotOverwrite(upgradeFile, backupFile,
                                            null, false);
                setExclusiveFilePermissions(backupFile);
            }
            else {
                CopyFile fileOp = new CopyFile();
                File defaultLocation = new File(HomeManager.getDestHomePath());
                src = defaultLocation.getAbsolutePath() + File.separatorChar +
                    WX_DIR + File.separatorChar + configFile;
                dest = defaultLocation.getAbsolutePath() + File.separatorChar +
                    WX_DIR + File.separatorChar + configFile + BACKUP_FILE;
                fileOp.copyFileNotOverwrite(src, dest, null, false);
            }
        }
        catch (Exception ex) {
            m_logger.log(ODLLevel.WARNING, "WX_BACKUP_FAILURE");
        }
    }


    /**
     * Parse XML file and return parsed XML document
     *
     * @param fileName XML file name specified as string
     * @param validation true if validation is needed; false otherwise
     * @return parsed XML document
     */
    private XMLDocument parseXML(String fileName, boolean validation)
                                 throws Exception {

        //
        // Parse to set location context for the parser
        //
        URL url = WebcacheUtil.createURL(fileName, getLogger());

        DOMParser parser = new DOMParser();
        // The first parse only reads the DTD version. With validation off, this document is
        // returned as is and configVersion is not touched.
        parser.parse(url);

        if (validation) {
            //
            // Parse XML DTD version number, and verify XML configuration
            // file against DTD.
            //
            String verStr = WebcacheUtil.getDTDVersion(parser.getDocument());
            // Sets the configVersion field as a side effect. Callers read it right after the call,
            // before another parse replaces it. Any unrecognised version is treated as 9.0.2.
            if (WebcacheConfigVersion.v_11_1_1.same(verStr)) {
                configVersion = WebcacheConfigVersion.v_11_1_1;
            }
            else if (WebcacheConfigVersion.v_10_1_2.same(verStr)) {
                configVersion = WebcacheConfigVersion.v_10_1_2;
            }
            else if (WebcacheConfigVersion.v_9_0_4.same(verStr)) {
                configVersion = WebcacheConfigVersion.v_9_0_4;
            } 
            else {
                configVersion = WebcacheConfigVersion.v_9_0_2;
            }

            if ((configVersion == WebcacheConfigVersion.v_10_1_2) ||
                (configVersion == WebcacheConfigVersion.v_11_1_1)) {

                //
                // For 10.1.2/11.1.1.0 configurations, use XML Schema
                //
                parser = new DOMParser();
                parser.setValidationMode(3);
                parser.parse(url);
            }
            else {
                //
                // Create and configure standard parser for 9.0.2 and 9.0.4
                // configurations
                //
                // 1st try using DTD in the DOCTYPE directly
                // 2nd try using local DTD resource
                //
                parser = new DOMParser();
                parser.setValidationMode(2);
                try {
                    parser.parse(url);
                }
                catch (Exception ex) {
                    // Any failure of the first attempt, validation errors included, triggers a
                    // retry with WebcacheResolver. A second failure propagates.
                    parser = new DOMParser();
                    parser.setValidationMode(2);
                    parser.setEntityResolver(new WebcacheResolver());
                    parser.parse(url);
                }
            }
        } 

        return parser.getDocument();
    }

    //
    // Post-process the XSL transformation result using DOM.
    //
    private void postXSLProcess(XMLDocumentFragment docFragment,
                                WebcacheConfigVersion srcVersion,
                                WebcacheConfigVersion destVersion) {
        //
        // Restore the namespace attributes at the top element when
        // upgrading from 9.0.x to 10gR2.
        //
        if ((destVersion == WebcacheConfigVersion.v_10_1_2) &&
            ((srcVersion == WebcacheConfigVersion.v_9_0_2) || 
             (srcVersion == WebcacheConfigVersion.v_9_0_4))) {

            // The fragment's first child is taken as the root element. Only 9.0.x to 10.1.2 gets
            // the namespace attributes.
            XMLElement calypso = (XMLElement)docFragment.getFirstChild();
            calypso.setAttribute("xmlns", "http://www.oracle.com/iAS/EMComponent/webcache");
            calypso.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            calypso.setAttribute("xsi:schemaLocation", "http://www.oracle.com/iAS/EMComponent/webcache dtds/webcache.xsd");
        }

    }

    //
    // Print XMLDocumentFragment-based object to a file
    //
    private void printXML(String fileName, XMLDocumentFragment docFragment,
                          WebcacheConfigVersion destVersion) throws Exception {

        // Declares ISO-8859-1. The DOCTYPE line is written only for a 9.0.4 destination.
        String preamble1 = "<?xml version=\"1.0\" encoding='ISO-8859-1'?>\n";
        String preamble2 = 
            "<!DOCTYPE CALYPSO SYSTEM \"dtds/webcache.dtd\">\n";

        FileOutputStream out = new FileOutputStream(fileName);

        out.write(preamble1.getBytes());
        if (destVersion == WebcacheConfigVersion.v_9_0_4) {
            out.write(preamble2.getBytes());
        }

        docFragment.print(out);

        out.close();
    }

    private void printXML2(String fileName, XMLElement docElement) 
        throws Exception {
        // Declares UTF-8. The written file is then restricted to owner read/write.
        String preamble1 = "<?xml version=\"1.0\" encoding='UTF-8'?>\n";

        FileOutputStream out = new FileOutputStream(fileName);

        out.write(preamble1.getBytes());

        docElement.print(out);

        out.close();

        try {
            setExclusiveFilePermissions(fileName);
        }
        catch (Exception ex) {
            throw ex;
        }
    }


    //
    // Copy an InputStream to a file
    //
    private void copyFile(InputStream src, File destFile) throws Exception {

        // Missing parent directories are created, an existing destination is overwritten, and data
        // is copied in 8 KB chunks.
        File dirFile = new File(destFile.getParent());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        BufferedInputStream in = new BufferedInputStream(src);
        BufferedOutputStream out =
            new BufferedOutputStream(new FileOutputStream(destFile));

        byte[] bbuf = new byte[8192];
        int read;

        while ((read = in.read(bbuf, 0, 8192)) != -1) {
            out.write(bbuf, 0, read);
        }

        in.close(); 
        out.close();
    }




    //
    // Utility for setting up file permission when program is running
    // in various user context on different platforms 
    //
    private void setExclusiveFilePermissions(String fileName) throws  Exception{
        
        try {
            File fileOp = new File(fileName);
        
            // Some platform needs owner permission
            fileOp.setReadable(false, false);
            fileOp.setReadable(true);
            fileOp.setWritable(false, false);
            fileOp.setWritable(true);
            fileOp.setExecutable(false, false);
        } catch (Exception ex) {
            throw ex;
        }
    }


    /*
     * Return true if the source install type is one of the
     * standalone types (17 or 23)
     */
    private boolean isStandalone() {
        
    	if ((HomeManager.getSourceInstallType() == 17) ||
    		(HomeManager.getSourceInstallType() == 23)) {
    		
    		return true;
    	}
    	
    	return false;
    }
    
    //
    // Get NORM (listening on http port) port number from old or new
    // Webcache configuration file
    //
    // If a Webcache from the third party instance shares the source 
    // OHS, do not need to do source Webcache instance verification 
    // since no migration is needed
    //
    private int getNormPortNumber(XMLDocument configDoc, String oracleHome,
                                  boolean isSslPort)
        throws Exception {

        // Only the first CACHE matching oracleHome and s_srcXhostname is read. Returns -1 when it
        // has no NORM port of the requested SSL kind or has more than one. SSLENABLED that is
        // empty or NONE counts as non-SSL.
        boolean normPortFound = false;
        int  portNum = 0;

        XMLElement calypso = (XMLElement)configDoc.getDocumentElement();
        XMLNodeList caches = calypso.getChildrenByTagName("CACHE");
        for (int i = 0; i < caches.getLength(); i++) {
            if (!WebcacheUtil.isMyCache((XMLElement)caches.item(i), oracleHome,
                                        s_srcXhostname)) {
                continue;
            }

            XMLElement cache = (XMLElement)caches.item(i);

            //
            // Get the Norm port from the LISTEN element
            //
            XMLNodeList ports = cache.getElementsByTagName("LISTEN");
            for (int j = 0; j < ports.getLength(); j++) {
                XMLElement port = (XMLElement)ports.item(j);

                boolean matched= false;
                if (port.getAttribute("PORTTYPE").equals("NORM")) {
                    String sslEnabled = port.getAttribute("SSLENABLED");
                    if ((sslEnabled == null) || sslEnabled.equals("") ||
                        sslEnabled.equals("NONE")) {

                        if (!isSslPort) {
                            matched = true;
                        }
                    }
                    else {
                        if (isSslPort) {
                            matched = true;
                        }
                    }

                    if (matched) {
                        if (normPortFound) {
                            //
                            // We are dealing with a malformed XML file
                            // (since a NORM or NORM SSL port should only be 
                            // recorded once in webcache.xml).  Bail
                            //
                            return -1;
                        }
                        else {
                            portNum = Integer.parseInt(port.getAttribute("PORT"));
                            normPortFound = true;
                        }
                    }
                }
            }

            // Cache found
            break;
        }

        if (normPortFound) {
            return portNum;
        }
        else {
            return -1;
        }

    }


    /**
     * Return true if one or more NORM ports exist.
     * 
     * @param listenList 
     * @param checkSslPort true to check for NORM SSL port, false for non-SSL port
     */
    private boolean hasNormPorts(XMLNodeList listenList, boolean checkSslPort)
        throws Exception {
    	
    	for (int i = 0; i < listenList.getLength(); i++) {
    		XMLElement listenElem = (XMLElement)listenList.item(i);
    		boolean isSslPort = false;
    		
    		if (listenElem.getAttribute("PORTTYPE").equals("NORM")) {
    			
    			// NORM port
    			String sslEnabled = listenElem.getAttribute("SSLENABLED");
    			if ((sslEnabled == null) || sslEnabled.equals("") || 
    				sslEnabled.equals("NONE")) {
    			
    				isSslPort = false;
    			}
    			else {
    				isSslPort = true;
    			}
    			
    			if (!checkSslPort && !isSslPort) {
    				return true;
    			}
    			else if (checkSslPort && isSslPort) {
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
    
    //
    // Replace namespace within 11g webcache.xml file with the standard value
    //
    private void convertWXConfigFileNamespace(String fileName) throws Exception {
	
		// The file is rewritten line by line into a ".temp" sibling, copied back over the
		// original, and the temp file is then deleted. Each namespace value must sit on one line
		// to be replaced.
		String tempFileName = fileName + ".temp";
		
		FileInputStream fin = new FileInputStream(fileName);
		FileOutputStream fout = new FileOutputStream(tempFileName);
	
		BufferedReader din = new BufferedReader(new InputStreamReader(fin));
		PrintStream dout = new PrintStream(fout);
	
		boolean nsDefined = false;
	
		//
		// Namespace to be replaced for attribute "xmlns"
		//
		final String XMLNS_ATTR = "xmlns";
		final String XMLNS_OLD = "\"http://www.oracle.com/iAS/EMComponent/webcache\"";
		final String XMLNS_NEW = "\"http://www.oracle.com/webcache\"";
	
		//
		// Namespace to be replaced for attribute "xsi:schemaLocation"
		//
		final String SCHEMALOC_ATTR = "xsi:schemaLocation";
		final String SCHEMALOC_OLD = "\"http://www.oracle.com/iAS/EMComponent/webcache dtds/webcache.xsd\"";
		final String SCHEMALOC_NEW = "\"http://www.oracle.com/webcache dtds/webcache.xsd\"";
		
		try {
			String buf;

			while((buf = din.readLine()) != null) {

				// Does this buffer contain no letters or digits
				boolean bEmptyLine = true;
				for (int i = 0; i < buf.length(); i++) {

					if (Character.isLetterOrDigit(buf.charAt(i))) {

						// One or more alphanumeric characters,
						// so this cannot be an empty line
						bEmptyLine = false;

						break;
					}
				}
				// Lines with no letter or digit are dropped, so blank lines disappear from the
				// output.
				if (bEmptyLine) {
					continue;
				}
	
				//
				// Replace "xmlns" attribute value
				//
				String tempbuf = buf;
				// "xmlns" also matches "xmlns:xsi"; pos is its first occurrence on the line.
				int pos = tempbuf.indexOf(XMLNS_ATTR);
				if (pos >= 0) {
	
					//
					// XML namespace exists
					//
					nsDefined = true;
	
					// Has old namespace string?
					int pos2 = tempbuf.indexOf(XMLNS_OLD);
	
					if (pos2 >= 0) {
						int size = XMLNS_OLD.length();
						tempbuf = tempbuf.substring(0, pos2)
							+ XMLNS_NEW	+ tempbuf.substring(pos2 + size);
					}	
					else {
						if (nsDefined) {
							pos2 = tempbuf.indexOf(XMLNS_NEW);
			
							// When the new namespace is already there, the text from the first
							// "xmlns" through the end of its quoted value is cut. Example:
							// <CALYPSO xmlns="NEW"> becomes <CALYPSO >.
							if (pos2 >= 0) {
	
								// Has new namespace string, remove it
	
								int size = XMLNS_NEW.length();
								tempbuf = tempbuf.substring(0, pos)	+
									tempbuf.substring(pos2 + size);
							} 
						}			
					}
					nsDefined = true;
				}		
			
				//
				// Replace "xsi:schemaLocation" attribute value
				//
				pos = tempbuf.indexOf(SCHEMALOC_ATTR);
				if (pos >= 0) {
	
					pos = tempbuf.indexOf(SCHEMALOC_OLD);
					int size = SCHEMALOC_OLD.length();
	
					if (pos >= 0) {
						tempbuf = tempbuf.substring(0, pos)
							+ SCHEMALOC_NEW	+ tempbuf.substring(pos + size);
					}
				}
	
				dout.println(tempbuf);
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		
		din.close();
		dout.close();
	
		CopyFile cfOp = new CopyFile();
		cfOp.copyFile(tempFileName, fileName, null, false);
		
		try {
			setExclusiveFilePermissions(fileName);
			File tempFile = new File(tempFileName);
			
			tempFile.delete();
		} 
		catch (Exception ex) {
			throw ex;
		}
	}


    //
    // Upgrade 10gR2 webcache configuration file to 11g version
    //
    private void upgradeWXConfigFile11g(XMLDocument srcDoc, XMLDocument destDoc,
                                        XMLElement calypso, String srcOH)
                                                    throws Exception {

        // VERSION element                                                    	
        m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_CONFIG");
        XMLNodeList versions = calypso.getChildrenByTagName("VERSION");
        
        if (versions.getLength() > 0) {
            
        	XMLElement version = (XMLElement)versions.item(0);
            XMLAttr dtdVersion = (XMLAttr)version.getAttributeNode("DTD_VERSION");
            
            // DTD_VERSION is changed only when the attribute is present.
            if (dtdVersion != null) {
                dtdVersion.setValue("11.1.1.0.0");
            }
        }
        
        // Strip off the "Key" attributes
        XMLNodeList allElemList = calypso.getElementsByTagName("*");
        // "Key" is removed from every descendant of CALYPSO, not only from direct children.
        for (int i = 0; i < allElemList.getLength(); i++) {

            XMLElement elem = (XMLElement)allElemList.item(i);
            elem.removeAttribute("Key");

        }

        // CACHE element
        XMLNodeList caches = calypso.getChildrenByTagName("CACHE");
        int length = caches.getLength();
        for (int i = 0; i < length; i++ ) {
            // The local cache is fully upgraded; every other CACHE is flagged for merge.
            if (WebcacheUtil.isMyCache((XMLElement)caches.item(i), 
                                       srcOH, s_srcXhostname)) {

                m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_CACHE");
                upgradeCacheElements(srcDoc, destDoc, (XMLElement)caches.item(i), 
                                     false);
            }
            else {

                //
                // CACHE elements other than the one configured inside the
                // OHS instance are flagged to be merged later
                //
                m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_OTHER_CACHE");
                upgradeCacheElements(srcDoc, destDoc, (XMLElement)caches.item(i),
                                     true);
            }
        }

        // GENERAL element
        XMLNodeList generals = calypso.getChildrenByTagName("GENERAL");
        
        // GENERAL comes after the CACHE loop because its port rewrite uses the LISTEN mappings
        // built there. Only the first GENERAL is upgraded.
        if (generals.getLength() > 0) {
            m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_GENERAL");
            upgradeGeneralElements(srcDoc, destDoc, 
                                   (XMLElement)generals.item(0));
        }

        //
        // Print to temp directory
        //
        String destConfig = getTempDirectory() + File.separatorChar +
            WX_CONFIG_FILE;

        // This is the same temp path that doUpgrade copies to the destination.
        printXML2(destConfig, calypso);
        
        //
        // Work around the namespace issue before writing document into 
        // the config file for the instance
        //
        m_logger.log(ODLLevel.NOTIFICATION, "WX_CONVERT_NAMESPACE");
        // Runs on the printed text, so the namespace change never goes through the DOM.
        convertWXConfigFileNamespace(destConfig);
        
        m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_FINISHED");
    }


    //
    // Upgrade CACHE element
    //
    private void upgradeCacheElements(XMLDocument srcDoc, XMLDocument destDoc,
                                      XMLElement cache, boolean bNeedsMerge)
                                                throws Exception {

        //
        // Set the ORACLEINSTANCE and INSTANCENAME cache attributes, and
        // update ORACLEHOME and COMPONENTNAME for the local cache.
        //
        String destInstanceHome = HomeManager.getDestInstancePath();
        // The separator is ensured so ORACLEINSTANCE ends with one and later concatenations such
        // as "diagnostics" form a valid path.
        if (!destInstanceHome.endsWith(File.separator)) {
            destInstanceHome += File.separator;
        }
        
        // Only the local cache gets the destination ORACLEHOME and component name. Other caches
        // keep their ORACLEHOME and get the "NeedsMerge" placeholder plus NEEDS_MERGE="YES".
        if (!bNeedsMerge) {
            cache.setAttribute("ORACLEHOME", HomeManager.getDestHomePath());
        }
        cache.setAttribute("ORACLEINSTANCE", destInstanceHome);
        if (!bNeedsMerge) {
            cache.setAttribute("COMPONENTNAME", getComponentName());
        }
        else {
            // Placeholder which will be replaced with a unique name later
            cache.setAttribute("COMPONENTNAME", "NeedsMerge");
        }

        //
        // The new instancename is needed for building log paths
        //
        String destInstanceName = Environment.getEnvironment().getInstanceName();
        cache.setAttribute("INSTANCENAME", destInstanceName);

        //
        // Flag CACHE elements with "needs merge" so they are processed 
        // after the merge.
        //
        if (bNeedsMerge) {
            cache.setAttribute("NEEDS_MERGE", "YES");
        }
        
        // Find the newly created cache for reference
        XMLElement destCalypso = (XMLElement)destDoc.getDocumentElement();
        XMLNodeList destCaches = destCalypso.getChildrenByTagName("CACHE");
        // Falls back to the first destination CACHE when none matches the destination home and
        // source host name.
        int k = 0;

        for (int i = 0; i < destCaches.getLength(); i++ ) {
            if (WebcacheUtil.isMyCache((XMLElement)destCaches.item(i)
                                       , HomeManager.getDestHomePath(), 
                                       s_srcXhostname)) {
                k = i;
                break;
            }
        }

        XMLElement destCache = (XMLElement)destCaches.item(k);


        //
        // LISTEN elements under both cache
        //
        if(!bNeedsMerge) {
        	
        	XMLNodeList srcListenList = cache.getElementsByTagName("LISTEN");
        	XMLNodeList destListenList = destCache.getElementsByTagName("LISTEN");
        	
        	//
        	// Process listening port configurations for standalone Webcache
        	//  
        	// (1) Not retain port type
        	//
        	// Does the source cache contain any of the following port types?
        	// (a) NORM              normal HTTP port(s)  
        	// (b) NORM SSL          normal HTTPS port(s)
        	// (c) ADMINISTRATION    admin port
        	// (d) STATISTICS        statistics
        	// (e) INVALIDATION      invalidation
        	//
        	// If so, generate mappings from source port number to dest port numbers
        	//
        	// Get destination listening ports mapping generated 
        	// from user input after source Webcache upgrade 
        	//  (2) Now retain port type
			//
			// For the standalone Webcache destination instance which retains 
			// the listening ports, create a merged listen port list for 
			// listening ports used by the source instance and listening 
			// ports used by the destination instance.
			//

        	if (!isRetainPorts()) {

        		m_logger.log(ODLLevel.NOTIFICATION, "WX_CONVERT_LISTEN_PORTS");
        		// All mappings are built type by type before any LISTEN is rewritten. Each pick is
        		// stored in mappingPorts, so a port found free for one type is not reused for a
        		// later one. The order of these calls decides which type gets the lower free
        		// numbers.
        		generateListeningPortMappings(srcListenList, destListenList,
        								"ADMINISTRATION", false);
        		generateListeningPortMappings(srcListenList, destListenList,
        								"STATISTICS",     false);
        		generateListeningPortMappings(srcListenList, destListenList,
        								"INVALIDATION",   false);
            	generateListeningPortMappings(srcListenList, destListenList,
        								"NORM", false);
        		generateListeningPortMappings(srcListenList, destListenList,
        								"NORM", true);
        		// Must follow every mapping call above. From here on srcListenList holds converted
        		// numbers, so the NORM checks and conflict checks below compare against the new
        		// ports.
        		convertListeningPortNumbers(srcListenList);
        		
        		// Import the destination instance listening ports if 
        		// there are no NORM or NORM SSL ports listened in the source 
        		// instance
        		if (!hasNormPorts(srcListenList, false)) {
        			
        			for (int i = 0; i < destListenList.getLength(); i++) {
        				XMLElement destListen = (XMLElement)destListenList.item(i);
    	    			
        				if (!destListen.getAttribute("PORTTYPE").equals("NORM")) {
        					continue;
        				}
	    			
        				// Do not import the destination NORM SSL port
        				if (isListenPortSSLEnabled(destListen)) {
        					continue;
    	    			}
	    			
        				int destPortNum = Integer.parseInt(destListen.getAttribute("PORT"));
	    			
        				// If this new destination port number conflicts with listening 
        				// ports in the Webcache source instance, ignore it
        				if (isListenPortNumberConflicting(destPortNum, srcListenList)) {
        					continue;
        				}
	    			
        				// Use the destination NORM non-SSL port
        				XMLElement newDestListenPort = (XMLElement)srcDoc.importNode(destListen, true);
        				// Imported ports go under the parent of the first source LISTEN. This
        				// branch needs at least one source LISTEN.
        				XMLElement parentElem = (XMLElement)srcListenList.item(0).getParentNode();
        				appendChildElementWithFormatText(newDestListenPort, parentElem);
             		}
        		}
        		// The source instance has NORM non-SSL port(s) but no NORM SSL
        		// port, import the destination NORM SSL port
        		else if (!hasNormPorts(srcListenList, true)) {

        			for (int i = 0; i < destListenList.getLength(); i++) {
        				XMLElement destListen = (XMLElement)destListenList.item(i);
	    			
        				if (!destListen.getAttribute("PORTTYPE").equals("NORM")) {
        					continue;
        				}
	    			
        				// Do not import the destination NORM non-SSL port
        				if (!isListenPortSSLEnabled(destListen)) {
        					continue;
        				}
	    			
        				int destPortNum = Integer.parseInt(destListen.getAttribute("PORT"));
	    			
        				// If this new destination port number conflicts with listening ports 
        				// in the Webcache source instance, ignore it
        				if (isListenPortNumberConflicting(destPortNum, srcListenList)) {
        					continue;
        				}
	    			
        				// Use the destination NORM SSL port
        				XMLElement newDestListenPort = (XMLElement)srcDoc.importNode(destListen, true);
        				XMLElement parentElem = (XMLElement)srcListenList.item(0).getParentNode();
        				appendChildElementWithFormatText(newDestListenPort, parentElem);
        			}
        		}
        	}
        	else {

        		//
        		// Import destination ADMIN elements if the port number does
        		// not conflict with the source listening ports
        		//
      		
        		m_logger.log(ODLLevel.NOTIFICATION, "WX_IMPORT_DEST_ADMIN");
        		for (int i = 0; i < destListenList.getLength(); i++) {
        			XMLElement destPort = (XMLElement)destListenList.item(i);
        			if (destPort.getAttribute("PORTTYPE").equals("ADMINISTRATION")) {
            	
        				int destPortNum = Integer.parseInt(destPort.getAttribute("PORT"));
            	
        				// Use this new port if there is no conflict with source ports
        				if (!isListenPortNumberConflicting(destPortNum, srcListenList)) {
                	
        					// Insert the ADMIN port element
        					XMLNodeList multiportList = cache.getChildrenByTagName("MULTIPORT");
        					// Without a MULTIPORT child in the source cache, the destination ADMIN
        					// port is dropped without a log entry.
        					if (multiportList.getLength() > 0) {
        						XMLElement multiport = (XMLElement)multiportList.item(0);
        						XMLElement newAdminPort = (XMLElement)srcDoc.importNode(destPort, true);

        						appendChildElementWithFormatText(newAdminPort, multiport);
        					}
        				}
        				else {
                		
                	 		//
                	 		// WebCache upgrade failure due to port conflict
                	 		//
                	 		String porttype = getConflictingListenPortType(destPortNum, srcListenList);
                	 		// A clash with the source's own ADMIN port is not logged; the source
                	 		// ADMIN port simply stays.
                	 		if (!porttype.equals("ADMINISTRATION")) {
                	 			m_logger.log(ODLLevel.WARNING, "WX_ADMIN_PORT_FAILURE",
                	 						Integer.valueOf(destPortNum));
                	 		}
        				}
        			}
        		}
        		
        		//
        		// Try to book the source webcache ports at an early stage to 
        		// prevent these port from being assigned out
        		//
        		for (int i = 0; i < srcListenList.getLength(); i++) {
        			
        			XMLElement listenPort = (XMLElement)srcListenList.item(i);
        			
        			String portType = listenPort.getAttribute("PORTTYPE");
        			
        			String portNum = listenPort.getAttribute("PORT");
        			
        			// Source ADMIN ports are registered under webcache/bin/webcachea and all other
        			// port types under webcache/bin/webcached.
        			if (portType.equals("ADMINISTRATION")) {
        				considerPort(portNum, "webcache/bin/webcachea");
        			}
        			else {
        				considerPort(portNum, "webcache/bin/webcached");
        			}
        		}
        	}
        	
        } // endif (!bNeedsMerge)
        
        
        // Runs for every CACHE, merged or not. Any SSLENABLED other than empty or NONE becomes
        // SSL; for example, SSLV3 becomes SSL.
        XMLNodeList listenList = cache.getElementsByTagName("LISTEN");
        
        for (int i = 0; i < listenList.getLength(); i++) {
            XMLElement listenElem = (XMLElement)listenList.item(i);
            String sslEnabled = listenElem.getAttribute("SSLENABLED");
            if (sslEnabled != null && !sslEnabled.equals("") && 
		!sslEnabled.equals("NONE")) {
                
                //
                // Any enabled SSL setting is converted to "SSL"
                //
                listenElem.setAttribute("SSLENABLED", "SSL");
            }

            //
            // 11g Webcache does not support this attribute
            //
            listenElem.removeAttribute("ANON_CRYPTO_FORBIDDEN");
        }

        //
        // Do not need to pursue the following tasks if this CACHE section 
        // from the source OHS config file does not match that for the 
        // Webcache instance inside the source OHS instance
        //
        if (bNeedsMerge) {
            // Caches flagged for merge keep their wallets, CRLs, log paths and identity unchanged.
            return;
        }

        //
        // WALLET elements under the cache element, may be more than one
        //
        XMLNodeList walletList = cache.getElementsByTagName("WALLET");
        for (int i = 0; i < walletList.getLength(); i++) {
            migrate10gWallet((XMLElement)walletList.item(i), srcDoc);
        }
        XMLNodeList osWalletList = cache.getChildrenByTagName("OSWALLET");
        for (int i = 0; i < osWalletList.getLength(); i++) {
            migrate10gWallet((XMLElement)osWalletList.item(i), srcDoc);
        }

        //
        // SSLCRLPATH and SSLCRLFILE elements
        //
        XMLNodeList crlListenList = cache.getElementsByTagName("LISTEN");
        for (int i = 0; i < crlListenList.getLength(); i++) {
            migrate10gCRL((XMLElement)crlListenList.item(i));
        }

        //
        // EVENTLOGDIR element, LOGDIR attribute
        // ACCESSLOGDIR element, LOGDIR attribute
        //
        // Convert log paths as we are already under 11g
        //
        String wxLogPath = destInstanceHome + "diagnostics" + File.separator + 
            "logs" + File.separator + getComponentType() + File.separator +
            getComponentName();

        XMLNodeList nodelist = cache.getChildrenByTagName("EVENTLOGDIR");
        if (nodelist.getLength() > 0) {
            // Expects a LOGDIR attribute on EVENTLOGDIR; the same holds for ACCESSLOGDIR below.
            XMLElement eventlog = (XMLElement)nodelist.item(0);
            XMLAttr logdir = (XMLAttr)eventlog.getAttributeNode("LOGDIR");
            logdir.setValue(wxLogPath);
        }

        nodelist = cache.getChildrenByTagName("ACCESSLOGDIR");
        if (nodelist.getLength() > 0) {
            XMLElement accesslog = (XMLElement)nodelist.item(0);
            XMLAttr logdir = (XMLAttr)accesslog.getAttributeNode("LOGDIR");
            logdir.setValue(wxLogPath);
        }


        //
        // IDENTITY element
        //
        nodelist = cache.getChildrenByTagName("IDENTITY");
        if (nodelist.getLength() > 0) {
            XMLElement identity = (XMLElement)nodelist.item(0);

            XMLNodeList destIdList = destCache.getChildrenByTagName("IDENTITY");
            if (destIdList.getLength() > 0) {
                XMLElement destIdentity = (XMLElement)destIdList.item(0);
                // The destination's USERID and GROUPID replace the source values, so the upgraded
                // cache keeps the destination identity. Each difference is logged before it is
                // overwritten.
                String destUserid = destIdentity.getAttribute("USERID");
                String destGroupid = destIdentity.getAttribute("GROUPID");

                String srcUserid = identity.getAttribute("USERID");
                String srcGroupid = identity.getAttribute("GROUPID");
                if (!srcUserid.equals(destUserid)) {
                    m_logger.log(ODLLevel.NOTIFICATION, "WX_PRESERVE_DEST_USERID",
                                new Object[] {srcUserid, destUserid});
                    identity.setAttribute("USERID", destUserid);
                }

                if (!srcGroupid.equals(destGroupid)) {
                    m_logger.log(ODLLevel.NOTIFICATION, "WX_PRESERVE_DEST_GROUPID",
                                new Object[] {srcGroupid, destGroupid});
                    identity.setAttribute("GROUPID", destGroupid);
                }
            }
        }

        //
        // OSWALLET elements under the cache element
        //
        XMLNodeList srcOSWalletList = cache.getChildrenByTagName("OSWALLET");
        // The destination OSWALLET is copied in only when the source has none. The copy is placed
        // right after the first RESOURCELIMITS child, which must exist.
        if (srcOSWalletList.getLength() == 0) {
            XMLNodeList destOSWalletList = destCache.getChildrenByTagName("OSWALLET");
            if (destOSWalletList.getLength() > 0) {
                XMLElement destOSWallet = (XMLElement)destOSWalletList.item(0);
                XMLElement srcOSWallet = (XMLElement)srcDoc.importNode(destOSWallet, true);
                XMLElement resourceLimits = (XMLElement)cache.getChildrenByTagName("RESOURCELIMITS").item(0);

				insertSiblingAfterWithFormatText(srcOSWallet, resourceLimits);
            }
        }
        
        //
        // DIAGNOSTIC element
        //
        XMLNodeList diags = cache.getChildrenByTagName("DIAGNOSTICS");
        if (diags.getLength() > 0) {
            
            XMLElement diagelem = (XMLElement)diags.item(0);
            
            nodelist = diagelem.getChildrenByTagName("TRACEDUMP");
            if ( nodelist.getLength() > 0) {
                
                XMLElement tracedump = (XMLElement)nodelist.item(0);
                // Trace and I/O log files move into the same directory as the event and access
                // logs, as "tracedump" and "io_log".
                XMLAttr tdname = (XMLAttr)tracedump.getAttributeNode("FILENAME");
                tdname.setValue(wxLogPath + File.separator + "tracedump");
            }
            
            nodelist = diagelem.getChildrenByTagName("IOLOGGER");
            if ( nodelist.getLength() > 0) {
                
                XMLElement iologger = (XMLElement)nodelist.item(0);
                XMLAttr ioname = (XMLAttr)iologger.getAttributeNode("FILENAME");
                ioname.setValue(wxLogPath + File.separator + "io_log");
            }
        }

    }


    //
    // Upgrade GENERAL element
    //
    private void upgradeGeneralElements(XMLDocument srcDoc, XMLDocument destDoc,
                                        XMLElement general) throws Exception {

        XMLElement destCalypso = (XMLElement)destDoc.getDocumentElement();
        
        //
        // Map for tweak parameters
        //
        Map<String, String> tweakParams = new HashMap<String, String>();
        

        //
        // SECURITY section, note there can be more than one USER section
        //
        XMLElement secElem =
            (XMLElement)general.getChildrenByTagName("SECURITY").item(0);

        //
        // SSL CRLFILE and CRLPATH elements
        //
        migrate10gCRL(secElem);

        //
        // Merge pre-defined user elements with the ones from source installation
        //
        XMLNodeList users10g = secElem.getChildrenByTagName("USER");
        // Searches the whole destination document, not only its SECURITY section.
        XMLNodeList users11g = destCalypso.getElementsByTagName("USER");

        // New users are cloned from the last source USER, so they inherit its other attributes. At
        // least one source USER is required.
        XMLElement lastUser10g = (XMLElement)users10g.item(users10g.getLength()-1);

        // Walking the destination users backwards while always inserting right after the same
        // lastUser10g keeps their destination order. Example: destination users A, B give ...,
        // last, A, B.
        for (int i=users11g.getLength()-1; i>=0; i--) {
            XMLElement user11g = (XMLElement) users11g.item(i);

            String userType = user11g.getAttribute("TYPE");
            String passwdHash = user11g.getAttribute("PASSWORDHASH");
        
            boolean bToInsert = true;
            for (int j=0; j<users10g.getLength(); j++) {
                XMLElement user10g = (XMLElement)users10g.item(j);

                // A destination user counts as present only when both TYPE and PASSWORDHASH match.
                // The same TYPE with a different hash adds a second USER of that type.
                if (user10g.getAttribute("TYPE").equals(userType) &&
                    user10g.getAttribute("PASSWORDHASH").equals(passwdHash)) {
                    bToInsert = false;
                    break;
                }
            }
            
            if (bToInsert) {

				XMLElement newUser10g = (XMLElement) lastUser10g.cloneNode(true);
				newUser10g.setAttribute("TYPE", userType);
				newUser10g.setAttribute("PASSWORDHASH", passwdHash);
				insertSiblingAfterWithFormatText(newUser10g, lastUser10g);
            }
        }       

        //
        // HEADERFORWARD element
        //
        XMLNodeList hdrfwds = general.getElementsByTagName("HEADERFORWARD");
                     
        for (int i = 0; i < hdrfwds.getLength(); i++) {

            XMLElement hdrfwd = (XMLElement)hdrfwds.item(i);
            if (hdrfwd.hasAttribute("SSLCLIENTCERT_EXPAND")) {
                  
                //
                // The value of the attribute "SSLCLIENTCERT_EXPAND" is kept
                // as a tweak parameter and the attribute is removed.
                //
                tweakParams.put("SSLCLIENTCERT_EXPAND", hdrfwd.getAttribute("SSLCLIENTCERT_EXPAND"));
                hdrfwd.removeAttribute("SSLCLIENTCERT_EXPAND");                    
            }
        }

        //
        // HTTPREQUEST element
        //
        XMLNodeList hreqs = general.getElementsByTagName("HTTPREQUEST");
        if (hreqs.getLength() > 0) {
            XMLElement hreq = (XMLElement)hreqs.item(0);
            XMLAttr maxhdrsize = (XMLAttr)hreq.getAttributeNode("MAXSINGLEHEADERSIZE");
            if (maxhdrsize != null) {
                int size = Integer.parseInt(maxhdrsize.getValue());
                // Values under 256 are raised to 256; for example, 128 becomes 256 and 512 is
                // kept. A non-numeric value throws NumberFormatException.
                if (size < 256){
                    maxhdrsize.setValue("256");
                }
            }

            // ENABLEPOSTBODYLOGGING no more exists in 11g version
            hreq.removeAttribute("ENABLEPOSTBODYLOGGING");
        }

        //
        // Remove the WTI configuration
        //
        XMLNodeList gwti = general.getChildrenByTagName("WTI");
        if (gwti.getLength() > 0) {
            general.removeChild(gwti.item(0));
        }
        XMLNodeList sites = general.getChildrenByTagName("SITE");
        for (int i = 0; i < sites.getLength(); i++) {
            boolean bMatched = false;
            XMLElement site = (XMLElement)sites.item(i);
            
            //
            // WTI nodes
            //
            XMLNodeList wtis = site.getChildrenByTagName("WTI");
            for (int j = 0; j < wtis.getLength(); j++) {
                site.removeChild(wtis.item(j));                    
            }

            //
            // URLEXP node within CIR nodes embedded with a SITE node
            //
            XMLNodeList cirlist = site.getElementsByTagName("CHRONOSINSTRUMENTATIONRULE");
            for (int j = 0; j < cirlist.getLength(); j++) {
                
                XMLElement cir = (XMLElement)cirlist.item(j);
                
                //
                // Move the EXP attribute into a new URLEXP child element
                //
                XMLElement urlexp = 
                    (XMLElement)srcDoc.createElementNS(cir.getNamespaceURI(), "URLEXP");
                
                //
                // Inherit original attribute
                //
                urlexp.setAttribute("EXP", cir.getAttribute("EXP"));
                // The expression is kept verbatim and always marked as a case-sensitive regular
                // expression. EXPTYPE is dropped whatever it held.
                urlexp.setAttribute("TYPE", "REGEX");
                urlexp.setAttribute("ISCASEINSEN", "NO");
                
                cir.appendChild(urlexp);
                cir.removeAttribute("EXP");
                cir.removeAttribute("EXPTYPE");
                cir.removeAttribute("Key");
                
            }

        }

        //
        // HOST elements within general section
        //      SSLENABLED attribute
        //
        XMLNodeList listenList = general.getElementsByTagName("HOST");
        for (int i = 0; i < listenList.getLength(); i++) {
            XMLElement listenElem = (XMLElement)listenList.item(i);
            String sslEnabled = listenElem.getAttribute("SSLENABLED");
            // Only these two values are rewritten; any other SSLENABLED value is left as it is.
            if (sslEnabled.equals("SSLV2")) {
                listenElem.setAttribute("SSLENABLED", "SSL");
            }
            else if (sslEnabled.equals("SSLV3_V2H")) {
                listenElem.setAttribute("SSLENABLED", "SSLV3");
            }
        }

        //
        // Put destination ALL_OTHER_SITES as the sibling before HOST node
        // or VIRTUALHOSTMAP node
        // within GENERAL section
        //
        XMLElement destOtherSitesNode = (XMLElement) destCalypso.getElementsByTagName("ALL_OTHER_SITES").item(0);
        XMLElement srcOtherSitesNode = (XMLElement) srcDoc.importNode(destOtherSitesNode, true);
        
        XMLNodeList hosts = general.getChildrenByTagName("HOST");        
        if (hosts.getLength() > 0) {
        	XMLElement host = (XMLElement) hosts.item(0);
        	insertSiblingBeforeWithFormatText(srcOtherSitesNode, host);
        }
        else {
        	XMLNodeList vhm = general.getChildrenByTagName("VIRTUALHOSTMAP");
        	if (vhm.getLength() > 0) {
        		XMLNode vhmNode = (XMLNode) vhm.item(0);
        		insertSiblingBeforeWithFormatText(srcOtherSitesNode, vhmNode);
        	}
        	else {

        		appendChildElementWithFormatText(srcOtherSitesNode, general);
        	}
        }   
        
        
        //
        // For standalone Webcache destination instance which does not 
        // retain listening ports, update the port numbers of HOST, SITE
        // and VIRTUALHOSTMAP elements using the port mappings
        //
        if (!isRetainPorts() && !this.missingHostPortMappingFile) {
        	 
        	// Runs after the CACHE loop in upgradeWXConfigFile11g, so mappingPorts already holds
        	// the LISTEN mappings and any loaded from upgradeport.prop. HOST is matched among
        	// direct children only; SITE and VIRTUALHOSTMAP are matched at any depth.
        	XMLNodeList srcHostList = general.getChildrenByTagName("HOST");  
            updateHostPorts(srcHostList);

            XMLNodeList srcSiteList = general.getElementsByTagName("SITE");
            updateSitePorts(srcSiteList);

            XMLNodeList srcVHMList = general.getElementsByTagName("VIRTUALHOSTMAP");
            updateVirtualHostMapPorts(srcVHMList);
        }

        //
        // Remove the CACHEABILITYRULE attributes
        // "COMPRESSFORNETSCAPE" and "CANOUTPUTESI"
        //
        XMLNodeList cacherules = general.getElementsByTagName("CACHEABILITYRULE");
        for (int i = 0; i < cacherules.getLength(); i++) {

            XMLElement crule = (XMLElement)cacherules.item(i);

            XMLAttr cfn = (XMLAttr)crule.getAttributeNode("COMPRESSFORNETSCAPE");
            if (cfn != null) {
                crule.removeAttributeNode(cfn);
            }

            XMLAttr outputesi = (XMLAttr)crule.getAttributeNode("CANOUTPUTESI");
            if (outputesi != null) {
                crule.removeAttributeNode(outputesi);
            }
        }


        //
        // WATCHDOG element
        // Disable WatchDog when upgrading to 11g Webcache instance.
        //
        XMLNodeList wdogs = general.getChildrenByTagName("WATCHDOG");
        if (wdogs.getLength() > 0) {
            XMLElement wdog = (XMLElement)wdogs.item(0);
            wdog.setAttribute("ENABLE", "NO");
        }


        //
        // Carry over all customized error page files specified within
        // ERRORPAGES section along with their pointing URI's 
        //
        CopyFile fileOp = new CopyFile();
        String srcDocsDir = HomeManager.getSourceHomePath() + File.separator +
            WX_DIR + File.separator + "docs";

        XMLNodeList epslist = general.getElementsByTagName("ERRORPAGES");
        for (int i = 0; i < epslist.getLength(); i++) {
            
            XMLElement errpages = (XMLElement)epslist.item(i);
            XMLNodeList errpagelist = errpages.getChildrenByTagName("ERRORPAGE");

            for (int j = 0; j < errpagelist.getLength(); j++) {

                XMLElement errpage = (XMLElement)errpagelist.item(j);

                //
                // Take out WTIVALIDATION error page/msg
                //
                String eptype = errpage.getAttribute("TYPE");
                if (eptype.equals("WTIVALIDATION")) {
                    errpages.removeChild(errpage);
                }
                else {
                    
                    String srcFilePath;
                    String destFilePath;
                    String errURI = errpage.getAttribute("URI");
                    
                    // A URI starting with the separator is appended as is; otherwise one is
                    // inserted. Example on Unix: "/err/x.html" and "err/x.html" both resolve to
                    // <sourceHome>/webcache/docs/err/x.html.
                    if (errURI.startsWith(File.separator)) {
                        srcFilePath = srcDocsDir + errURI;
                        destFilePath = getComponentDestConfigDir() + errURI;
                        
                    }
                    else {
                        // The customized error page path is relative
                        srcFilePath = srcDocsDir + File.separator + errURI;
                        destFilePath = getComponentDestConfigDir() + File.separator + errURI;
                    }
                    
                    // A copy failure propagates and stops the upgrade of this file.
                    fileOp.copyFile(srcFilePath, destFilePath, null, false);
                }
            }
        }
        
        //
        // Add the TWEAKINFO section to an upgraded
        // Webcache instance configuration file
        //
        if (!tweakParams.isEmpty()) {
           
            // TWEAKINFO is added only when a parameter was collected, and it goes last in GENERAL.
            XMLElement tweakInfo = 
                (XMLElement)srcDoc.createElementNS(general.getNamespaceURI(), "TWEAKINFO");
            String[] tweakNames = tweakParams.keySet().toArray(new String[0]);
            
            for (int i = 0; i < tweakNames.length; i++) {
                
                String tweakValue = tweakParams.get(tweakNames[i]);
                XMLElement tweakParamElem = 
                    (XMLElement)srcDoc.createElementNS(general.getNamespaceURI(), "TWEAKPARAM");
                tweakParamElem.setAttribute("NAME", tweakNames[i]);
                tweakParamElem.setAttribute("VALUE", tweakValue);
                 
                appendChildElementWithFormatText(tweakParamElem, tweakInfo);
            }
            
			appendChildElementWithFormatText(tweakInfo, general);
			// Its TWEAKPARAM children were appended while it had no indentation of its own, so
			// they get it here once it sits in GENERAL.
			addFormatTextToChildren(tweakInfo);
        }
    }

    //
    // Perform Webcache upgrade based on the XML upgrade model.
    // Params: 
    // src, dest: XML document
    // srcTmpOH:  source temp home
    // destConfig: destination webcache.xml with full path
    // srcOH, destOH: source and dest OHs
    // srcVersion, destVersion: source and dest versions
    //
    private void upgrade_x(XMLDocument src, XMLDocument dest, String srcTmpOH,
                           String destConfig, String srcOH, String destOH,
                           WebcacheConfigVersion srcVersion,
                           WebcacheConfigVersion destVersion) throws Exception {

        // special path for upgrading 9.0.2 to 10.1.2
        if (srcVersion == WebcacheConfigVersion.v_9_0_2 &&
            destVersion == WebcacheConfigVersion.v_10_1_2) {

            //
            // Instead of 902 --> 10.1.2 directly, we will do 902 --> 904 and
            // 904 --> 10.1.2.
            //
            // Create tmp OH
            //
            File tmpOHDir = new File("tmp_oh_904");
            File tmpXMLFile = new File(tmpOHDir, "webcache/webcache.xml");
            File tmpDTDFile = new File(tmpOHDir, "webcache/dtds/webcache.dtd");

            InputStream defXML = 
                ClassLoader.getSystemResourceAsStream("webcache_904.xml");
            InputStream defDTD =
                ClassLoader.getSystemResourceAsStream(DTD_FILE);

            copyFile(defXML, tmpXMLFile);
            copyFile(defDTD, tmpDTDFile);

            //
            // Create default docs files
            //
            File tmpErrPageFile1 = 
                new File(tmpOHDir, "webcache/docs/esi_fragment_error.txt");

            InputStream defErrPage1 =
                ClassLoader.getSystemResourceAsStream("esi_fragment_error_txt.tpl");

            copyFile(defErrPage1, tmpErrPageFile1);

            File tmpErrPageFile2 = 
                new File(tmpOHDir, "webcache/docs/portal_network_error.xml");
            InputStream defErrPage2 =
                ClassLoader.getSystemResourceAsStream("portal_network_error_xml.tpl");

            copyFile(defErrPage2, tmpErrPageFile2);

            //
            // First from source to 904
            //
            String tmpXMLSpec = tmpXMLFile.getAbsolutePath();
            // Parsed with validation, which also overwrites configVersion.
            XMLDocument tmpDoc = parseXML(tmpXMLSpec, true);
            upgrade_x(src, tmpDoc, srcTmpOH, tmpXMLSpec,
                      srcOH, tmpOHDir.getAbsolutePath(), 
                      srcVersion, WebcacheConfigVersion.v_9_0_4);

            //
            // Now from 904 to dest
            //
            tmpDoc = parseXML(tmpXMLSpec, true);
            // Parsed again because the first pass wrote its result into the temp file.
            upgrade_x(tmpDoc, dest, tmpOHDir.getAbsolutePath(), 
                      destConfig, "/ugly/yyy/oh", destOH, 
                      WebcacheConfigVersion.v_9_0_4, destVersion);

            return;
        }

        //
        // Fail if the source instance does not exist within the source
        // Webcache configuration file.
        //

        XMLElement srcMycache = WebcacheUtil.getMyCacheInfo(src, srcOH,
                                                          s_srcXhostname);

        // A missing source cache stops the upgrade before anything is written.
        if (srcMycache == null) {
            throw new UpgradeException(ResourceBundleManager.getPluginsString(
											  "WX_SRC_LOCAL_ERR"));
        }

        // An 11.1.1 destination edits the source DOM directly. It skips the destination cache
        // check and the XSL step, and upgradeWXConfigFile11g writes the result to the temp
        // directory.
        if (destVersion == WebcacheConfigVersion.v_11_1_1) {
            //
            // From 10gR2 OHS to 11g webcache standalone instance
            //
            XMLElement calypso = (XMLElement)src.getDocumentElement();
            upgradeWXConfigFile11g(src, dest, calypso, srcOH);

            return;
        }

        XMLElement destMycache = WebcacheUtil.getMyCacheInfo(dest, destOH, null);
        if (destMycache == null) {
            throw new Exception(ResourceBundleManager.getPluginsString(
                                    "WX_DEST_LOCAL_ERR"));
        }

        // A relative path: the generated stylesheet lands in the working directory and is replaced
        // on each run.
        File xslFile = new File("wxupgrade.xsl");
        URL  destConfigURL = WebcacheUtil.createURL(destConfig, getLogger());

        //
        // Generate specific XSL file based on source and dest oh's
        //
        if (destVersion == WebcacheConfigVersion.v_10_1_2) {
            if (srcVersion == WebcacheConfigVersion.v_9_0_4) {
                WebcacheUtil.gen904to1012(xslFile, srcMycache, destMycache, 
                                          destConfigURL);
            }
            else if (srcVersion == WebcacheConfigVersion.v_10_1_2) {
                if (s_clone) {
                    WebcacheUtil.gen1012clone(xslFile, srcMycache, destMycache, 
                                              destConfigURL);
                }
                else {
                    WebcacheUtil.gen1012same(xslFile, srcMycache, destMycache, 
                                             destConfigURL);
                }
            }
            else {
                // A 10.1.2 destination with a source other than 9.0.4 or 10.1.2 returns without
                // writing anything.
                return;
            }
        } // destVersion = 10g
        else if (destVersion == WebcacheConfigVersion.v_9_0_4) {
            if (srcVersion == WebcacheConfigVersion.v_9_0_4) {
                WebcacheUtil.gen904same(xslFile, srcMycache, destMycache, 
                                        destConfigURL);
            }
            else {
                // For a 9.0.4 destination, every source other than 9.0.4 uses the 9.0.2-to-9.0.4
                // stylesheet.
                WebcacheUtil.gen902to904(xslFile, srcMycache, destMycache, 
                                         destConfigURL);
            }
        }

        //
        // Invoke transformation
        //
        DOMParser parser = new DOMParser();
        URL xslURL = WebcacheUtil.createURL(xslFile.getAbsolutePath(), getLogger());
        parser.parse(xslURL);

        XMLDocument xsldoc = parser.getDocument();

        //
        // Create XSL Processor
        //
        XSLProcessor processor = new XSLProcessor();
        processor.showWarnings(true);
        processor.setErrorStream(System.err);

        XSLStylesheet xsl = processor.newXSLStylesheet(xsldoc);
        XMLDocumentFragment result = processor.processXSL(xsl, src);

        //
        // Post-process the result tree and write it out
        //
        postXSLProcess(result, srcVersion, destVersion);
        printXML(destConfig, result, destVersion);
        
        //
        // Once the new dest config file is generated, copy over upgrade files
        //
        WebcacheUtil.copyUpgradeFiles(src, srcMycache, srcTmpOH, destOH);

    }

    //
    // Implement the upgrade of a webcache.xml file
    // Parameters are settings under source and dest oh's
    //
    private void upgradeXmlFile(String srcConfig, String destConfig) 
        throws Exception {

        try {
            // Source configuration XML file parsed
            XMLDocument srcConfigXml = parseXML(srcConfig, true);
            // Must be read before the next parseXML call overwrites configVersion.
            WebcacheConfigVersion srcVersion = configVersion;

            // Dest configuration XML file parsed
            XMLDocument destConfigXml = parseXML(destConfig, true);
            WebcacheConfigVersion destVersion = configVersion;

            String srcOraHome = new File(HomeManager.getSourceHomePath()).getAbsolutePath();
            String destOraHome = new File(HomeManager.getDestHomePath()).getAbsolutePath();

            // A source home given on the command line replaces the one from HomeManager for cache
            // matching.
            upgrade_x(srcConfigXml, destConfigXml, srcOraHome, destConfig,
                      (s_srcXorahome == null) ? srcOraHome : s_srcXorahome, 
                      destOraHome, srcVersion, destVersion);
        }
        catch(Exception ex) {
            m_logger.log(ODLLevel.ERROR, "WX_UPGRADE_EXCEPTION", destConfig);
            throw ex;
        }
    }


    //
    // Implement upgrade of the 10gR2 OHS standalone Webcache.xml 
    // to 11g Webcache standalone configuration file
    //
    private void upgradeXMLFile11g(String srcConfig, String destConfig) 
        throws UpgradeException {
       
        XMLDocument srcConfigXml;
        WebcacheConfigVersion srcVersion;

        // Source configuration XML file parsed
        try {
            srcConfigXml = parseXML(srcConfig, true);
            srcVersion = configVersion;
        }
        catch (Exception ex) {
            // A source parse failure is reported with its own message, separate from failures of
            // the upgrade itself.
            m_logger.log(ODLLevel.ERROR, "WX_SRC_CONFIG_ERR", ex);
            String msg = ResourceBundleManager.getPluginsString("WX_SRC_CONFIG_ERR");
            throw new UpgradeException(msg, ex);
        }

        try {
            // Dest configuration XML file parsed
            XMLDocument destConfigXml = parseXML(destConfig, false);
            WebcacheConfigVersion destVersion = 
                WebcacheConfigVersion.v_11_1_1;

            String srcOraHome = new File(HomeManager.getSourceHomePath()).getAbsolutePath();
            String destOraHome = new File(HomeManager.getDestHomePath()).getAbsolutePath();

            //
            // Retrieve source and destination webcache's NORM listening ports
            // 
            srcNormPort = getNormPortNumber(srcConfigXml, srcOraHome, false);
            srcNormSSLPort = getNormPortNumber(srcConfigXml, srcOraHome, true);
            destNormPort = getNormPortNumber(destConfigXml, destOraHome, false);
            destNormSSLPort = getNormPortNumber(destConfigXml, destOraHome, true);

            if (!isRetainPorts()) {
                // Standalone sources have no OHS port files. The flag shows the post-upgrade text
                // and skips the GENERAL port rewrite, while LISTEN mappings are still built
                // starting from empty properties.
                if (!isStandalone()) {
					//
					// Load port mappings from OHS config files
                	//
                	loadPortProperties();                	
                }
                else {
                	missingHostPortMappingFile = true;
                }
            }

            upgrade_x(srcConfigXml, destConfigXml, srcOraHome, destConfig,
                      (s_srcXorahome == null) ? srcOraHome : s_srcXorahome, 
                      destOraHome, srcVersion, destVersion);
        }
        catch (Exception ex) {
            m_logger.log(ODLLevel.ERROR, "WX_UPGRADE_EXCEPTION", WX_CONFIG_FILE);
            String msg = ResourceBundleManager.getPluginsString("WX_UPGRADE_EXCEPTION",
                                                                new Object[] {WX_CONFIG_FILE});
            throw new UpgradeException(msg, ex);
        }

    }

    //
    // Load the port mappings of listening ports from OHS configuration files
    //
    private void loadPortProperties() throws Exception {
    	
    	// Both files are read from <instance>/config/OPMN/opmn/ and both are required. A failure
    	// is logged and rethrown, and upgradeXMLFile11g wraps it.
    	String propFileDir = HomeManager.getDestInstancePath();
    	if (!propFileDir.endsWith(File.separator)) {
    		propFileDir += File.separator;
    	}
    	propFileDir += "config" + File.separator + OPMN_COMPONENT_TYPE + 
    					File.separator + OPMN_COMPONENT_NAME + File.separator;
    	
    	BufferedReader opmnReader = null;
    	BufferedReader ohsReader = null;
    	
    	try {
    		File opmnPropFile = new File(propFileDir + OPMN_PROPERTY_FILE);
    		opmnReader = new BufferedReader(new FileReader(opmnPropFile));
    		opmnPorts.load(opmnReader);
    		
    		File ohsPropFile = new File(propFileDir + OHS_PROPERTY_FILE);
    		ohsReader = new BufferedReader(new FileReader(ohsPropFile));
    		mappingPorts.load(ohsReader);
    	}
    	catch (Exception ex) {
    		m_logger.log(ODLLevel.ERROR, "WX_PORT_FILE_ERR", ex);
    		throw ex;
    	}
    	finally {
    		try {
    			if (opmnReader != null) {
    				opmnReader.close();
    			}
    			if (ohsReader != null) {
    				ohsReader.close();
    			}
    		}
    		catch (Exception ignoreEx) {}
    	}
    }
    
    //
    // Generate source port type/number to destination port numbers
    // mapping, based on source and destination instances' 
    // configuration settings.
    //
    private void generateListeningPortMappings(XMLNodeList srcListenList, 
    					XMLNodeList destListenList,
    					String portType, boolean isSSLPort) 
    					  throws Exception {
    	
    	// index is shared by every source port of this call, so each destination LISTEN of the
    	// type is handed out at most once, paired in document order. Example: source NORM ports
    	// 7777 and 7778 and one destination NORM port 8090 give 7777 -> 8090, and 7778 gets a free
    	// port from obtainAvailableTcpPort.
    	int index = 0;
    	boolean bCheckSSL = portType.equals("NORM");
    	
    	// For each source instance listening port of a particular type
     	for (int i = 0; i < srcListenList.getLength(); i++) {
    		
    		XMLElement srcPort = (XMLElement)srcListenList.item(i);
    		
    		if (!portType.equals(srcPort.getAttribute("PORTTYPE"))) {
    			continue;
    		}
    		
    		boolean bMatchFound = false;
    		String destPortNumber = "";
    		
    		// If this is a NORM port, check the SSL setting as well.
    		// Otherwise, do not check.
    		String sslEnabled = srcPort.getAttribute("SSLENABLED");
    		
    		// For NORM, a source port whose SSL state differs from isSSLPort is left for the other
    		// call. This is why upgradeCacheElements calls this method twice for NORM, once per
    		// SSL state.
    		if (bCheckSSL && (isPortSSLEnabled(sslEnabled) != isSSLPort)) {
    			continue;
    		}
    		
    		// Walk through the destination listening ports looking for a port type match
        	// followed by an optional check for NORM SSL
    		while (index < destListenList.getLength()) {
        	    // The scan resumes where the previous source port stopped. A destination port of
        	    // the right type but the wrong SSL state is passed over for the rest of this call.
        	    XMLElement destPort = (XMLElement)destListenList.item(index++);
        	    if (!portType.equals(destPort.getAttribute("PORTTYPE"))) {
        	    	continue;
        	    }

        	    String sslEnabledDest = destPort.getAttribute("SSLENABLED");
        	
        	    // Check NORM SSL port
        	    if (bCheckSSL && (isPortSSLEnabled(sslEnabledDest) != isSSLPort)) {
        	    	continue;
        	    }
                		   
        	    // Match is found
        	    bMatchFound = true;
        	    destPortNumber = destPort.getAttribute("PORT");
        	    break;
        	}
    		
    		// When no destination port is left, a free port is probed. A null result writes no
    		// mapping, so the source LISTEN keeps its number.
    		if (!bMatchFound) {
    			
    			// Get destination available port if there is no match
    			destPortNumber = this.obtainAvailableTcpPort(srcListenList);
    			if (destPortNumber == null) {
    				m_logger.log(ODLLevel.WARNING, "WX_AVAIL_PORT_FAILURE");
    			}
    		}
    			
    		// Set the port mapping
    		String srcPortNumber = srcPort.getAttribute("PORT");
    		if (destPortNumber != null) {
    			// Keyed by the source port string. A second source LISTEN with the same number
    			// overwrites the first mapping.
    			mappingPorts.setProperty(srcPortNumber, destPortNumber);
    		}
    	}
    }
    
    //
    // Return true if the port is an SSL port
    //
    private boolean isPortSSLEnabled(String sslEnabled) 
    	throws Exception {
    	
        if ((sslEnabled != null) && !sslEnabled.equals("") && 
            !sslEnabled.equals("NONE")) {

            return true;
        }
        
        return false;
    }
    
    //
    // Convert listening port numbers from old to new
    //
    private void convertListeningPortNumbers(XMLNodeList listenPortList)
    	throws Exception {
    	
    	// Assume that we already have mapping information
    	// generated from generateListeningPortMappings().
    	
    	// For each listening port
    	for (int i = 0; i < listenPortList.getLength(); i++) {
    		
    		XMLElement listenPort = (XMLElement)listenPortList.item(i);
    		String oldPortNum = listenPort.getAttribute("PORT");
    		// Lookups use the exact attribute string, so "80" and "080" are different keys.
    		// Unmapped ports are left unchanged.
    		String newPortNum = mappingPorts.getProperty(oldPortNum);
    		
    		if (newPortNum != null) {
    			listenPort.setAttribute("PORT", newPortNum);
    		}
    	}
    }
    
    private void updateHostPorts(XMLNodeList hostList)
    	throws Exception {
    	
    	m_logger.log(ODLLevel.NOTIFICATION, "WX_UPDATE_HOSTS");
    	
    	// For each HOST element
    	for (int i = 0; i < hostList.getLength(); i++) {
    		
    		XMLElement hostElem = (XMLElement)hostList.item(i);
    		String oldPortNum = hostElem.getAttribute("PORT");
    		// Unmapped ports are left unchanged. Keys are matched as exact strings.
    		String newPortNum = mappingPorts.getProperty(oldPortNum);
    		
    		if (newPortNum != null) {
    			hostElem.setAttribute("PORT", newPortNum);
    		}
    	}
    }
    
    private void updateHostPorts(XMLNodeList targetHostList, 
    						XMLNodeList refHostList) throws Exception {
    	
    	// Get the numbers of SSL and non-SSL hosts from both lists
    	int hostNum = getNumberOfHosts(targetHostList, false);
    	int sslHostNum = getNumberOfHosts(targetHostList, true);
    	int refHostNum = getNumberOfHosts(refHostList, false);
    	int refSslHostNum = getNumberOfHosts(refHostList, true);
    	
    	// Proceed to try updating non-SSL host ports first
    	if (refHostNum == 1) {
    		
    		// Reference list has only one non-SSL host port,
    		// update the non-SSL host port with it 
    		if (hostNum == 1) {
    			XMLElement hostNode = (XMLElement)getHostNode(targetHostList, false);
    			XMLElement refHostNode = (XMLElement)getHostNode(refHostList, false);
    			String portNum = refHostNode.getAttribute("PORT");
    			
    			// Update host port
    			hostNode.setAttribute("PORT", portNum);
    		}
    		else {
    			// Target list does not have exactly one non-SSL host port,
    			// do nothing.
    		}
    	}
    	else if (refHostNum > 1) {
    		
    		// The number of non-SSL hosts must be the same,
    		// try to match them, both names and ports
    		if (hostNum == refHostNum) {
    			
    			if (updateMatchingHostPorts(targetHostList, refHostList, false)) {

    				// Successfully updated matching hosts
    			}
    			else {
    				
    				// Updates failed, do nothing.
    			}
    		}
    		else {
    			// Do nothing.
    		}
    	}
    	
    	// Do the same thing for SSL hosts
    	if (refSslHostNum == 1) {
    		
    		// Reference list has only one SSL host port,
    		// update the SSL host port with it 
    		if (sslHostNum == 1) {
    			XMLElement hostNode = (XMLElement)getHostNode(targetHostList, true);
    			XMLElement refHostNode = (XMLElement)getHostNode(refHostList, true);
    			String portNum = refHostNode.getAttribute("PORT");
    			
    			// Update host port
    			hostNode.setAttribute("PORT", portNum);
    		}
    		else {
    			// Target list does not have exactly one SSL host port,
    			// do nothing.
    		}
    	}
    	else if (refSslHostNum > 1) {
    		
    		// The number of SSL hosts must be the same,
    		// try to match them, both names and ports
    		if (sslHostNum == refSslHostNum) {
    			if (updateMatchingHostPorts(targetHostList, refHostList, true)) {
    				
    				// Successfully updated matching hosts
    			}
    			else {
    				
    				// Updates failed, including at least one mismatch
    			}
    		}
    		else {
    			// Do nothing.
    		}
    	}
    }
    
    private boolean updateMatchingHostPorts(XMLNodeList hostList, 
    								XMLNodeList refHostList, boolean areSslPorts) 
    								throws Exception {
    		
    		// Arrays are sized from the target list. The caller guarantees that the reference list
    		// has the same count of this SSL kind.
    		int hostNum = getNumberOfHosts(hostList, areSslPorts);
    		String[] hostName = new String[hostNum];
    		String[] refHostName = new String[hostNum];
    		int[] hostIndex = new int[hostNum];
    		int[] portNum = new int[hostNum];
    		int[] refPortNum = new int[hostNum];
    		int pos = 0;
    		
    		for (int i = 0; i < hostList.getLength(); i++) {
    			
    			XMLElement hostElem = (XMLElement)hostList.item(i);
    			String sslEnabled = hostElem.getAttribute("SSLENABLED");
        		if ((sslEnabled != null) && !sslEnabled.equals("") && 
        		    !sslEnabled.equals("NONE")) {
        				
        			// SSL port
        			if (!areSslPorts) {
        				continue;
        			}
        		}
        		else {
        			// Non-SSL port
        			if (areSslPorts) {
        				continue;
        			}
        		}
        			
    			hostName[pos] = hostElem.getAttribute("NAME");
    			hostIndex[pos] = i;
        		pos++;
    		}
    		
    		pos = 0;
    		for (int i = 0; i < refHostList.getLength(); i++) {
    			
    			XMLElement refHost = (XMLElement)refHostList.item(i);
    			String sslEnabled = refHost.getAttribute("SSLENABLED");
        		if ((sslEnabled != null) && !sslEnabled.equals("") && 
        		    !sslEnabled.equals("NONE")) {
        				
        			// SSL port
        			if (!areSslPorts) {
        				continue;
        			}
        		}
        		else {
        			// Non-SSL port
        			if (areSslPorts) {
        				continue;
        			}
        		}
        			
        		refHostName[pos] = refHost.getAttribute("NAME");
        		refPortNum[pos] = Integer.parseInt(refHost.getAttribute("PORT"));
        		pos++;
    		}

    		// Check for duplicate host names in either the host or ref lists
    		for (int i = 0; i < hostNum - 1; i++) {
    			for (int j = i+1; j < hostNum; j++) {
    				
    				// Duplicate name found, do nothing
    				if (hostName[i].equals(hostName[j]) ||
    						refHostName[i].equals(refHostName[j])) {
    					return false;
    				}
    			}
    		}
    		
    		// Try to match host names
    		for (int i = 0; i < hostNum; i++) {
    			
    			boolean matched = false;
    			for (int j = 0; j < hostNum; j++) {
    				
    				// Save port number if a name match is found
    				if (hostName[i].equals(refHostName[j])) {
    					matched = true;
    					portNum[i] = refPortNum[j];
    					break;
    				}
    			}
    			
    			// One unmatched name cancels every update. Ports are written only after all names
    			// have matched.
    			if (!matched) {
    				
    				// Host name mismatch, do nothing
    				return false;
    			}
    		}
    		
    		// Update host ports now
    		for (int i = 0; i < hostNum; i++) {
    			// Example: target a:80, b:81 with reference b:9081, a:9080 gives a:9080, b:9081.
    			XMLElement host = (XMLElement)hostList.item(hostIndex[i]);
    			host.setAttribute("PORT", Integer.toString(portNum[i]));
    		}
    		
    		return true;
    }
    
    private void updateVirtualHostMapPorts(XMLNodeList vhmList)
    		throws Exception {
    	
    	m_logger.log(ODLLevel.NOTIFICATION, "WX_UPDATE_VHMS");
    	
    	// For each VIRTUALHOSTMAP element in the list
    	for (int i = 0; i < vhmList.getLength(); i++) {
    		
    		XMLElement vhmElem = (XMLElement)vhmList.item(i);
    		String oldPortNum = vhmElem.getAttribute("PORT");
    		String newPortNum = mappingPorts.getProperty(oldPortNum);
    		
    		if (newPortNum != null) {
    			vhmElem.setAttribute("PORT", newPortNum);
    		}
    	}
    }
    
    private void updateSitePorts(XMLNodeList siteList)
    	throws Exception {
    	
    	m_logger.log(ODLLevel.NOTIFICATION, "WX_UPDATE_SITES");
    	
    	// For each SITE element
    	for (int i = 0; i < siteList.getLength(); i++) {
    		
    		XMLElement siteElem = (XMLElement)siteList.item(i);
    		String oldPortNum = siteElem.getAttribute("PORT");
    		String newPortNum = mappingPorts.getProperty(oldPortNum);
    		
    		if (newPortNum != null) {
    			siteElem.setAttribute("PORT", newPortNum);
    		}
    		
    		// Update site alias port(s)
    		XMLNodeList aliasList = siteElem.getChildrenByTagName("ALIAS");
    		for (int k = 0; k < aliasList.getLength(); k++) {
    			
    			XMLElement aliasElem = (XMLElement)aliasList.item(k);
    			String oldAliasPort = aliasElem.getAttribute("PORT");
    			String newAliasPort = mappingPorts.getProperty(oldAliasPort);
    			
    			if (newAliasPort != null) {
    				aliasElem.setAttribute("PORT", newAliasPort);
    			}
    		}
    	}
    }

    //
    // Replace the source NORM and NORM SSL port numbers of VIRTUALHOSTMAP
    // and SITE elements with the destination ones.  Returns the number
    // of updates.
    //
    private int updateSitePorts(XMLElement general) {

        int numUpdates = 0;

        // Returns 0 when neither the non-SSL pair nor the SSL pair has both ports found.
        if (((srcNormPort < 0) || (destNormPort < 0)) &&
            ((srcNormSSLPort < 0) || (destNormSSLPort < 0))) {
            return numUpdates;
        }

        //
        // Get VIRTUALHOSTMAP elements
        //
        XMLNodeList vsmList = general.getChildrenByTagName("VIRTUALHOSTMAP");

        for (int i = 0; i < vsmList.getLength(); i++) {

            XMLElement vsm = (XMLElement)vsmList.item(i);

            //
            // Special * case for VIRTUALHOSTMAP
            //
            String port = vsm.getAttribute("PORT");
            int portNum = 0;
            // "*" is left as is, and an unparsable port is treated as 0.
            if (!port.equals("*")) {
                try {
                    portNum = Integer.parseInt(vsm.getAttribute("PORT"));
                }
                catch (Exception ex) {
                    // No port string available
                }

                // The non-SSL match is tried first. Example: with srcNormPort 7777 and
                // destNormPort 8080, PORT 7777 becomes 8080.
                if  ((portNum == srcNormPort) && (destNormPort > 0)) {
                    vsm.setAttribute("PORT", Integer.toString(destNormPort));
                    numUpdates++;
                }
                else if ((portNum == srcNormSSLPort) && (destNormSSLPort > 0)) {
                    vsm.setAttribute("PORT", Integer.toString(destNormSSLPort));
                    numUpdates++;
                }
            }
        }

        //
        // Get SITE elements
        //
        XMLNodeList siteList = general.getChildrenByTagName("SITE");

        for (int i = 0; i < siteList.getLength(); i++) {

            XMLElement site = (XMLElement)siteList.item(i);
            // SITE PORT must be numeric here, unlike VIRTUALHOSTMAP above.
            int port = Integer.parseInt(site.getAttribute("PORT"));

            if ((port == srcNormPort) && (destNormPort > 0)) {
                site.setAttribute("PORT", Integer.toString(destNormPort));
                numUpdates++;
            }
            else if ((port == srcNormSSLPort) && (destNormSSLPort > 0)) {
                site.setAttribute("PORT", Integer.toString(destNormSSLPort));
                numUpdates++;
            }
        }

        return numUpdates;
    }

    private XMLElement getListenPort(XMLNodeList listenList, String portType) {
    		
    	for (int i = 0; i < listenList.getLength(); i++) {
    	   XMLElement listenPort = (XMLElement)listenList.item(i);
    	   String type = listenPort.getAttribute("PORTTYPE");

    	   if (type.equals(portType)) {
    	      return listenPort;
    	   }
    	}
    	
    	return null;    	
    }
    
    private boolean isListenPortSSLEnabled(XMLElement listenElem) {
    	
        String sslEnabled = listenElem.getAttribute("SSLENABLED");
        
        if ((sslEnabled != null) && !sslEnabled.equals("") && 
            !sslEnabled.equals("NONE")) {

            return true;
        }
        
        return false;
    }
    
    private boolean isListenPortNumberConflicting(int portNum, XMLNodeList listenList) {
    	
    	for (int i = 0; i < listenList.getLength(); i++) {
    		
    		XMLElement listenPort = (XMLElement)listenList.item(i);
    		int port = Integer.parseInt(listenPort.getAttribute("PORT"));
    		
    		if (port == portNum) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    private String getConflictingListenPortType(int portNum, XMLNodeList listenList) {
    	
    	for (int i = 0; i < listenList.getLength(); i++) {
    		
    		XMLElement listenPort = (XMLElement)listenList.item(i);
    		int port = Integer.parseInt(listenPort.getAttribute("PORT"));
    		
    		if (port == portNum) {
    			return listenPort.getAttribute("PORTTYPE");
    		}
    	}
    	
    	// null when no LISTEN uses portNum. The caller asks only after a conflict was found.
    	return null;
    }
    
    private int getNumberOfHosts(XMLNodeList hostList, boolean isSslPort) throws Exception {
    	
    	int count = 0;
    	
    	for (int i = 0; i < hostList.getLength(); i++) {
    		XMLElement host = (XMLElement)hostList.item(i);
    		String sslEnabled = host.getAttribute("SSLENABLED");
    		
    		if ((sslEnabled != null) && !sslEnabled.equals("") && 
    			 !sslEnabled.equals("NONE")) {
    			
    			if (isSslPort) {
    				count++;
    			}
    		}
    		else {
    			if (!isSslPort) {
    				count++;
    			}
    		}
    	}
    	
    	return count;
    }
    
    private XMLNode getHostNode(XMLNodeList hostList, boolean isSslPort) throws Exception {
    	
    	for (int i = 0; i < hostList.getLength(); i++) {
    		XMLElement host = (XMLElement)hostList.item(i);
    		String sslEnabled = host.getAttribute("SSLENABLED");
    		
    		if ((sslEnabled != null) && !sslEnabled.equals("") && 
   			 !sslEnabled.equals("NONE")) {
    			
    			if (isSslPort) {
    				return host;
    			}
    		}
    		else {
    			if (!isSslPort) {
    				return host;
    			}
    		}
    	}
    	
    	return null;
    }
    
    private boolean areHostnamesEqual(String hostname1, String hostname2) throws Exception {
    	
    	try {
    		// When exactly one name is null, the other is compared with the local host's address.
    		// Two nulls, or any lookup failure, give false.
    		if (hostname1 != null) {
    			if (hostname2 != null) {
    				return hostname1.equals(hostname2);
    			}
    			else {
    				
    				// Compare local host and hostname 1
    				InetAddress localHost = InetAddress.getLocalHost();
					if (localHost.equals(InetAddress.getByName(hostname1))) {
						return true;
					}
					else {
						return false;
					}
    			}
    		}
    		else {
    			if (hostname2 == null) {
    				return false;
    			}
    			else {
    				
				    // Compare local host and hostname 2
    				InetAddress localHost = InetAddress.getLocalHost();
					if (!localHost.equals(InetAddress.getByName(hostname2))) {
						return false;
					}
					else {
						return true;
					}
    			}
    		}
    	}
    	catch (Exception ex) {
    		return false;
    	}
    }

    /**
     * Returns the whitespace-only text node right before contentNode, or null. It serves as the
     * indentation copied next to inserted nodes. An empty text node counts as whitespace.
     */
    private XMLNode getFormatTextNode(XMLNode contentNode) throws Exception {

		XMLNode formatNode = (XMLNode)contentNode.getPreviousSibling();

		if ((formatNode != null) && (formatNode.getNodeType() == Node.TEXT_NODE)) {

			// If the node has a value, make sure that it is white space
			String nodeValue = formatNode.getNodeValue();
			for (int i = 0; i < nodeValue.length(); i++) {
				if (!Character.isWhitespace(nodeValue.charAt(i))) {
					return null;
				}
			}

			return formatNode;
		}	

		return null;
	}
    
    private boolean isFormatTextNode(XMLNode formatNode) throws Exception {
		
    	// An empty text node counts as formatting; any non-whitespace character rules it out.
    	if (formatNode.getNodeType() != Node.TEXT_NODE) {
    		
    		// Not a text node
    		return false;
		}

		// If the node has a value, make sure that it is white space
		String nodeValue = formatNode.getNodeValue();
		for (int i = 0; i < nodeValue.length(); i++) {
			if (!Character.isWhitespace(nodeValue.charAt(i))) {
				return false;
			}
		}

		return true;
	}
    
	private XMLElement getLastChildElement(XMLElement parent) throws Exception {

		// Walks back from the end, skipping trailing text and other non-element nodes. Returns
		// null when parent has no element child.
		for(XMLNode child = (XMLNode)parent.getLastChild(); child != null;
		    child = (XMLNode)child.getPreviousSibling()) {

			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return (XMLElement)child;
			}
		}

		return null;
	}

	private void insertSiblingBeforeWithFormatText(XMLNode newChild, XMLNode refChild)
	  throws Exception {
	
		XMLNode parentNode = (XMLNode)refChild.getParentNode();
	
		XMLNode formatNode = getFormatTextNode(refChild);
	
		// The new node takes refChild's existing indentation, and refChild gets a copy. The result
		// is: indent, newChild, indent copy, refChild.
		parentNode.insertBefore(newChild, refChild);
	
		if (formatNode != null) {
			XMLNode newFormatNode = (XMLNode)formatNode.cloneNode(false);
			parentNode.insertBefore(newFormatNode, refChild);
		}
	}
	
	private void insertSiblingAfterWithFormatText(XMLNode newChild, XMLNode refChild)
	  throws Exception {
	
		XMLNode parentNode = (XMLNode)refChild.getParentNode();
	
		XMLNode formatNode = getFormatTextNode(refChild);
		
		// A copy of refChild's indentation followed by newChild goes right after refChild. When
		// refChild is last, both are appended.
		XMLNode nextNode = (XMLNode)refChild.getNextSibling();
		if (nextNode != null) {
			if (formatNode != null) {
				XMLNode newFormatNode = (XMLNode)formatNode.cloneNode(false);
				parentNode.insertBefore(newFormatNode, nextNode);
			}
			
			parentNode.insertBefore(newChild, nextNode);
		}
		else {
			if (formatNode != null) {
				XMLNode newFormatNode = (XMLNode)formatNode.cloneNode(false);
				parentNode.appendChild(newFormatNode);
			}
			
			parentNode.appendChild(newChild);
		}
	}
	
	private void appendChildElementWithFormatText(XMLNode newChild, 
					XMLNode parentNode) throws Exception {
		
		// newChild goes after the last child element, with a copy of that element's indentation.
		// Whitespace before the closing tag therefore stays at the end.
		XMLElement lastChildElem = getLastChildElement((XMLElement)parentNode);
		
		// With no element child, newChild goes before the last child, usually the closing
		// whitespace, or is appended when the parent is empty.
		if (lastChildElem == null) {
			
			// Use the last child, if any
			XMLNode lastChild = (XMLNode)parentNode.getLastChild();
			if (lastChild != null) {
				parentNode.insertBefore(newChild, lastChild);
			}
			else {
				
				// A leaf node, append child
				parentNode.appendChild(newChild);
			}
				
			return;
		}
		
		XMLNode nextChild = (XMLNode)lastChildElem.getNextSibling();
		XMLNode elemFormatNode = getFormatTextNode(lastChildElem);
		
		if (nextChild != null) {
			if (elemFormatNode != null) {
				XMLNode newFormatNode = (XMLNode)elemFormatNode.cloneNode(false);
				parentNode.insertBefore(newFormatNode, nextChild);
			}

			parentNode.insertBefore(newChild, nextChild);
		}
		else { 
			if (elemFormatNode != null) {
				XMLNode newFormatNode = (XMLNode)elemFormatNode.cloneNode(false);
				parentNode.appendChild(newFormatNode);
			}
			
			parentNode.appendChild(newChild);
		}	
	}

	private void addFormatTextToChildren(XMLNode parentNode) 
	     throws Exception {
		
		// Get the last child element of the parent node
		XMLElement childElem = getLastChildElement((XMLElement)parentNode);
		
		if (childElem == null) {
			// Assume that there's no child to verify format for
			return;
		}

		XMLNode elemPreFormatNode = getFormatTextNode(childElem);

		XMLNode elemPostFormatNode = null;
		// The pre-element text is the parent's indentation plus two spaces, and the closing text
		// is the parent's own. Example: parent indent "\n    " gives children "\n      " and "\n
		// " before the end tag.
		if (elemPreFormatNode == null) {

			// If no pre-element text node, create one with two 
			// additional spaces from the parent's format text node
			XMLNode parentFormatNode = getFormatTextNode(parentNode);
		    elemPreFormatNode = (parentFormatNode != null) ?
		    	(XMLNode)parentFormatNode.cloneNode(false) : null;
			if (elemPreFormatNode != null) {
				elemPostFormatNode = (XMLNode)elemPreFormatNode.cloneNode(false);
				
				// Add two more spaces, standard default
				elemPreFormatNode.setNodeValue(elemPreFormatNode.getNodeValue() +
						"  ");
			}
			else {
				// There is no parent format text, do nothing
		    	return;
			}
		}

		// Check all children elements
		for (XMLNode childNode = (XMLNode)parentNode.getFirstChild();
			childNode != null; childNode = (XMLNode)childNode.getNextSibling()) {
			
			if (isFormatTextNode(childNode)) {
				continue;
			}

			// Check for an existing pre-element text node
			XMLNode previousChild = (XMLNode)childNode.getPreviousSibling();

			// Children already preceded by formatting text are left alone, so running this twice
			// adds nothing.
			if ((previousChild != null) && isFormatTextNode(previousChild)) {
				continue;
			}

			XMLNode newFormatNode = (XMLNode)elemPreFormatNode.cloneNode(false);
			parentNode.insertBefore(newFormatNode, childNode);
		}

		XMLNode lastNode = (XMLNode)parentNode.getLastChild();
		if ((lastNode != null) && !isFormatTextNode(lastNode)) {
			XMLNode newFormatNode = (XMLNode)elemPostFormatNode.cloneNode(false);
			parentNode.appendChild(newFormatNode);
		}
	}
	
	//
    // Upgrade a 10gR2 wallet to be used by 11g
    // Webcache standalone instance.
    //
    // Assumption: wallet resolves to host local directory - not over NFS
    //
    private void migrate10gWallet(XMLElement walletElem,
                                  XMLDocument configDoc) throws Exception {

        // The wallet path is read from the first child node. An element with no child is left
        // unchanged.
        XMLNode srcWalletNode = (XMLNode)walletElem.getFirstChild();
        if (srcWalletNode != null) {
            //
            // The wallet path is held in the first child text node
            //
            String srcWalletPath = srcWalletNode.getNodeValue();

            File srcWalletDirFile = new File(srcWalletPath);
            String walletDirName = srcWalletDirFile.getName();

            String newWalletPath = HomeManager.getDestInstancePath();
            if (!newWalletPath.endsWith(File.separator)) {
                newWalletPath += File.separator;
            }

            String srcOraHome = HomeManager.getSourceHomePath();

            //
            // Only process a wallet residing inside the Oracle source HOME
            //
            if (srcWalletPath.startsWith(srcOraHome)) {
                m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_WALLET", srcWalletPath);

                // Add 10g to the end of the wallet directory name in case there
                // are directory name conflict with components migrated from other 
                // Oracle HOMEs
                //
                newWalletPath = newWalletPath + "config" + File.separator + 
                    getComponentType() + File.separator + getComponentName() + 
                    File.separator + "keystores" + File.separator + walletDirName +
                    "10g";
                    
                File newWalletDirFile = new File(newWalletPath);
                int count = 1;

                // Skip to the next directory name to check
                boolean bWalletExists = false;
                // Names are tried in the order <dir>10g, <dir>10g2, <dir>10g3, and so on; the
                // counter is raised before first use, so no suffix "1" occurs. Example: "default"
                // gives "default10g", then "default10g2".
                String newWalletPathBase = newWalletPath;
                while (newWalletDirFile.exists()) {
                    
                    // If the duplicate wallet is found, skip copying wallet files
                    if (areWalletsSame(srcWalletPath, newWalletPath)) {
                        bWalletExists = true;
                        break;
                    }

                    count++;
                    newWalletPath = newWalletPathBase + Integer.toString(count);
                   
                    newWalletDirFile = new File(newWalletPath);
                }
                
                try {
                    if (!bWalletExists) {

                        CopyFile fileOp = new CopyFile();
                        fileOp.copyFile(srcWalletPath, newWalletPath, null, false);
                        m_logger.log(ODLLevel.NOTIFICATION, "WX_WALLET_MIGRATED",
                                     srcWalletPath);
                    }
                    else {
                        m_logger.log(ODLLevel.NOTIFICATION, "WX_WALLET_EXISTS",
                                     srcWalletPath);
                    }
                }
                catch (CopyFileException ex) {
                    throw ex;
                }

                // The element now points at the new path, whether the wallet was copied or reused.
                srcWalletNode.setNodeValue(newWalletPath);
            }
        }
    }

    //
    // Return true if the 2 wallets are the same
    //
    private boolean areWalletsSame(String srcWalletDirPath, String destWalletDirPath) 
        throws Exception {

        // Only cwallet.sso and ewallet.p12 are compared; other files in the directories are
        // ignored. A file missing from both sides counts as equal.
        File srcWalletDirFile = new File(srcWalletDirPath);
        File destWalletDirFile = new File(destWalletDirPath);

        if (!srcWalletDirFile.exists() || !destWalletDirFile.exists()) {
            return false;
        }

        if (!srcWalletDirFile.isDirectory() || !destWalletDirFile.isDirectory()) {
            return false;
        }
        
        try {
        	
            if (!areWalletFilesSame(srcWalletDirPath, destWalletDirPath, 
                                    "cwallet.sso")) {

                // Files are not the same
                return false;
            }

            if (!areWalletFilesSame(srcWalletDirPath, destWalletDirPath,
                                    "ewallet.p12")) {

                // Files are not the same
                return false;
            }
        }
        catch (Exception ex) {
            throw ex;
        }

		return true;
	}

    //
    // Return true if the two wallet files are the same.
    //
    private boolean areWalletFilesSame(String path1, String path2, String walletName) 
        throws Exception {

        String walletPath1 = path1;
        if (!walletPath1.endsWith(File.separator)) {
            walletPath1 += File.separator;
        }
        
        walletPath1 += walletName;
        File walletFile1 = new File(walletPath1);

        String walletPath2 = path2;
        if (!walletPath2.endsWith(File.separator)) {
            walletPath2 += File.separator;
        }

        walletPath2 += walletName;
        File walletFile2 = new File(walletPath2);

        //
        // The 2 files do not exist
        //
        if (!walletFile1.exists() && !walletFile2.exists()) {
            return true;
        }

        //
        // Either one of the files does not exist
        //
        if (!walletFile1.exists() || !walletFile2.exists()) {
            return false;
        }

        //
        // The 2 files are different in length
        //
        if (walletFile1.length() != walletFile2.length()) {
            return false;
        }

        InputStream fileStream1 = new FileInputStream(walletFile1);
        InputStream fileStream2 = new FileInputStream(walletFile2);

        final int BUF_SIZE = 1024;
        byte[] buf1 = new byte[BUF_SIZE];
        byte[] buf2 = new byte[BUF_SIZE];

        while (true) {

            int size1 = fileStream1.read(buf1, 0, BUF_SIZE);
            fileStream2.read(buf2, 0, BUF_SIZE);
           
            //
            // End-of-file reached for 2 equal-in-length files
            //
            if (size1 == -1) {
                break;
            }

            for (int i = 0; i < size1; i++) {
                if (buf1[i] != buf2[i]) {

                    // The files are not the same
                    fileStream1.close();
                    fileStream2.close();

                    return false;
                }
            }
        }

        fileStream1.close();
        fileStream2.close();

        return true;
    }

    //
    // Return true if the 2 files are the same.
    //
    private boolean areFilesSame(String path1, String path2) 
        throws Exception {

        // Two missing files count as the same, and one missing file counts as different. Content
        // is compared byte by byte only when the lengths are equal.
        File file1 = new File(path1);
        File file2 = new File(path2);

        //
        // The 2 files do not exist
        //
        if (!file1.exists() && !file2.exists()) {
            return true;
        }

        //
        // Either one of the files does not exist
        //
        if (!file1.exists() || !file2.exists()) {
            return false;
        }

        //
        // The 2 files are different in length
        //
        if (file1.length() != file2.length()) {
            return false;
        }

        InputStream fileStream1 = new FileInputStream(file1);
        InputStream fileStream2 = new FileInputStream(file2);

        final int BUF_SIZE = 1024;
        byte[] buf1 = new byte[BUF_SIZE];
        byte[] buf2 = new byte[BUF_SIZE];

        while (true) {

            int size1 = fileStream1.read(buf1, 0, BUF_SIZE);
            fileStream2.read(buf2, 0, BUF_SIZE);
           
            //
            // End-of-file reached for 2 equal-in-length files
            //
            if (size1 == -1) {
                break;
            }

            for (int i = 0; i < size1; i++) {
                if (buf1[i] != buf2[i]) {

                    // The files are not the same
                    fileStream1.close();
                    fileStream2.close();

                    return false;
                }
            }
        }

        fileStream1.close();
        fileStream2.close();

        return true;
    }

    //
    // Return true if two paths contain the same files
    //
    private boolean arePathsSame(String dir1, String dir2) 
        throws Exception {

        // Compares one directory level. The file counts must match, and every name in dir1 must
        // exist in dir2 with equal content. Since names in a directory are unique, the two name
        // sets are then equal.
        File file1 = new File(dir1);
        File file2 = new File(dir2);
        
        //
        // The 2 files both do not exist
        //
        if (!file1.exists() && !file2.exists()) {
            return true;
        }

        //
        // Either one of the files does not exist
        //
        if (!file1.exists() || !file2.exists()) {
            return false;
        }

        //
        // Both files must be directories
        //
        if (!file1.isDirectory() || !file2.isDirectory()) {
            return false;
        }

        String[] fileList1 = file1.list();
        String[] fileList2 = file2.list();

        //
        // The 2 paths contain different number of files
        //
        if (fileList1.length != fileList2.length) {
            return false;
        }

        //
        // The 2 paths have the file of the same name, what about the file 
        // content?
        //
        int numOfFiles = fileList1.length;
        for (int i = 0; i < numOfFiles; i++) {

            boolean bMatched = false;
            for (int j = 0; j < numOfFiles; j++) {

                if (fileList1[i].equals(fileList2[j])) {
                    bMatched = true;
                    break;
                }
            }

            if (!bMatched) {
                return false;
            }

            //
            // Check two file content
            //
            String filePath1 = dir1;
            if (!dir1.endsWith(File.separator)) {
                filePath1 = filePath1 + File.separator;
            }
            filePath1 = filePath1 + fileList1[i];

            String filePath2 = dir2;
            if (!dir2.endsWith(File.separator)) {
                filePath2 = filePath2 + File.separator;
            }
            filePath2 = filePath2 + fileList1[i];

            if (!areFilesSame(filePath1, filePath2)) {
                return false;
            }
        }
        
        return true;
    }


    //
    // Upgrade SSL CRL information for 11g standalone Webcache
    //
    private void migrate10gCRL(XMLElement crlElem) throws Exception {

        // Both CRL attributes are migrated only when they start with the source home string; other
        // paths are kept.
        String srcOraHome = HomeManager.getSourceHomePath();

        //
        // Process cache-level CRL
        //
        String crlPath = crlElem.getAttribute("SSLCRLPATH");        
        if ((crlPath != null) && !crlPath.equals("")) {          
            //
            // Only process SSL CRL if it is inside the source OH
            //
            if (crlPath.startsWith(srcOraHome)) {
                migrateCrlPath(crlElem);
            }
        }
       
        String crlFile = crlElem.getAttribute("SSLCRLFILE");
        if ((crlFile != null) && !crlFile.equals("")) {
            if (crlFile.startsWith(srcOraHome)) {
                migrateCrlFile(crlElem);
            }
        }
    }


    //
    // Copy the CRL file into the destination instance "crlfiles" directory
    //
    private void migrateCrlFile(XMLElement crlElem) throws Exception {

        String srcCrlFile = crlElem.getAttribute("SSLCRLFILE");
        if ((srcCrlFile == null) || srcCrlFile.equals("")) {
            return;
        }
        
        m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_CRLFILE", srcCrlFile);

        String destInstancePath = HomeManager.getDestInstancePath();
        if (!destInstancePath.endsWith(File.separator)) {
            destInstancePath += File.separator;
        }

        String destCrlDirPath = destInstancePath + "config" + File.separator +
            getComponentType() + File.separator + getComponentName() + File.separator +
            "crlfiles";
        
        File destCrlDirFile = new File(destCrlDirPath);
        // mkdir creates only the last level, so <instance>/config/<componentType>/<componentName>
        // must already exist.
        if (!destCrlDirFile.exists()) {
            destCrlDirFile.mkdir();
        }
      
        //
        // Extract the last component within the CRL path
        //
        File srcCrlFilePathFile = new File(srcCrlFile);
        String crlFileName = srcCrlFilePathFile.getName();
        
        String destCrlFilePath = destCrlDirPath + File.separator + crlFileName;
        File destCrlFilePathFile = new File(destCrlFilePath);

        int count = 1;

        // Skip to the next file name to check
        boolean bFileExists = false;
        // Names are tried in the order crl.pem, crl.pem.v2, crl.pem.v3, and so on, stopping at a
        // free name or an identical file.
        String destCrlFileBase = destCrlFilePath + ".v";

        while (destCrlFilePathFile.exists()) {
            
            // If the duplicate CRL file is found, skip copying it
            if (areFilesSame(srcCrlFile, destCrlFilePath)) {
                bFileExists = true;
                break;
            }
            
            count++;
            destCrlFilePath = destCrlFileBase + Integer.toString(count);
            
            destCrlFilePathFile = new File(destCrlFilePath);
        }

        try {
            if (!bFileExists) {

                CopyFile fileOp = new CopyFile();
                fileOp.copyFile(srcCrlFile, destCrlFilePath, null, false);
                m_logger.log(ODLLevel.NOTIFICATION, "WX_CRLFILE_MIGRATED",
                             srcCrlFile);
            }
            else {
                m_logger.log(ODLLevel.NOTIFICATION, "WX_CRLFILE_EXISTS",
                             srcCrlFile);
            }
        }
        catch (CopyFileException ex) {
            throw ex;
        }
        
        // The attribute points at the destination copy, whether it was copied or reused.
        crlElem.setAttribute("SSLCRLFILE", destCrlFilePath);
    }

    //
    // Copy the CRL directory into the destination instance "crlfiles" directory
    //
    private void migrateCrlPath(XMLElement crlElem) throws Exception {
        
        String srcCrlPath = crlElem.getAttribute("SSLCRLPATH");
        if ((srcCrlPath == null) || srcCrlPath.equals("")) {
            return;
        }

        File srcCrlPathFile = new File(srcCrlPath);
        // A path that is not a directory keeps its attribute unchanged.
        if (!srcCrlPathFile.isDirectory()) {
            //
            // The CRL path is not a directory.  Log a warning and continue
            // to process other CRL's
            //
            m_logger.log(ODLLevel.WARNING, "WX_CRLPATH_INVALID", srcCrlPath);
            return;
        }

        m_logger.log(ODLLevel.NOTIFICATION, "WX_MIGRATE_CRLPATH", srcCrlPath);

        String destInstancePath = HomeManager.getDestInstancePath();
        if (!destInstancePath.endsWith(File.separator)) {
            destInstancePath += File.separator;
        }

        String destCrlDirPath = destInstancePath + "config" + File.separator +
            getComponentType() + File.separator + getComponentName() + File.separator +
            "crlfiles";

        File destCrlDirFile = new File(destCrlDirPath);
        if (!destCrlDirFile.exists()) {
            destCrlDirFile.mkdir();
        }
        
        //
        // Extract the last component within the CRL path
        //
        String crlPathName = srcCrlPathFile.getName();
        
        String destCrlPath = destCrlDirPath + File.separator + crlPathName;
        File destCrlPathFile = new File(destCrlPath);

        int count = 1;

        // Skip to the next directory name to check
        boolean bPathExists = false;
        // Names are tried in the order <dir>, <dir>_2, <dir>_3, and so on, stopping at a free name
        // or an identical directory.
        String destCrlPathBase = destCrlPath + "_";

        while (destCrlPathFile.exists()) {
            
            // If the duplicate CRL directory is found, skip copying it
            if (arePathsSame(srcCrlPath, destCrlPath)) {
                bPathExists = true;
                break;
            }
            
            count++;
            destCrlPath = destCrlPathBase + Integer.toString(count);
            
            destCrlPathFile = new File(destCrlPath);
        }

        try {
            if (!bPathExists) {

                CopyFile fileOp = new CopyFile();
                fileOp.copyFile(srcCrlPath, destCrlPath, null, false);
                m_logger.log(ODLLevel.NOTIFICATION, "WX_CRLPATH_MIGRATED",
                             srcCrlPath);
            }
            else {
                m_logger.log(ODLLevel.NOTIFICATION, "WX_CRLPATH_EXISTS",
                             srcCrlPath);
            }
        }
        catch (CopyFileException ex) {
            throw ex;
        }
        
        crlElem.setAttribute("SSLCRLPATH", destCrlPath);
    }
    
    //
    // Obtain an available listening port (TCP) for a destination instance
    //
    private String obtainAvailableTcpPort(XMLNodeList listenPortList) throws Exception {
    	
    	String new_port = null;
    	
    	//
    	// Examine OPMN ports.prop and instance upgradeport.prop to see 
    	// if any port conflict would occur
    	//
    	String[] opmn_ports = opmnPorts.values().toArray(new String[0]);
    	// Keys are source port numbers already mapped and values are destination numbers already
    	// handed out. Successive calls therefore never return a port picked earlier or a mapped
    	// source number.
    	String[] map_old_ports = mappingPorts.stringPropertyNames().toArray(new String[0]);
    	String[] map_new_ports = mappingPorts.values().toArray(new String[0]);
    	
    	// A holding array for all ports to check against
    	int size = opmn_ports.length + map_old_ports.length + map_new_ports.length;
    	// Every value from ports.prop and upgradeport.prop must parse as an integer, or
    	// NumberFormatException ends the upgrade.
    	int[] ports = new int[size];
    	int index = 0;
    	
    	// Put OPMN/OHS ports into the array
    	for (int i = 0; i < opmn_ports.length; i++) {
    		ports[index++] = Integer.parseInt(opmn_ports[i]);
    	}
    	for (int i = 0; i < map_old_ports.length; i++) {
    		ports[index++] = Integer.parseInt(map_old_ports[i]);
    	}
    	for (int i = 0; i < map_new_ports.length; i++) {
    		ports[index++] = Integer.parseInt(map_new_ports[i]);
    	}
    	
    	// Probes 11730 up to 65534; 65535 is never tried because the bound is exclusive. Example:
    	// with 11730 and 11731 listed in ports.prop, the first probe is 11732, taken if it binds.
    	for (int avail_port = MIN_PORT_NUM; avail_port < MAX_PORT_NUM; avail_port++) {
    		
    		boolean bConflicting = false;
    		for (int i = 0; i < ports.length; i++) {
    			
    			// Port number is conflicting
    			if (avail_port == ports[i]) {
    				bConflicting = true;
    				break;
    			}
    		}
    		
    		if (!bConflicting) {
    			
    			//
    			// Make sure that this port can be bound on this host
    			//
    			boolean bPortAvailable = false;	
    			try {
    					
    				// A bind test shows only that the port was free at that moment. Nothing holds
    				// it afterwards.
    				bPortAvailable = isTcpPortAvailable(avail_port);
    				if (bPortAvailable) {
    					new_port = Integer.toString(avail_port);
    					break;
    				}
    			}
    			catch (Exception ex) {
    				// Cannot test this port, try the next one
    				m_logger.log(ODLLevel.WARNING, "WX_PORT_TEST_FAILURE",
    						new Object[] {Integer.valueOf(avail_port), ex});
    			}    			
    		}
    	}
    	
    	// null when every candidate conflicts with a known port or fails to bind.
    	return new_port;
    }
    
    //
    // Return true if the TCP port number is not currently used on the local host
    //
    private boolean isTcpPortAvailable(int portNum) throws Exception {
    	
    	InetSocketAddress portAddr = new InetSocketAddress(portNum);
    	
    	// The wildcard address is tested first. A failure there rejects the port on every
    	// platform.
    	if (!isInetAddressBindable(portAddr)) {
    		return false;
    	}
    	
    	// If the host OS is Windows - binding to 0.0.0.0 is not the same 
    	// as binding to IP address
    	if (System.getProperty("os.name").startsWith("Windows")) {
    		
    		Enumeration<NetworkInterface> nets = null;
    		
    		// Get all network cards
    		nets = NetworkInterface.getNetworkInterfaces();
    		
    		// Try to bind the TCP socket against each IP address
    		for(NetworkInterface netint : Collections.list(nets)) {
    			
    			Enumeration<InetAddress> inetAddresses = 
    				netint.getInetAddresses();
    			
    			for(InetAddress inetAddress : Collections.list(inetAddresses)) {
    				
    				portAddr = new InetSocketAddress(inetAddress, portNum);
    				
    				if (!isInetAddressBindable(portAddr)) {
    					return false;
    				}
    			}
    		}

    	}
    	
    	return true;
    }
    
    //
    // Return true if the TCP port is bindable against the host and port
    // number specified by the InetSocketAddress-type object
    //
    private boolean isInetAddressBindable(InetSocketAddress inetAddr) throws Exception {
    	
    	boolean bBindable = true;
    	
        // The socket is created outside the try, so failing to create it propagates instead of
        // reading as not bindable. The finally always closes it, so the probe keeps no port.
        ServerSocket socket = new ServerSocket();
        
        try {
        	
            // Any bind failure, not only address-in-use, is reported as not bindable.
            socket.bind(inetAddr);
        }
        catch (Exception ex) {
        	
        	// Port is not available
                bBindable = false;
        		
        }
        finally {
        	if (socket != null) {
            	socket.close();
        	}
        }
    	
    	return bBindable;
    }   
}
