package org.quateria.kalimamq.nodelib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.quateria.util.Logger;

/**
 * gère le fichier de configuration
 *
 */
public class LoadConfig {

	/**
	 * Path of the properties file, kept so error messages can name it and preferences can be
	 * stored back to it.
	 */
	private String configPath;
	/**
	 * Stays null when the NotariesList key is absent.
	 */
	private String notariesList;

	// server port
	private int serverPort;
	// node name
	private String nodeName;
	// file path
	protected String filesPath;
	// validator flag
	private boolean validator;
	// site name
	private String siteName; 
	// zone name
	private String zone;
	// log directory
	private String logPath;
	// watchdog
	private int watchdog;
	// send response time out
	private int sendTimeout;
	// serial id
	private String serialId;
	// mac address generation
	private boolean generateMacAddr;
	// Path for alarm files
	private String alarmSrvPath;
	/**
	 * Null when ALARM_CACHE_PATH is absent, and passed to the Logger unchanged.
	 */
	private String alarmCachePath;
	// Logger
	private Logger logger;
	// Properties 
	private Properties properties;
	// DeviceId
	private String deviceId;
	
	// Development or Production
	private boolean prodMode;
	
	// Default AES keys for development mode
	private byte[] aesDevelopementModeKey = new byte[] {
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0};
	/**
	 * The development key and IV are fixed all-zero arrays, returned directly without any copy.
	 */
	private byte[] aesDevelopementModeIV = new byte[] {
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0};
 
