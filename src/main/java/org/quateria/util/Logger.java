/*
 * Writes levelled text messages into daily files under basePath/log, one file per family and
 * descriptor. Messages are filtered against thresholds read from basePath/dbf/logParam on first
 * use. Lower numbers are more severe: a message is written when its level is at or below
 * log_Level, and it is also copied to an existing alarm file when at or below alarm_Level.
 * Filtered messages still refresh the day's file, so watchDog can treat the file's modification
 * time as a heartbeat. Without a log directory or base path, messages go to standard error.
 */
package org.quateria.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 
 * <b> Logger</b> is a class for logging program informations.<br>
 *  in a directory <code>log</code> in the <code>basePath</code> provided to the constructor.<br>
 *  <br>
 *  
 *	Logger also creates a parameter file when the levels are first loaded.<br>
 *	this file is called <code>logParam</code> and is located in the <code>dbf</code> directory<br>
 *	into the <code>basePath</code>
 *
 */

public class Logger {
	private File dbfDir = null;
	private File logDir = null;
	private String alarmFilePath = null;
	public String basePath = null;
	/**
	 * -1 means the levels are not loaded yet. The first log_srvMsg call loads them for its own
	 * family, and later calls for other families reuse the same values.
	 */
	public int log_Level = -1;
	public File logParamFile;

	public static final int EMERG = 0;
	public static final int ALERT= 10;
	public static final int CRIT = 20;
	public static final int ERR  = 30;
	public static final int WARNING = 40;
	public static final int NOTICE = 50;
	public static final int INFO = 60;
	public static final int DEBUG = 70;
	public static final int VERB = 80;


	/**
	 * Same scale as log_Level; set by loadLevels.
	 */
	public int alarm_Level;

	private DateFormat dayFormat = new SimpleDateFormat("yyMMdd");
	private DateFormat timeFormat = new SimpleDateFormat("HHmmss");

	private String alarmFamily;

	static {
		new BigDecimal(0);
	}

	/**
	 * Leaves logDir and basePath null, so every message falls back to standard error.
	 */
	public Logger() throws Exception { 
	}
	
	public Logger(String basePath) {
		this.basePath = basePath;
		// logDir is always null at this point, so basePath/dbf and basePath/log are created
		// whenever basePath is given.
		if( logDir == null && this.basePath != null){
			String s_dbfDir = this.basePath + "/dbf";
			String s_logDir = this.basePath + "/log";
			new Alarm_Action (alarmFilePath,"Logger");
			dbfDir = new File (s_dbfDir);
			if (!dbfDir.exists())
				dbfDir.mkdirs();
			logDir = new File (s_logDir);
			if (!logDir.exists())
				logDir.mkdirs();
		}

		if (logDir==null) {
			System.out.println("log_srvMsg: logDir null "+this.basePath);
			return;
		}
	}

	public Logger(String basePath, String alarmFilePath, String alarmFamily) {
		this.basePath = basePath;
		if( logDir == null && this.basePath != null){
			String s_dbfDir = this.basePath + "/dbf";
			String s_logDir = this.basePath + "/log";
			this.alarmFilePath = alarmFilePath;
			this.alarmFamily = alarmFamily;
			new Alarm_Action (alarmFilePath,"Logger");
			dbfDir = new File (s_dbfDir);
			if (!dbfDir.exists())
				dbfDir.mkdirs();
			logDir = new File (s_logDir);
			if (!logDir.exists())
				logDir.mkdirs();
		}

		if (logDir==null) {
			System.out.println("log_srvMsg: logDir null "+this.basePath);
			return;
		}
	}

	/**
	 * Changes only basePath. The log directory fixed by the constructor stays, while logParam is
	 * then looked up under the new path.
	 */
	public void setBasePath(String bp) {
		basePath = bp;
	}

	/**
	 * Returns true when there is no log directory, when today's family.yyMMdd file is missing, or
	 * when that file is older than timeOut milliseconds. With timeOut 60000 and a last change 90 s
	 * ago, the difference of 90000 triggers it. Files written with a non-empty descriptor are not
	 * checked.
	 */
	public boolean watchDog(long timeOut,String family){
		boolean wdtriggered = false; 
		if (logDir!=null) {

			Calendar now = Calendar.getInstance();
			File f = new File (logDir, family+"."+dayFormat.format(now.getTime()));
			if (!f.exists()) {
				wdtriggered=true;
			} else {
				long tDiff = (now.getTimeInMillis()-f.lastModified());
				if ( tDiff > timeOut) {
					wdtriggered=true;
				}
			}
		} else  wdtriggered=true;
		return wdtriggered;

	}

