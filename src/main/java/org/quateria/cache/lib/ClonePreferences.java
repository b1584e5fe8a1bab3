/*
 * Loads and saves the cache settings: a ledger name and two disk limits read from a properties
 * file through LoadConfig, plus the total size of the partition holding the files path. Either
 * constructor fills the state. setLedgerName writes the name into the properties and saves them
 * through storeProperties_Clone and storeProperties. Errors while loading are printed to standard
 * output, not thrown, so fields can stay null or zero.
 */
package org.quateria.cache.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.util.Logger;

public class ClonePreferences {

	protected Properties properties_Clone;
	protected File propertiesFilePath;

	public String ledgerName;
	public Logger logger;

	protected LoadConfig loadConfig;
	protected String filesPath;
	private int diskSoftLimit;
	private int diskHardLimit;
	private long totalDiskSpace;

	/**
	 * A null name or a missing file only prints a message and leaves every field unset, so the
	 * setters or setLoadConfig must supply the values before use.
	 */
	public ClonePreferences(final String propertiesFileName) {
		FileInputStream fis = null;

		if (propertiesFileName != null) {

			try {
				propertiesFilePath = new File(propertiesFileName);
				if (propertiesFilePath.exists() == true) {
					loadConfig = new LoadConfig(propertiesFileName);
					logger = loadConfig.getLogger();
					filesPath = loadConfig.getFilesPath();

					properties_Clone = loadConfig.getProperties();
					fis = new FileInputStream(propertiesFilePath);
					// Properties.load replaces existing keys, so values in the file override
					// whatever the LoadConfig properties already held under the same key.
					properties_Clone.load(fis);

					ledgerName = properties_Clone.getProperty("LedgerName", "QuateriaLedger");
					// A non-numeric value makes parseInt throw into the catch below; for example
					// DISK_SOFT_LIMIT set to a word leaves diskSoftLimit, diskHardLimit and
					// totalDiskSpace at 0.
					diskSoftLimit = Integer.parseInt(properties_Clone.getProperty("DISK_SOFT_LIMIT", "80"));
					diskHardLimit = Integer.parseInt(properties_Clone.getProperty("DISK_HARD_LIMIT", "90"));
					// File.getTotalSpace returns 0 when the path does not name a partition.
					totalDiskSpace = (new File(filesPath)).getTotalSpace();
				} else {
					System.out.println("Erreur store properties ClonePreferences File propertiesFileName " + propertiesFileName
							+ " does not exists USE SETTER to set preferences before using Cache");
				}
			} catch (Exception e) {
				System.out.println("ClonePreferences properties error=" + e.getLocalizedMessage());

			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						System.out.println("ClonePreferences properties error=" + e.getLocalizedMessage());
					}
				}
			}

		} else {
			System.out.println("ClonePreferences error propertiesFileName null");
		}

	}

	/**
	 * This path leaves properties_Clone, propertiesFilePath and logger null, so setLedgerName
	 * fails unless setLoadConfig is called first with a config loaded from a file.
	 */
	public ClonePreferences(final String pLedgerName, LoadConfig pLoadConfig) {
		ledgerName = pLedgerName;
		loadConfig = pLoadConfig;
		filesPath = pLoadConfig.getFilesPath();

	}

	public String getLedgerName() {
		return ledgerName;
	}

	public void setLedgerName(String pledgerName) {
		ledgerName = pledgerName;
		storeProperties_Clone();
	}

	/**
	 * Both property sets are written one after the other into the same file, each under its own
	 * header. A key present in both appears twice, and on reload the later entry, from
	 * properties_Clone, wins.
	 */
	public void storeProperties(final String pNomfichier) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(pNomfichier);
			loadConfig.getProperties().store(fos, "---Quateria Systems Technologie---");
			properties_Clone.store(fos, "---properties_Clone---");
			fos.close();

		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "ClonePreferences", Logger.ERR, "Erreur store properties " + e.getMessage());
		}
	}

	/**
	 * Only LedgerName is copied into the properties here; disk limits changed through their
	 * setters stay in memory.
	 */
	public void storeProperties_Clone() {
		properties_Clone.setProperty("LedgerName", ledgerName);
		// Needs propertiesFilePath, which the file-name constructor and setLoadConfig set.
		storeProperties(propertiesFilePath.getPath());
	}

	public LoadConfig getLoadConfig() {
		return loadConfig;
	}

	/**
	 * Also points saving at the config's own path when it has one; otherwise the earlier
	 * propertiesFilePath is kept.
	 */
	public void setLoadConfig(LoadConfig pLoadConfig) {
		this.loadConfig = pLoadConfig;
		this.properties_Clone = loadConfig.getProperties();
		if (loadConfig.getConfigPath() != null) this.propertiesFilePath = new File(loadConfig.getConfigPath());
	}

	public int getDiskSoftLimit() {
		return diskSoftLimit;
	}

	public void setDiskSoftLimit(int pdiskSoftLimit) {
		diskSoftLimit = pdiskSoftLimit;
	}

	public int getDiskHardLimit() {
		return diskHardLimit;
	}

	public void setDiskHardLimit(int pdiskHardLimit) {
		diskHardLimit = pdiskHardLimit;
	}

	public long getTotalDiskSpace() {
		return totalDiskSpace;
	}

}