	// constructeur du fichier de configuration
	public LoadConfig(String sPath){
		// Kept outside the try block so the finally clause can close it.
		InputStream inStr = null;
		try {

			// load the file
			properties = new Properties();
			this.configPath = sPath;
			// A missing file stops the process with exit code -1.
			inStr = new FileInputStream(this.configPath);
			properties.load( inStr );

			// Charge et enregistre les variables du fichier de config
			this.setNodeName(properties.getProperty("NODE_NAME", "nodeName"));
			// Missing keys fall back to the defaults given here.
			this.setSiteName(properties.getProperty("SITE_NAME", "siteName"));
			this.setZone(properties.getProperty("ZONE_NAME", "zone"));
			// A value that is not a number throws NumberFormatException, which the generic catch
			// hands on to the caller.
			this.serverPort = Integer.parseInt( properties.getProperty("SERVER_PORT", "9118"));
			// Left null on purpose when the key is absent.
			this.notariesList = properties.getProperty("NotariesList", null);
			this.setFilesPath(properties.getProperty("FILES_PATH", "/tmp/jit/"));
			// This value is overwritten a few lines below with "" as the default.
			this.setSerialId(properties.getProperty("SerialId"));
			this.generateMacAddr = Boolean.parseBoolean(properties.getProperty("GENERATE_MAC", "false"));
			this.alarmSrvPath = properties.getProperty("ALARM_SRV_PATH", null);
			this.alarmCachePath = properties.getProperty("ALARM_CACHE_PATH", null);
			// The default -1 is kept when the key is absent; this constructor never applies
			// another value.
			this.watchdog = Integer.parseInt( properties.getProperty("WATCHDOG", "-1"));
			this.sendTimeout = Integer.parseInt( properties.getProperty("SEND_TIMEOUT", "-1"));
			//obtain the validator flag
			this.validator = Boolean.parseBoolean(properties.getProperty("VALIDATOR", "false"));
			//obtain a serial id and a device id
			this.serialId = properties.getProperty("SerialId", "");
			// The serial id is read a second time here, so an absent SerialId becomes "" rather
			// than null.
			this.deviceId = properties.getProperty("DEVICE_ID", "deviceid");
			// Production mode is the default; it only turns off when PRODUCTION is set to false.
			this.prodMode = Boolean.parseBoolean(properties.getProperty("PRODUCTION", "true"));
			// creation du logger
			logger = new Logger(this.filesPath, this.alarmSrvPath, this.alarmCachePath);


		} catch (FileNotFoundException e) {
			// The process ends here, so no caller ever sees a half-loaded config from this path.
			System.out.println("LoadConfig : property file XXXX'" + configPath + "' not found");
			System.exit(-1);
		} catch (NullPointerException e){
			System.out.println("LoadConfig : a config is not found");
			e.printStackTrace();
			// The thread is interrupted before exit because shutdown follows straight away.
			Thread.currentThread().interrupt();
			System.exit(-1);
		} catch (Exception e) {
			// Other failures, such as a value that is not a number, reach the caller instead of a
			// partly filled config.
			throw new IllegalArgumentException("LoadConfig : property file '" + configPath + "' can't be loaded", e);
		} finally{
			// The stream is closed on every path, including after a load failure.
			if ( inStr != null ) {
				try{
					inStr.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	// autre constructeurs
	public LoadConfig(String sNodeName, int iServerPort, String sNotariesList, String sFilesPath, String sLogPath, String sSerialId, boolean prodMode, Logger logger){
		// Properties stays null with this constructor, so getProperties returns null.
		this.nodeName = sNodeName;
		this.serverPort = iServerPort;
		this.notariesList = sNotariesList;
		this.filesPath = sFilesPath;
		this.logPath = sLogPath;
		this.serialId = sSerialId;
		this.sendTimeout = -1;
		this.watchdog = -1;
		this.logger = logger;
		this.prodMode = prodMode;
	}

	/**
	 * Only the port is set; every other field keeps its Java default (null, 0 or false).
	 */
	public LoadConfig(int iServerPort){
		this.serverPort = iServerPort;
	}
	
	// fonction toString()
	@Override
	public String toString(){
		return "LoadConfig serverPort=" + this.serverPort + "]";
	}

	// getters and setters
	// getConfigPath() ///////////////////////////////////////////////////////////////////////
	public String getConfigPath() {
		return configPath;
	}

	// getServerPort()  ///////////////////////////////////////////////////////////////////////
	public int getServerPort() {
		return serverPort;
	}

	// setServerPort() ////////////////////////////////////////////////////////////////////////
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}


	// getNodeName() //////////////////////////////////////////////////////////////////////////
	public String getNodeName() {
		return nodeName;
	}

	// setNodeName() //////////////////////////////////////////////////////////////////////////
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	// getSiteName() //////////////////////////////////////////////////////////////////////////
	public String getSiteName() {
		return siteName;
	}

	// setSiteName() //////////////////////////////////////////////////////////////////////////
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	// getZone() //////////////////////////////////////////////////////////////////////////////
	public String getZone() {
		return zone;
	}

	// setZone() //////////////////////////////////////////////////////////////////////////////
	public void setZone(String zone) {
		this.zone = zone;
	}


	// getNotariesList() //////////////////////////////////////////////////////////////////////////
	public String getNotariesList() {
		return notariesList;
	}

	// setNotariesList() //////////////////////////////////////////////////////////////////////////
	public void setNotariesList(String notariesList) {
		this.notariesList = notariesList;	
	}

	// getLogger() //////////////////////////////////////////////////////////////////////////
	public Logger getLogger() {
		return logger;
	}

	// getLogPath() //////////////////////////////////////////////////////////////////////////
	public String getLogPath() {
		return logPath;
	}

	// setLogPath() //////////////////////////////////////////////////////////////////////////
	public void setLogPath(String logPath) {
		this.logPath = logPath;
		// Setting the log path also replaces the current logger with a new one built from that
		// path.
		this.logger = new Logger(this.logPath);
	}

	// getFilesPath() ///////////////////////////////////////////////////////////////////////
	public String getFilesPath() {
		return filesPath;
	}

	// setFilesPath() ///////////////////////////////////////////////////////////////////////
	public void setFilesPath(String filesPath) {
		this.filesPath = filesPath;
	}

	// getProperties() ///////////////////////////////////////////////////////////////////////
	public Properties getProperties(){
		return this.properties;
	}

	// setProperties() ///////////////////////////////////////////////////////////////////////
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	// getSerialId() ///////////////////////////////////////////////////////////////////////
	public String getSerialId() {
		return serialId;
	}

	// setSerialId() ///////////////////////////////////////////////////////////////////////
	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	// getGenerateMacAddr() ///////////////////////////////////////////////////////////////////////
	public boolean getGenerateMacAddr() {
		// retourne le param
		return this.generateMacAddr;
	}

	// getWatchdog() ///////////////////////////////////////////////////////////////////////
	public int getWatchdog() {
		// retourne le watchdog
		return this.watchdog;
	}

	// getSendTimeout() ///////////////////////////////////////////////////////////////////////
	public int getSendTimeout() {
		// retourne le timeout
		return this.sendTimeout;
	}

	// isValidator() ////////////////////////////////////////////////////////////////////////
	public boolean isValidator() {
		return validator;
	} 

	// getDeviceId() ///////////////////////////////////////////////////////////////////////
	public String getDeviceId() {
		return deviceId;
	}

	// isProdMode() ////////////////////////////////////////////////////////////////////////
	public boolean isProdMode() {
		return this.prodMode;
	}
	
	// getAesDevelopementModeKey() ////////////////////////////////////////////////////////////////////////
	public byte[] getAesDevelopementModeKey() {
		return this.aesDevelopementModeKey;
	}

	// getAesDevelopementModeIV() ////////////////////////////////////////////////////////////////////////
	public byte[] getAesDevelopementModeIV() {
		return this.aesDevelopementModeIV;
	}





}
