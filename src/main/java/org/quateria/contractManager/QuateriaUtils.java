/*
 * Groups static helpers that are used independently of each other. They filter directory listings
 * by substrings, load properties with trimmed values, split and join delimited lists, resolve a
 * file name against a base URL or path, and read boolean flags. One more helper compares a network
 * interface address, read from ifconfig output, with a value stored in a configuration file. No
 * state is shared between the methods, and getFiles alone is an instance method.
 */
package org.quateria.contractManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class QuateriaUtils {
	static final String BROWSER = "org.quateria.common" ; 

	/**
	 * Retourne la liste des fichiers contenus dans le répertoire <i>file</i>.
	 * 
	 * @param file
	 *            objet <code>File</code> contenant le nom du répertoire.
	 * @param includes
	 *            inclusions séparées par des virgules.
	 * @param excludes
	 *            exclusions séparées par des virgules.
	 * @return tableau contenant la liste des fichiers.
	 */
	public String[] getFiles(File file, String includes, String excludes) {
		// A name is kept only if it contains every include and none of the excludes, so includes
		// combine as AND: with includes "rcs,.txt", "rcs01.txt" passes while "rcs01.log" fails. A
		// null list skips its test, and both lists are re-split for every name.
		return file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String[] incl = null, excl = null;
				if (includes != null)
					incl = includes.split(",");
				if (excludes != null)
					excl = excludes.split(",");
				for (int i = 0; incl != null && i < incl.length; i++) {
					if (!name.contains(incl[i]))
						return false;
				}
				for (int i = 0; excl != null && i < excl.length; i++) {
					if (name.contains(excl[i]))
						return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Charges a property list from the property resource specified.
	 * 
	 *  @param myFile	The property resource
	 */
	public static Properties loadProperties(File myFile) throws IOException {
		// A missing file gives null rather than an empty Properties; the stream opened here is
		// closed by the overload below.
		if ( myFile.exists() ) return loadProperties(new FileInputStream(myFile)) ;
		else return null ;
	}

	public static Properties loadProperties( InputStream inputStream)
			throws IOException {
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
			// Values are trimmed because load keeps trailing spaces; setProperty only replaces
			// values of existing keys, so the set being iterated does not change size.
			Iterator iterator = properties.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				String value = properties.getProperty(name).trim();
				properties.setProperty(name, value);
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ioe) {
				throw ioe;
			}
		}

		return properties;
	}
	
	public static List<String> getListFromString(String summary) {
		List<String> rst = new ArrayList<String>();	// List result
		
		if ( summary != null ) {
			// Splits on comma, tab, line breaks, form feed and the other characters of the
			// delimiter string; runs of delimiters yield no empty tokens, and null input gives an
			// empty list.
			StringTokenizer st = new StringTokenizer(summary,",??\t\n\r\f");	// Get String tokens
			while(st.hasMoreTokens()) {
				rst.add(st.nextToken());
			}
		}
		
		return rst;
	}
	/**
	 * Joins with tabs, the reverse of getListFromString for tokens free of delimiters: ["a","b"]
	 * gives "a\tb", and an empty list gives null.
	 */
	public static String setListToString(List<String> list) {
		String newStr = null;
		Iterator<String> iter = list.iterator();
		while(iter.hasNext()) {
			if ( newStr == null )
				newStr = iter.next();
			else {
				newStr = newStr.concat("\t" + iter.next());
			}
		}
		return newStr;
	}
	
	/**
	 * The filename is resolved as a URL against base, then on its own. Only a file: URL yields a
	 * File, and any other protocol yields null. If neither parses, paths are joined instead: with
	 * / as separator, base "/data" and "./x.txt" give "/data/x.txt". An absolute filename, or an
	 * empty base, returns the filename alone.
	 */
	public static File getFile(String base, String filename) {
		String FILE_PROTOCOL = "file";
		File file = null;
		URL url;
		try {
			url = new URL(new URL(base), filename);
		} catch (MalformedURLException mfe) {
			try{
				url = new URL(filename);
			} catch (MalformedURLException mfe2) {
				url = null;
			}
		}
		if (url != null) {
			if (FILE_PROTOCOL.equals(url.getProtocol())) {
				file = new File(url.getPath());
				return file;
			} else {
				return null;
			}
		}		
		if (filename != null) {
			file = new File(filename);
		}
		if (base == null || base.equals("") ) {
			return new File(filename);
		}
		if (file != null && file.isAbsolute()) {
			return new File(filename);
		}
		StringBuffer result = new StringBuffer();
		result.append(base);
		if (!base.endsWith(File.separator)) {
			result.append(File.separator);
		}
		if (filename.startsWith("."+File.separator)) {
			result.append(filename.substring(2));
		} else {
			result.append(filename);
		}
		return new File(result.toString());
	}
	
	/**
	 * Reads the first line as a tab-separated interface name and expected address, queries the
	 * address through ifconfig on either branch, and compares them. True is returned on every
	 * path, whether the file is missing or empty or the addresses differ.
	 */
	public static boolean callAuthTool() throws IOException {
		File f = new File("/pMaster/outils/.mages/config.txt");
		if ( f.exists() ) {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String macAddress = null;
			String s = br.readLine();
			if ( s != null ) {
				String[] data = s.split("\t");
				if ( System.getProperty("os.name").toLowerCase().startsWith("windows")) {
					// try to call auth tool
					macAddress = callAuthToolWindows(data[0]);
				} else {
					macAddress = callAuthToolDefault(data[0]);
				}
				if ( macAddress != null && macAddress.equals(data[1]) ) {
					br.close();
					return true;
				}
			}
			br.close();
			return true;
		}
		return true;
	}
	/**
	 * Returns the whole standard output of the command rather than a parsed address, or null when
	 * starting it fails.
	 */
	private static String callAuthToolWindows(String iface) {
		String macAddress = null;
		try{
			String authCommand = "ifconfig";
			String[] command = { authCommand, iface };
			// Execute the command
			Process proc = Runtime.getRuntime().exec(command);
			// Start threads to handle the output streams produced by the
			// process.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			StreamUtil standardStreamThread = new StreamUtil(proc.getInputStream(), outputStream);
			StreamUtil errorStreamThread = new StreamUtil(proc.getErrorStream(), errorStream);
			standardStreamThread.start();
			errorStreamThread.start();
	
			// Wait for the process to complete
			int exitStatus = 0;
			// An interrupt leaves exitStatus at 0; a non-zero status is only printed, and the
			// output is still used.
			try {
				exitStatus = proc.waitFor();
			} catch (InterruptedException e) {
				System.out.println("authCommand  interrupted");
			}
			if (exitStatus != 0) {
				System.out.println("authCommand  failed");
			}
			macAddress = outputStream.toString();
		} catch (FileNotFoundException fn) {
			System.out.println("authCommand failed ");
			fn.printStackTrace();
		} catch (IOException ioe) {
			System.out.println("authCommand failed ");
			ioe.printStackTrace();
		}				
		return macAddress;
	}
	private static String callAuthToolDefault(String iface) {
		String macAddress = null;
		try{
			String authCommand = "ifconfig";
			String[] command = { authCommand, iface };
			// Execute the command
			Process proc = Runtime.getRuntime().exec(command);
			// Start threads to handle the output streams produced by the
			// process.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			StreamUtil standardStreamThread = new StreamUtil(proc.getInputStream(), outputStream);
			StreamUtil errorStreamThread = new StreamUtil(proc.getErrorStream(), errorStream);
			standardStreamThread.start();
			errorStreamThread.start();
	
			// Wait for the process to complete
			int exitStatus = 0;
			try {
				exitStatus = proc.waitFor();
			} catch (InterruptedException e) {
				System.out.println("authCommand  interrupted");
			}
			if (exitStatus != 0) {
				System.out.println("authCommand  failed");
			}
					
			// Token after "HWaddr", or the last token read if none follows it
			StringTokenizer st = new StringTokenizer(outputStream.toString(), " \t\n\r\f,");
			boolean macadd = false;
			String tmp = null;
			while ( st.hasMoreTokens() ) {
				tmp = st.nextToken();
				if ( macadd ) {
					break;
				}
				if ( tmp.equals("HWaddr") ) macadd = true ;
			}
			// If "HWaddr" is absent, or nothing follows it, the last token is returned; empty
			// output gives null.
			macAddress = tmp ;
		} catch (FileNotFoundException fn) {
			System.out.println("authCommand failed ");
			fn.printStackTrace();
		} catch (IOException ioe) {
			System.out.println("authCommand failed ");
			ioe.printStackTrace();
		}				
		return macAddress;
	}
	
	/**
	 * Only the exact spellings true, True, on and On give true; "TRUE", "yes" and null give false.
	 */
	public static boolean parseBoolean(String val) {
		if ( val == null || val.equals("") ) return false ;
		else if ( val.equals("true") || val.equals("True") || val.equals("on") || val.equals("On") ) 
			return true ;
		else return false ;
	}

}