	public void log_srvMsg(String family, String descriptor, int logLevel, String msg) {
		if (logDir!=null && basePath != null) {
			Calendar now = Calendar.getInstance();
			// The name joins family, descriptor and the yyMMdd day, so a new file starts each day.
			File logFile = new File (logDir, family+descriptor+"."+dayFormat.format(now.getTime()));
			if (log_Level<0) {
				loadLevels(family);
			}
			// With log_Level INFO (60), an ERR (30) message is written and a DEBUG (70) one is
			// not.
			if (logLevel<=log_Level) {
				String str2W = logLevel+"\t"+timeFormat.format(now.getTime())+"\t"+msg+"\n";
				if(alarmFilePath !=null)
				{
					File file = null;
					BufferedWriter wrt = null;
					try
					{
						file = new File(alarmFilePath);
						// The alarm file must already exist. It is overwritten rather than
						// appended, so it keeps only the latest alarm, with the message's newline
						// turned into a tab.
						if(file.exists() && logLevel<=alarm_Level) {
							wrt= new BufferedWriter(new FileWriter(file));
							wrt.write("/alarm\t"+logFile.getName()+"\t"+alarmFamily+"\t"+
									str2W.replaceAll("\n","\t"));
						}
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
					finally
					{
						try
						{
							if(wrt != null)
								wrt.close();
						}
						catch (IOException ioex)
						{
							ioex.printStackTrace();
						}
					}

				}
				FileWriter wrt2 = null;
				try {
					wrt2 = new FileWriter(logFile, true);
					wrt2.write(str2W);
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					try {
						if ( wrt2 != null) wrt2.close();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}

			} else {
				// Filtered messages below VERB touch or create the day's file to keep the
				// heartbeat alive; VERB and above leave no trace.
				if (logLevel<VERB)
					if(logFile.exists()){
						logFile.setLastModified(now.getTimeInMillis());
					}
					else{
						// creates the empty log file so that watchDog sees activity
						FileWriter logWriter = null;
						try {
							logWriter = new FileWriter(logFile,true);
						} catch (FileNotFoundException e) {
							System.err.println("log_srvMsg"+"logWriter write : "+logFile.getPath()+" ex : "+e.getLocalizedMessage());
						}catch (IOException e) {
							System.err.println("log_srvMsg"+"logWriter write : "+logFile.getPath()+" ex : "+e.getLocalizedMessage());
						}
						finally {
							try {
								logFile.setWritable(true);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
							try {
								if (logWriter != null)
									logWriter.close();
							} catch (IOException exception) {
								exception.printStackTrace();
							}
						}
					}
			}
		} else {
			System.err.println("log_srvMsg:"+family+":"+descriptor+":"+logLevel+":"+msg);
		}
	}

	private void loadLevels(String family) {
		BufferedReader reader;
		// A missing logParam is created empty, which leaves both levels at INFO.
		File paramFile = new File(basePath+"/dbf/logParam");
		if (!paramFile.exists())
			try {
				System.out.println("log_srvMsg: logParamFile"+paramFile.getPath()+" doesn't exist, creating one");
				paramFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			log_Level=INFO;
			alarm_Level=INFO;
			reader = null;

			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(paramFile)));
			} catch (FileNotFoundException e) {
				System.err.println("log_srvMsg"+" logParamFile : "+paramFile.getPath()+" ex : "+e.getLocalizedMessage());
			}
			try {
				String lineContent;
				// Each line is family, log level and alarm level separated by tabs, and a later
				// matching line overrides an earlier one. A short or non-numeric line, or a reader
				// that failed to open, throws into the catch below, ending the loop and keeping
				// what was set so far.
				while ((lineContent=reader.readLine())!=null) {
					String[] lArray= lineContent.split("\t");
					if (family.equals(lArray[0])) {
						log_Level = Integer.parseInt(lArray[1]);
						alarm_Level = Integer.parseInt(lArray[2]);
					}
				}
			} catch (Exception e) {
				System.err.println("log_srvMsg"+"logParamFile read : "+paramFile.getPath()+" ex : "+e.getLocalizedMessage());
			}
			finally {
				try {
					// If opening failed, reader is null and there is nothing to close.
					if (reader != null) reader.close();
				} catch (IOException e) {
					System.err.println("log_srvMsg"+"logParamFile close : "+paramFile.getPath()+" ex : "+e.getLocalizedMessage());
				}
			}
	}

	/**
	 * 
	 * @param family
	 * @param descriptor
	 * @param logLevel
	 * @param ex
	 * 
	 */
	public void log_srvMsg(String family, String descriptor, int logLevel, Exception ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		// The stack trace becomes a multi-line message, filtered and written like any text
		// message.
		log_srvMsg(family, descriptor, logLevel, sw.toString());
	}


	/**
	 * 
	 * @param family
	 * @param descriptor
	 * @param logLevel
	 * @param th
	 * 
	 */	

	public void log_srvMsg(String family, String descriptor, int logLevel, Throwable th) {
		// Covers Throwables that are not Exceptions; Exception arguments resolve to the overload
		// above.
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		log_srvMsg(family, descriptor, logLevel, sw.toString());
	}

	public String getBasePath() {
		return basePath;
	}




}
