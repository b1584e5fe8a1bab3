/*
 * Stores messages as tab-separated lines in per-day files under filesPath/histo and reads them
 * back by sequence, date range or page. histo_srvMsg appends a line only when the message's
 * sequence directly follows the last one kept for its cachePath. It does so by moving the day file
 * into a parallel "histo.tmp" tree, appending there and moving it back. fileSequences maps each
 * day file to the last sequence it holds, so sequence lookups can skip older files. Searches copy
 * matching lines into a per-user file under histo_requests, and searchPositions holds each user's
 * line offset for paging through it with getSearchData. Every file access for a cachePath goes
 * through that cachePath's own read-write lock, created on first use by ensureLock.
 */
package org.quateria.cache.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;
import org.quateria.util.files.FileUtils;

/**
 * Locks, sequence maps and search positions belong to each instance, while the logger field is
 * static and is reassigned by every constructor call that gets a non-null path.
 */
public class History {
	// directory of the history files (filesPath/histo)
	private File histoDir = null;
	// directory of the search result files (filesPath/histo_requests)
	private File searchDir = null;

	public static final String TYPE_JSON      = "json";
	public static final String TYPE_STRING    = "string";
	public static final String TYPE_BYTEARRAY = "bytearray";

	/**
	 * Root directory. The constructor builds histo and histo_requests beneath it; setFilesPath
	 * changes only this field and leaves histoDir, searchDir and logger as they were.
	 */
	public String filesPath = null;
	public File   logParamFile;

	public static Logger logger;

	/**
	 * Formats the six-digit day suffix (two-digit year, month, day) that ends each history file
	 * name; getMsgByDate and findFilesBetweenDates build and parse names with it.
	 */
	public DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	/**
	 * The first column of each history line is expected in this HHmmss form, because the
	 * date-range search parses it appended to the file's day suffix.
	 */
	public DateFormat timeFormat = new SimpleDateFormat("HHmmss");

	/**
	 * Per user, the index of the line in that user's search file where the next "next" page
	 * starts. It is created only when the constructor gets a non-null path.
	 */
	private HashMap<String,Integer>   searchPositions;
	/**
	 * Per cachePath, the last sequence written, or -1 when no history file held one. It is loaded
	 * from disk on the first write and kept current after each successful write.
	 */
	private HashMap<String,Long>      lastSequences = new HashMap<String,Long>();

	/**
	 * One lock object per cachePath, filled only inside the synchronized ensureLock.
	 */
	private HashMap<String,ReadWriteLock> locks = new HashMap<String,ReadWriteLock>();
	/**
	 * Write halves of the per-cachePath locks; only histo_srvMsg takes them.
	 */
	private ConcurrentHashMap<String,Lock>       writeLocks = new ConcurrentHashMap<String,Lock>();
	private ConcurrentHashMap<String,Lock>       readLocks = new ConcurrentHashMap<String,Lock>();
	/**
	 * Key is a history file's path relative to histoDir; value is the sequence on that file's last
	 * line. findFilesFromSequence filters on it without opening any files.
	 */
	private ConcurrentHashMap<String,Long>      fileSequences = new ConcurrentHashMap<String,Long>();

/***********************************************************************************************************************************
 * HISTORY
 * 
 * History is used to save and reload messages. 
 * 
 * Messages are saved in text files organized by base name, cache path and day. 
 * 
 * Methods:
 *   - findFiles: search and order files based on base name, cache path and suffix
 * 
 *   - readMessageFile: read a history file and parse each line into a KMsg. 
 *   
 *   - getSearchData: return the next or previous page of messages from the search file of a user.
 *   
 *   - getFirstSearch: return the first n messages of a search
 *********************************************************************************************************************************/

	public History() throws Exception {
	}
	
	public History(String filesPath) {
		this.filesPath = filesPath;

		// With a null path nothing below runs, so the directories, the search map and
		// fileSequences stay unset or empty.
		if(this.filesPath != null) {
			this.logger = new Logger(this.filesPath);

			// For files history
			this.histoDir = new File(this.filesPath + "/histo");
			if(!this.histoDir.exists()) this.histoDir.mkdirs();

			// For search history, search in cache is erase by new searches
			this.searchDir = new File(this.filesPath + "/histo_requests");
			if(!this.searchDir.exists()) this.searchDir.mkdirs();

			// The index file lives in the same tree but is not a message file, so the scan below
			// leaves it out.
			File indexFile = new File(this.filesPath + "/histo/histo.index");

			this.searchPositions   = new HashMap<String,Integer>(); // used to get a page of data in the search history

			try {
				// The ".*" pattern lets the finder accept every path it walks; the loop below
				// keeps regular files that are not yet in fileSequences.
				FileUtils.Finder finder  = new FileUtils.Finder(".*");
				Files.walkFileTree(histoDir.toPath(), finder);
				List<Path> list = finder.get();
				// Sorting puts the day files of one cachePath in name order, which matches day
				// order because the suffix is yyMMdd.
				Collections.sort(list);
				for(Path path : list) {
					if((path.toFile().isFile() && !fileSequences.containsKey(histoDir.toPath().relativize(path).toString())) && (path.compareTo(indexFile.toPath()) != 0)) {
						String lastLine = FileUtils.readLastLine(path.toFile());
						// The second tab-separated column is the sequence; a last line
						// "101530\t42\t41\t..." records 42 for this file.
						long sequence = Long.parseLong(lastLine.split("\t")[1]);
						fileSequences.put(histoDir.toPath().relativize(path).toString(), sequence);
						logger.log_srvMsg("NodeLib", "History", Logger.INFO, "new index: " + path.toString());
					}
				}
			} catch (IOException e) {
				// Only logged, so the instance is still built, with whatever entries were recorded
				// before the failure.
				logger.log_srvMsg("NodeLib", "History", Logger.INFO, "init HISTORY error=" + e.getMessage());
			}

			logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY histoDir=" + histoDir);
			logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY searchDir=" + searchDir);
		}

	}

	public void setFilesPath(String filesPath) {
		this.filesPath = filesPath;
	}

	/**
	 * Write a message in a history file by days
	 * baseName: directory 
	 * cachePath: path in the directory to store message
	 * msg: message to save
	 */
	public synchronized boolean histo_srvMsg(String baseName, String cachePath, KMsg msg) {
		// Returns true only once the line has been appended and the file moved back into histoDir;
		// any failure before that returns false and leaves lastSequences unchanged.
		boolean result = false;
		logger.log_srvMsg("NodeLib","History", Logger.DEBUG,"histo_srvMsg cachePath=" + cachePath + " seq=" + msg.getSequence());

		BufferedWriter bw = null;
		String msgWrite;

		// The last sequence is read from disk only once per cachePath and then kept in memory.
		// Each successful write updates it; writers are serialized, so two messages can't both
		// pass the check below with the same sequence.
		if(this.lastSequences.get(cachePath) == null) {
			// getLastSequence gives -1 when there are no files, so the first message accepted for
			// a new cachePath must have sequence 0.
			this.lastSequences.put(cachePath, getLastSequence(baseName, cachePath));
		}

		// The Long from the map is unboxed, so this is a numeric comparison: with a stored last of
		// 41, only sequence 42 is accepted, and both duplicates and gaps are rejected.
		if(this.lastSequences.get(cachePath) != (msg.getSequence()-1)) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg ERR SEQ last sequence = " + lastSequences.get(cachePath)
					+ " msg sequence = " + msg.getSequence() + " cachePath=" + cachePath);
			return false;
		}

		// baseName and cachePath are joined with no separator added, then "." and the message's
		// date property, giving the day file relative to histoDir.
		File file = new File(this.histoDir, baseName + cachePath + "." +msg.getProp("date"));
		// Same relative path, but inside the sibling directory histoDir + ".tmp", so the move
		// below stays within one tree layout.
		File fileTmp = new File(this.histoDir + ".tmp", baseName + cachePath + "." + msg.getProp("date"));

		File fileParent = file.getParentFile();
		File fileTmpParent = fileTmp.getParentFile();
		// line: time + tab + sequence + tab + previous + tab + key + tab + base64 message
		try {
			// The lock is taken inside the try, so the finally's unlockWrite releases it on every
			// path, and readers of this cachePath are held off for the whole move, append and move
			// back.
			ensureLock(cachePath);
			this.writeLocks.get(cachePath).lock();

			// Throws IOException when the name resolves outside histoDir (for example through ".."
			// segments); that is caught below and the method returns false.
			inside(this.histoDir, file);
			inside(new File(this.histoDir + ".tmp"), fileTmp);

			if(!fileParent.exists()) {
				fileParent.mkdirs();
			}
			if(!fileTmpParent.exists()) {
				fileTmpParent.mkdirs();
			}

			// The current day file is moved aside so the append happens on the tmp copy; on the
			// first message of a day there is nothing to move and the append creates the file.
			if(file.exists()) {
				Files.move(file.toPath(), fileTmp.toPath(),StandardCopyOption.ATOMIC_MOVE);
			}

			// The type is set before serialization, so the stored bytes carry PUB whatever type
			// the message arrived with.
			msg.setType(KMessage.PUB);

			// Base64 keeps tabs and newlines out of the payload column, so split("\t") yields five
			// columns and readLine sees one message per line.
			msgWrite = msg.getProp("time")
					+"\t"+msg.getSequence()
					+"\t"+msg.getPrevious()
					+"\t"+msg.getKey()
					+"\t"+Base64.getEncoder().encodeToString(msg.getByteArray())+"\n";

			// Append mode keeps the lines moved over from the existing day file.
			bw = new BufferedWriter(new FileWriter(fileTmp, true));
			bw.write(msgWrite);
			// Closing here flushes the buffer before the move; the second close in finally has no
			// further effect.
			bw.close();

			Files.move(fileTmp.toPath(), file.toPath(),StandardCopyOption.ATOMIC_MOVE);

			// Recorded under the same relative name as the file path, so findFilesFromSequence
			// finds the new file as holding at least this sequence.
			this.fileSequences.put(baseName + cachePath + "." +msg.getProp("date"), msg.getSequence());
			this.lastSequences.put(cachePath, msg.getSequence());
			result = true;
		} 
		catch (Exception e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg Exception baseName=" + baseName + " cachePath=" + cachePath);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		finally {
			if (bw != null) {
				try {
					bw.close();
				}
				catch (IOException e) {
					logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg IOException baseName=" + baseName + " cachePath=" + cachePath);
					logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);
				}
			}
			unlockWrite(cachePath);
		}
		return result;
	}
    
    
/************************************************************************************************************************
 * GET LAST SEQUENCE
 * Reading last file to get last sequence
 ***********************************************************************************************************************/
	private long getLastSequence(String baseName, String cachePath) {
		// The read lock stays held across findFiles, whose own read lock is reentrant on the same
		// cachePath.
		try {
			lockRead(cachePath);
			// findFiles returns files sorted by day, so the last entry holds the newest line.
			List<Path> result = findFiles(baseName, cachePath, ".*");
			// -1 means "no message yet", which makes the next accepted sequence 0.
			if(result.isEmpty()) return -1;
			try {
				String lastLine = FileUtils.readLastLine(result.get(result.size()-1).toFile());
				if(lastLine == null) return -1;
				return Long.parseLong(lastLine.split("\t")[1]);            
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSequence IOException baseName=" + baseName + " cachePath=" + cachePath);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSequence IOException baseName=" + baseName + " cachePath=" + cachePath);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);	          
		}
		finally {
			unlockRead(cachePath);
		}

		return -1;
	}

	
/************************************************************************************************************************
 * GET LAST HASH
 * Reading last file to get last hash
 ***********************************************************************************************************************/
	public byte[] getLastHash(String baseName, String cachePath) {
		try {
			// Files are listed before the read lock is taken; the lock only covers reading the
			// newest file.
			List<Path> result = findFiles(baseName, cachePath, ".*");
			if(result.isEmpty()) {
				// With no history, this zero array is returned, the same value checkAllHashs seeds
				// its chain with.
				return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
			}
			try {
				lockRead(cachePath);
				String lastLine = FileUtils.readLastLine(result.get(result.size()-1).toFile());
				if(lastLine == null) {
					return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
				}
				// The fifth column is decoded and rebuilt into a message so its stored check value
				// can be returned.
				KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(lastLine.split("\t")[4])));
				return msg.getCheck();
			} 
			finally {
				unlockRead(cachePath);
			}
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastHash IOException baseName=" + baseName + " cachePath=" + cachePath);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);	          
		}

		return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	}

	
/************************************************************************************************************************
 * GET MESSAGE FROM SEQUENCE
 * Searching the message sequence in all history files
 ***********************************************************************************************************************/
	public KMsg getMsgFromSequence (String baseName, String cachePath, long sequence) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,"getMsgFromSequence baseName=" + baseName + " cachePath=" + cachePath + " sequence=" + sequence);
		
		BufferedReader histoReader = null;
		try {
			// Only files whose last sequence is at least the wanted one are listed, oldest first,
			// so the first file holding it is reached before later ones.
			List<Path> filePaths = findFilesFromSequence(baseName, cachePath, sequence);
			
			for(int i=0; i<filePaths.size(); i++) {
				try {
					lockRead(cachePath);
					histoReader = new BufferedReader(new FileReader(filePaths.get(i).toString()));
					String      histoLine;

					while((histoLine = histoReader.readLine()) != null) {
						String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message
						// Compared as text against the decimal form, so sequence 42 matches a
						// column reading exactly "42".
						if(tabHisto[1].equals(String.valueOf(sequence))) {
							KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4])));
							// Returning from here still runs the inner finally, which releases the
							// read lock for this file.
							histoReader.close();
							return msg;
						}
					}
					
					histoReader.close();
					histoReader = null;
				}
				finally {
					unlockRead(cachePath);
				}
			}
		} 
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "getMsgFromSequence IOException baseName=" + baseName + " cachePath=" + cachePath + " sequence=" + sequence);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);	
		} 
		finally {
			if (histoReader != null){
				try {
					histoReader.close();
				} 
				catch (IOException e) {
					logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "getMsgFromSequence IOException during histoReader.close baseName="
							+ baseName + " cachePath=" + cachePath + " sequence=" + sequence);
					logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);
				}
			} 
		}
		// Reached when no file holds the sequence or when reading failed.
		return null;
	} 
		
		
/************************************************************************************************************************
 * GET MESSAGE FROM SEQUENCE
 * Searching all messages between two sequences in all history files
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getMsgFromSequence (String baseName, String cachePath, long fromSequence, long toSequence, String userId) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,"getMsgFromSequence baseName=" + baseName + " cachePath=" + cachePath
				+ " fromSequence=" + fromSequence + " toSequence=" + toSequence + " userId=" + userId);
		
		boolean end = false;
		ArrayList<KMsg> result = new ArrayList<KMsg>();
		
		FileWriter histoWriter = null;
		BufferedReader histoReader = null;
		FileReader fr = null;
		
		try {
			// One search file per user, truncated by the false flag, so each new search replaces
			// that user's previous results.
			File searchFile = inside(searchDir, new File(searchDir, userId));
			histoWriter = new FileWriter(searchFile, false);
			// Holds the last line written; it stays empty only when no line fell in the range.
			String oldValue = "";
			// Removing the position first means a search that finds nothing, or fails, leaves the
			// user with no page to read.
			this.searchPositions.remove(userId);
			
			// Files whose last sequence is below fromSequence hold nothing in range and are
			// skipped.
			List<Path> filePaths = findFilesFromSequence(baseName, cachePath, fromSequence);
			
			String      histoLine;
			for(int i=0; !end && (i<filePaths.size()); i++) {
				try {
					lockRead(cachePath);
					fr = new FileReader(filePaths.get(i).toString());
					histoReader = new BufferedReader(fr);

					while (!end && (histoLine = histoReader.readLine()) != null) {
						String[] histoTab = histoLine.split("\t"); // time; sequence; previous; key; message

						long sequenceLong = Long.parseLong(histoTab[1]);
						if(sequenceLong >= fromSequence && sequenceLong <= toSequence) {
							oldValue =  histoLine+"\n";
							histoWriter.write(oldValue);
						}
						else if(sequenceLong > toSequence) {
							end = true;
						}
					}

					histoReader.close();
					histoReader = null;
				}
				finally {
					unlockRead(cachePath);
				}
			}

			// Closed before getSearchData reopens the file, so the copied lines are on disk when
			// the first page is read.
			histoWriter.close();
			if (!oldValue.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				result = this.getSearchData("next", 20, userId);
			}
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException baseName=" + baseName + " cachePath=" + cachePath
					+ " fromSequence=" + fromSequence + " toSequence=" + toSequence);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		finally {
			try {
				if (histoWriter!=null) {
					histoWriter.close();
				}
				if (histoReader!=null) {
					histoReader.close();			
				}
				if (fr!=null) {
					fr.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException during close baseName=" + baseName
						+ " cachePath=" + cachePath + " fromSequence=" + fromSequence + " toSequence=" + toSequence);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}

		}

		//no message return lastPage
		if (result.size() == 0) {
			// When nothing was found, or reading failed, the caller gets the latest page of the
			// history instead of an empty list.
			result = getLastPage(baseName, cachePath, 20, false);
		}

		return result;
	} 
	
	
/************************************************************************************************************************
 * GET LAST MESSAGE PAGE
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getFromLastSequence (String baseName, String cachePath, int pageSize, boolean sortedAscending) {
		// Gathers up to pageSize messages starting from the newest file and moving to older ones.
		ArrayList<KMsg> result = new ArrayList<KMsg>();
		
		try {
			List<Path> filePaths = findFiles(baseName, cachePath, ".*");

			int i = 0;
			// The index counts back from the end: i = 0 is the newest file, i = 1 the one before
			// it.
			while ((result.size() < pageSize) && (i<filePaths.size())) {
				if (!sortedAscending) {
					List<KMsg> newResult = new ArrayList<KMsg>();
					// Asks each older file only for the shortfall: with pageSize 20 and 8 already
					// gathered, the next file is asked for 12. Its messages go in front of those
					// gathered so far.
					newResult.addAll(readLastMessages(filePaths.get(filePaths.size()-i-1).toFile(), pageSize - result.size(), false));
					newResult.addAll(result);
					result = new ArrayList<KMsg>(newResult);
				}
				else {
					// In ascending mode each older file's messages are appended after those
					// already gathered.
					result.addAll(readLastMessages(filePaths.get(filePaths.size()-i-1).toFile(), pageSize - result.size(), true));
				}
				i++;
			}
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getFromLastSequence IOException baseName=" + baseName + " cachePath=" + cachePath);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return result;
	}
	

	
/************************************************************************************************************************
 * GET ALL MESSAGE FROM SEQUENCE
 ***********************************************************************************************************************/
	public void getAllMsgFromSequence (String baseName, String cachePath, long fromSequence, HistoryCallback callback) {
		// Delivers every message with sequence at least fromSequence to the callback, file by
		// file; with a null callback the files are still read but nothing is delivered.
		BufferedReader histoReader = null;
		try {
			// Files whose last sequence is below fromSequence are never opened.
			List<Path> filePaths = findFilesFromSequence(baseName, cachePath, fromSequence);

			for(int i=0;i<filePaths.size();i++) {
				try {
					lockRead(cachePath);
					histoReader = new BufferedReader(new FileReader(filePaths.get(i).toString()));
					String      histoLine;

					while((histoLine = histoReader.readLine()) != null) {
						String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message
						long sequenceLong = Long.parseLong(tabHisto[1]);
						if(sequenceLong >= fromSequence) {
							if (callback != null) {
								callback.onMessageReaded(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4]))));
							}
						}
					}

					// Closing here leaves the finally's close as a repeat on an already closed
					// reader for the last file.
					histoReader.close();
				}
				finally {
					unlockRead(cachePath);
				}
			}

		} 
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getAllMsgFromSequence IOException baseName=" + baseName + " cachePath=" + cachePath
					+ " fromSequence=" + fromSequence);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);	
		} 
		finally {
			try {
				if (histoReader!=null) {
					histoReader.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getAllMsgFromSequence IOException during close baseName=" + baseName
						+ " cachePath=" + cachePath + " fromSequence=" + fromSequence);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}
	} // getAllMsgFromSequence

	
/************************************************************************************************************************
 * READ LAST MESSAGE 
 * return n last Messages from file
 ***********************************************************************************************************************/
	private static ArrayList<KMsg> readLastMessages (File file, int MaxNumberOfMessage, boolean sortedAscending) {
			// Reads at most MaxNumberOfMessage lines from the end of the file, then decodes the
			// fifth column of each.
			ArrayList<String> lines = FileUtils.readLastLines(file, MaxNumberOfMessage);
			
			ArrayList<KMsg> messages = new ArrayList<KMsg>();
			for (String line: lines) {
				messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]))));
			}

			// Reversed only when descending order is asked for, so each file's chunk can be placed
			// in front of older results by the caller.
			if (!sortedAscending) {
				Collections.reverse(messages);
			}
			return messages;
	}

	
/************************************************************************************************************************
 * GET NEXT MESSAGE PAGE
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getNext(String baseName, String cachePath, long fromSequence, int maxMessages) {
		// Scans files oldest first and collects the first maxMessages messages whose sequence is
		// above fromSequence.
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,"getNext baseName=" + baseName + " cachePath=" + cachePath
				+ " fromSequence=" + fromSequence + " n=" + maxMessages);
		
		boolean add = false;
		ArrayList<KMsg> result = new ArrayList<KMsg>();

		BufferedReader histoReader = null;

		try {
			List<Path> filePaths = findFiles(baseName, cachePath, ".*");

			// add turns true once the page is full and stops both this loop and the line loop.
			for(int i=0; (!add) && (i<filePaths.size()); i++) {
				try {
					lockRead(cachePath);
					histoReader = new BufferedReader(new FileReader(filePaths.get(i).toString()));
					String histoLine;

					while ((!add) && (histoLine = histoReader.readLine()) != null) {
						String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message

						long msgSequence = Long.parseLong(tabHisto[1]);

						// Strictly greater: with fromSequence 40 and maxMessages 3 the page is 41,
						// 42, 43.
						if(msgSequence > fromSequence) {
							result.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4]))));
						}
						// Checked after each line, so reading stops as soon as the page holds
						// maxMessages messages.
						if(result.size() == maxMessages) {
							add = true;
						}
					}

					histoReader.close();
					histoReader = null;
				}
				finally {
					unlockRead(cachePath);
				}
			}
		} 
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "getNext IOException baseName=" + baseName + " cachePath=" + cachePath
					+ " fromSequence=" + fromSequence + " n=" + maxMessages);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);	
		} 
		finally {
			try {
				if (histoReader!=null) {
					histoReader.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "getNext IOException during close baseName=" + baseName + " cachePath=" + cachePath
						+ " fromSequence=" + fromSequence + " n=" + maxMessages);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);	
			}
		}
		
		if (result.size() == 0) {
			// When nothing follows fromSequence, for example when it is already the newest
			// sequence, the latest page is returned instead.
			result = getLastPage(baseName, cachePath, maxMessages, false);
		}

		return result;
	} 
	
	
/************************************************************************************************************************
 * GET PREVIOUS MESSAGE PAGE
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getPrevious(String baseName, String cachePath, long fromSequence, int maxMessages) {
		// Reads every message from the oldest file up to and including fromSequence, then keeps at
		// most maxMessages of those before it.
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,"getNext baseName=" + baseName + " cachePath=" + cachePath
				+ " fromSequence=" + fromSequence + " n=" + maxMessages);
		
		boolean add = false;
		ArrayList<KMsg> result = new ArrayList<KMsg>();

		BufferedReader histoReader = null;

		try {
			List<Path> filePaths = findFiles(baseName, cachePath, ".*");

			for(int i=0; !add && (i<filePaths.size()); i++) {
				try {
					lockRead(cachePath);
					histoReader = new BufferedReader(new FileReader(filePaths.get(i).toString()));
					String histoLine;

					while (!add && (histoLine = histoReader.readLine()) != null) {
						String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message

						long msgSequence = Long.parseLong(tabHisto[1]);
						// Every line is kept until fromSequence is reached, because how many
						// precede it is unknown until then; the message at fromSequence is dropped
						// below.
						result.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4]))));
						if(msgSequence == fromSequence) {
							add = true;
						}
					}
					histoReader.close();
					histoReader = null;
				}
				finally {
					unlockRead(cachePath);
				}
			}
		} 
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "getPrevious IOException baseName=" + baseName + " cachePath=" + cachePath
					+ " fromSequence=" + fromSequence + " n=" + maxMessages);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);	
		} 
		finally {
			try {
				if (histoReader!=null) {
					histoReader.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "getPrevious IOException during close baseName=" + baseName + " cachePath=" + cachePath
						+ " fromSequence=" + fromSequence + " n=" + maxMessages);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR,  e);	
			}
		}

		// An unknown fromSequence gives an empty page rather than the whole history read so far.
		if (!add) {
			result = new ArrayList<KMsg>();
		}
		else {
			// This keeps at most maxMessages messages just before fromSequence and leaves out the
			// fromSequence message itself. For example, with 30 collected and maxMessages 10,
			// indices 19 to 28 are kept.
			result = new ArrayList<KMsg>(result.subList(Math.max(0, result.size()-1-maxMessages), result.size()-1));
		}

		return result;
	} 
	
	
/************************************************************************************************************************
 * GET LAST MESSAGE PAGE
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getLastPage(String baseName, String cachePath, int pageSize, boolean sortedAscending) {
		// Builds the latest page, aligned to page boundaries counted from sequence 0.
		ArrayList<KMsg> result = new ArrayList<KMsg>();
		
		try {
			List<Path> filePaths = findFiles(baseName, cachePath, ".*");

			// Starts at the newest file and steps back one file per pass until at least pageSize
			// messages are held or the files run out.
			int i = filePaths.size() - 1;
			while ((result.size() < pageSize) && (i >= 0)) {
				if (!sortedAscending) {
					// Files are read from newest to oldest until at least pageSize messages are
					// gathered, older ones in front. The result can hold more than pageSize.
					List<KMsg> newResult = new ArrayList<KMsg>();
					newResult.addAll(readMessageFile(cachePath, filePaths.get(i--).toString(), sortedAscending));
					newResult.addAll(result);
					result = new ArrayList<KMsg>(newResult);
				}
				else {
					// readMessageFile reverses a file when passed true, so in this branch each
					// file's messages come newest first and files are appended newest file first.
					result.addAll(readMessageFile(cachePath, filePaths.get(i--).toString(), sortedAscending));
				}
			}
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastPage IOException baseName=" + baseName + " cachePath=" + cachePath);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}

		// Trimming only happens when the gathered list is large enough; with fewer messages
		// everything gathered is returned.
		if (result.size() >= pageSize) {
			long lastSequence = getLastSequence(baseName, cachePath);
			// Size of the last, possibly partial, page: with last sequence 44 and pageSize 20, 45
			// % 20 = 5, so messages 40 to 44; with last sequence 39 the remainder is 0 and a full
			// page of 20 is kept.
			int nbLastPage = (int)((lastSequence + 1) % pageSize);
			if (nbLastPage == 0) {
				nbLastPage = pageSize;
			}
			if (!sortedAscending) {
				// The list is oldest first here, so the newest nbLastPage messages are at its end.
				result = new ArrayList<KMsg> (result.subList(result.size()-nbLastPage, result.size()));
			}
			else {
				// The list is newest first here, so the newest nbLastPage messages are at its
				// front.
				result = new ArrayList<KMsg> (result.subList(0, nbLastPage));
			}
		}
		return result;
	}

	
	/************************************************************************************************************************
	 * GET MESSAGE BY DATE
	 ***********************************************************************************************************************/
	public ArrayList<KMsg> getMsgByDate(String baseName, String cachePath, Date date, String userId) {
		// Copies one whole day file into the user's search file and returns its first page of 20.
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,"getMsgByDate baseName=" + baseName + " cachePath=" + cachePath
				+ " date=" + this.dateFormat.format(date));

		FileWriter histoWriter = null;
		BufferedReader histoReader = null;
		FileReader fr = null;
		ArrayList<KMsg> result = new ArrayList<KMsg>();

		try {
			// One read lock covers the copy of the whole day file.
			lockRead(cachePath);
			File searchFile = inside(searchDir, new File(searchDir, userId));
			histoWriter = new FileWriter(searchFile, false);
			String oldValue = "";
			this.searchPositions.remove(userId);

			String      histoLine;
			// The name is built as histoDir/baseName/cachePath.yyMMdd. A missing day file throws
			// FileNotFoundException, an IOException, so the result stays empty while the search
			// file has already been truncated.
			fr = new FileReader(inside(histoDir, new File(histoDir + "/" + baseName + "/" + cachePath + "." + dateFormat.format(date))));
			histoReader = new BufferedReader(fr);
			while ((histoLine = histoReader.readLine()) != null) {
				oldValue = histoLine + "\n";
				histoWriter.write(oldValue);
			}

			histoWriter.close();
			// An empty day file leaves no search position, so later getSearchData calls for this
			// user return nothing.
			if(!oldValue.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				result = this.getSearchData("next", 20, userId);
			}
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName=" + baseName + " cachePath=" + cachePath
					+ " date=" + this.dateFormat.format(date) + " format error in history");
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		finally {
			try {
				if (histoWriter!=null) {
					histoWriter.close();
				}
				if (histoReader!=null) {
					histoReader.close();			
				}
				if (fr!=null) {
					fr.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException during close baseName=" + baseName
						+ " cachePath=" + cachePath + " date=" + this.dateFormat.format(date) + " format error in history");
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		    // Released after the files are closed, so the whole copy ran under the read lock.
		    unlockRead(cachePath);
		}

		return result;
	}
	
	
	/************************************************************************************************************************
	 * GET MESSAGE BY DATES
	 ***********************************************************************************************************************/
	public ArrayList<KMsg> getMsgByDate(String baseName, String cachePath, Date dateBegin, Date dateEnd, String userId) {
		// Copies every message whose timestamp lies between dateBegin and dateEnd, reading the
		// matching day files in day order, into the user's search file.
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,"getMsgByDate baseName=" + baseName + " cachePath=" + cachePath );
		FileWriter histoWriter = null;
		BufferedReader histoReader = null;
		FileReader fr = null;
		ArrayList<KMsg> result = new ArrayList<KMsg>();

		try {
			File searchFile = inside(searchDir, new File(searchDir, userId));
			histoWriter = new FileWriter(searchFile, false);
			String oldValue = "";
			this.searchPositions.remove(userId);
			boolean end = false;

			List<String> filePaths = findFilesBetweenDates(baseName, cachePath, dateBegin, dateEnd);

			for(int i=0; i<filePaths.size(); i++) {
				try {
					lockRead(cachePath);
					String      histoLine;
					fr = new FileReader(filePaths.get(i));
					histoReader = new BufferedReader(fr);

					// The last dot-separated piece of the path is the day suffix, which is joined
					// with the time column below.
					String[] tabFile = filePaths.get(i).split("\\.");

					while (!end && (histoLine = histoReader.readLine()) != null) {
						String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message
						
						Calendar cal = Calendar.getInstance();
						// Day suffix plus time column make a full yyMMddHHmmss timestamp for the
						// message.
						cal.setTime(new SimpleDateFormat("yyMMddHHmmss").parse(tabFile[tabFile.length - 1] + tabHisto[0]));
						
						Date msgDate = cal.getTime();

						// Each compareTo is negative, zero or positive; with dateBegin not after
						// dateEnd, a non-negative product means dateBegin <= msgDate <= dateEnd,
						// bounds included.
						if(msgDate.compareTo(dateBegin)*dateEnd.compareTo(msgDate) >= 0) {
							oldValue = histoLine + "\n";
							histoWriter.write(oldValue);
						}
						else if(msgDate.compareTo(dateEnd) > 0) {
							end = true;
						}
					}

					histoReader.close();
					histoReader = null;
			    }
			    finally {
				    unlockRead(cachePath);
			    }
			}

			histoWriter.close();
			if (!oldValue.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				result = this.getSearchData("next", 20, userId);
			}
		}
		catch (Exception e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName=" + baseName + " cachePath=" + cachePath);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		finally {
			try {
				if (histoWriter!=null) {
					histoWriter.close();
				}
				if (histoReader!=null) {
					histoReader.close();			
				}
				if (fr!=null) {
					fr.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException during close baseName=" + baseName + " cachePath=" + cachePath);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}
		return result;
	}
	
	
/************************************************************************************************************************
 * GET SEARCH DATA
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getSearchData (String nextOrPrevious, int nbMessages, String userId) {
		// Returns one page of the user's search file and moves the user's position; a user with no
		// recorded position gets an empty list.
		ArrayList<KMsg> result = new ArrayList<KMsg>();
		if(this.searchPositions.containsKey(userId)){
			int position = this.searchPositions.get(userId);

			BufferedReader histoReader = null;

			try {
				histoReader = new BufferedReader(new FileReader(inside(this.searchDir, new File(this.searchDir + "/" + userId))));
				String      histoLine;

				int nbLine = 0;
				boolean add = false;

				if (nextOrPrevious.equalsIgnoreCase("previous")) {

					int positionEnd; // index after the last message of the page
					if(position-nbMessages < nbMessages) {
						positionEnd = nbMessages;
					}
					else {
						positionEnd = position-nbMessages;
					}

					// The position is set before reading, so a following "next" returns the page
					// right after the one shown here.
					this.searchPositions.put(userId, positionEnd);

					while(!add && (histoLine = histoReader.readLine()) != null) {

						if(nbLine >= (positionEnd-nbMessages) && nbLine < positionEnd) {
							String[] tabHisto = histoLine.split("\t");

							KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4])));
							result.add(msg); 
						}

						nbLine++;
						// Reading stops at positionEnd; lines after it are never read.
						if(nbLine == positionEnd) { // after position add only maxMessages
							add = true;
						}
					} // while histoReader
				} // if (nextOrPrevious.equalsIgnoreCase("previous")) 
				else { // next
					int positionEnd;

					// "next" returns lines [position, position+nbMessages) and moves the position
					// to the end of that page, even when the file ends before it.
					positionEnd = position + nbMessages;
					while(!add && (histoLine = histoReader.readLine()) != null) {

						if((nbLine >= position) && (nbLine < positionEnd)) { // copy lines after position
							String[] tabHisto = histoLine.split("\t");

							KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4])));
							result.add(msg); 
						}

						nbLine++;
						if(nbLine == positionEnd) { // after position add only maxMessages
							add = true;
						}
					} /// while 
					
					if (result.size() == 0) {
						// For an empty search file the position is left unchanged and an empty
						// list returned.
						if (nbLine ==0) {
							// empty search file, nothing to return
						}
						else {
							this.searchPositions.put(userId, position - nbMessages);
							result = getSearchData(nextOrPrevious, nbMessages, userId);
						}
					}
					else {
						// The position moves a whole page ahead even when fewer lines were left,
						// which the "previous" branch relies on.
						this.searchPositions.put(userId, positionEnd);
					}

				}
			} // try
			catch (Exception e) {
				// Includes a missing search file or an undecodable line; the position set by the
				// "previous" branch before reading stays in place.
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getSearchData Exception nextOrPrevious=" + nextOrPrevious
						+ " nbMessages=" + nbMessages + " userId=" + userId);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
			finally {
				try {
					if (histoReader!=null) {
						histoReader.close();
					}	
				}
				catch (IOException e) {
					logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getSearchData IOException nextOrPrevious=" + nextOrPrevious
							+ " nbMessages=" + nbMessages + " userId=" + userId);
					logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
				}
			}
		}
		return result;
	} // getSearchData
	
	
/************************************************************************************************************************
 * GET FIRST SEARCH
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getFirstSearch(int nbMessages, String userId){
		this.searchPositions.put(userId, 0);
		return getSearchData("next", nbMessages, userId);
	} // getFirstSearch
    
	
/************************************************************************************************************************
 * GET LAST SEARCH
 ***********************************************************************************************************************/
	public ArrayList<KMsg> getLastSearch(int nbMessages, String userId){
		BufferedReader histoReader = null;
		String      histoLine;
		try {
			histoReader = new BufferedReader(new FileReader(inside(searchDir, new File(searchDir + "/" + userId))));

			int nbLine = 0;
			while((histoLine = histoReader.readLine()) != null) {
				nbLine++;
			}
			// Size of the last, possibly partial, page: 45 lines with 20 per page gives 5, so the
			// position becomes 40; 40 lines gives a full last page and position 20.
			int nbLastPage = nbLine % nbMessages;
			if (nbLastPage == 0) {
				nbLastPage = nbMessages;
			}

			
			// For an empty file this gives a negative position, and the "next" read below finds no
			// lines and returns an empty list.
			this.searchPositions.put(userId, nbLine - nbLastPage);
		}
		catch (Exception e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSearch Exception pageSize=" + nbMessages + " userId=" + userId);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		finally {
			try {
				if (histoReader!=null) {
					histoReader.close();
				}	
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSearch IOException pageSize=" + nbMessages + " userId=" + userId);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}

		// Runs even when counting failed, in which case the user's earlier position, if any, is
		// used.
		return getSearchData("next", nbMessages, userId);
	} // getLastSearch
	

/************************************************************************************************************************
 * GET EXPORT SEARCH
 ***********************************************************************************************************************/
	public KMsg getExportSearch(String userId){
		// Counts the lines of the user's search file and resets that user's position to 0 so
		// paging restarts at the first line.
		BufferedReader histoReader = null;
		int nbLine = 0;
		try {
			histoReader = new BufferedReader(new FileReader(inside(searchDir, new File(searchDir + "/" + userId))));
			String histoLine;

			while((histoLine = histoReader.readLine()) != null) {
				nbLine++;
			}
			searchPositions.put(userId, 0);
		}
		catch (FileNotFoundException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch FileNotFoundException userId=" + userId);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			KMsg msg = new KMsg(0L);
			msg.setKey("exportFileNbLines");
			msg.setBody("0".getBytes());
		}
		catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch IOException userId=" + userId);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			KMsg msg = new KMsg(0L);
			msg.setKey("exportFileNbLines");
			msg.setBody("0".getBytes());
		}
		finally {
			try {
				if (histoReader!=null) {
					histoReader.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch IOException during close userId=" + userId);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}

		// The returned message carries the count reached, which is 0 when the file could not be
		// opened.
		KMsg msg = new KMsg(0L);
		msg.setKey("exportFileNbLines");
		msg.setBody((""+nbLine).getBytes());
		return msg;
	} // getExportSearch
  
    
	/**************************************************************************************************************************************
	 * Find all files by sorted order
	 **************************************************************************************************************************************/  
	private List<Path> findFiles(String baseName, String cachePath, String suffixPattern) throws IOException {
		// The read lock covers the directory walk only; callers take the lock again when they read
		// the listed files.
		try {
			lockRead(cachePath);

			// Directory part of the files' location: histoDir/baseName/cachePath.
			Path dataDir = Paths.get(this.histoDir.toString()+"/"+ baseName, cachePath);
			
			// Backslashes become forward slashes so the pattern compares the same way with either
			// separator; the pattern matches the cachePath name followed by "." and the suffix
			// pattern.
			FileUtils.Finder finder = new FileUtils.Finder(dataDir.toAbsolutePath().toString().replace("\\", "/")+"\\."+suffixPattern);
	        // The walk starts at histoDir, so every history file is tested against the pattern.
	        Files.walkFileTree(this.histoDir.toPath(), finder);
	        List<Path> listPath = finder.get();
			// Sorting by path puts one cachePath's day files in day order, oldest first.
			Collections.sort(listPath);            
			return listPath;
		} 
		finally {
	        unlockRead(cachePath);
		}
	}

	
	/**************************************************************************************************************************************
	 * Find the files whose last sequence is at least the given sequence, by sorted order
	 **************************************************************************************************************************************/  
	private List<Path> findFilesFromSequence(String baseName, String cachePath, Long sequence) {
		// Works only from fileSequences, with no file access and no lock.
		List<Path> listPath = new ArrayList<Path>();

		for (Map.Entry<String, Long> entry : fileSequences.entrySet()) {
			// The stored relative path is baseName + cachePath + "." + day.
			if ((entry.getKey().substring(0, entry.getKey().lastIndexOf('.')).equals(baseName + cachePath)) && (entry.getValue() >= sequence)) {
				listPath.add(Paths.get(this.histoDir.toString(), entry.getKey()));
			}
		}

		// The map has no order, so sorting restores oldest-day-first.
		Collections.sort(listPath);            
		return listPath;
	}

	
	/**************************************************************************************************************************************
	 * Read file and fill a kMessageList
	 **************************************************************************************************************************************/  
		private ArrayList<KMsg> readMessageFile(String cachePath, String filePath, boolean reverse) throws NumberFormatException {                
			// Decodes every line of one file in file order; on an I/O error the messages read so
			// far are returned.
			BufferedReader histoReader = null;
			String histoLine;
			ArrayList<KMsg> result = new ArrayList<KMsg>();
			
			try {
				lockRead(cachePath);
				histoReader = new BufferedReader(new FileReader(filePath));

				while((histoLine = histoReader.readLine()) != null) {
					String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message
					KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(tabHisto[4])));
					result.add(msg); 
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgInFile IOException file=" + filePath);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
			finally {
				try {
					if (histoReader!=null) {
						histoReader.close();
					}	
				}
				catch (IOException e) {
					logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgInFile IOException during close file=" + filePath);
					logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
				}
			    unlockRead(cachePath);
			}
			// True gives the file's messages newest first.
			if (reverse) {
				Collections.reverse(result);
			}
			return result;
		}

		  
	/**
	 * Lists, as sorted absolute paths, the day files for cachePath whose day suffix lies between
	 * the days of dateBegin and dateEnd, both included.
	 */
	private ArrayList<String> findFilesBetweenDates (String baseName, String cachePath, Date dateBegin, Date dateEnd) throws IOException {
		try {
	    	  lockRead(cachePath);

	    	  ArrayList<String> listPath = new ArrayList<String>();
	    	  
	    	  // delete the last dir
	    	  String[] cachePathTab = cachePath.split("/");
	    	  // The last segment of cachePath is the file-name prefix to match; the directory is
	    	  // what remains before it.
	    	  String localCachePath = cachePathTab[cachePathTab.length - 1];
			  // Removes the last occurrence of that segment from cachePath, so "/a/b" yields the
			  // directory histoDir/baseName/a/ and the files are matched against the name "b".
			  File dir = inside(this.histoDir, new File(this.histoDir.getAbsolutePath()+"/"+baseName + cachePath.replaceFirst("(?s)"+localCachePath+"(?!.*?"+localCachePath+")", "")));

			  File[] files = dir.listFiles() ;

			  int n = files.length ;

			  for(int i = 0; i < n; i++) {
				  File file = files[i] ;
				  // Subdirectories hold deeper cachePaths and are skipped.
				  if(file.isDirectory()) {

				  }
				  else {
					  // For a name like "b.yyMMdd", piece 0 is the cachePath segment and piece 1
					  // the day.
					  String[] tabFile = file.getName().split("\\.");

					  try {
						  Date fileDate;
						  
						  fileDate = dateFormat.parse(tabFile[1]);
						  // The range is widened to whole days: dateBegin to the start of its day
						  // and dateEnd to 23:59:59, so a file dated on either end day is
						  // included.
						  Calendar calBegin = Calendar.getInstance();
						  calBegin.setTime(dateBegin);
						  calBegin.set(Calendar.HOUR_OF_DAY, 0);
						  calBegin.set(Calendar.MINUTE,0);
						  calBegin.set(Calendar.SECOND,0);
						  calBegin.set(Calendar.MILLISECOND,0);
						  Calendar calEnd = Calendar.getInstance();
						  calEnd.setTime(dateEnd);
						  calEnd.set(Calendar.HOUR, 23);
						  calEnd.set(Calendar.MINUTE,59);
						  calEnd.set(Calendar.SECOND,59);

						  // Same sign product test as the message filter: a non-negative result
						  // means the file's day lies between the two bounds.
						  if (tabFile[0].equals(localCachePath) && (fileDate.compareTo(calBegin.getTime())*calEnd.getTime().compareTo(fileDate) >= 0)) {
							  listPath.add(file.getAbsolutePath());
						  }
					  }
					  catch (ParseException e) {
						  logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getFilesBetweenDate ParseException baseName=" + baseName + " cachePath=" + cachePath + " fromDate=" + dateBegin + " toDate=" + dateEnd);
						  logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
					  }
				  }
			  }
			  // Absolute paths differ only in the day suffix here, so sorting gives day order.
			  Collections.sort(listPath);
			  return listPath;
			} 
			finally {
	      	  unlockRead(cachePath);
			}
	  }

	/**********************************************************************************************************
	* Check if all messages's hash are correct
	***********************************************************************************************************/
	public boolean checkAllHashs(String baseName, String cachePath) {
		// Replays the history from the oldest file and returns false at the first message whose
		// stored hash or sequence does not follow from the one before.
		BufferedReader histoReader = null;
		try {
		  List<Path> filePaths = findFiles(baseName, cachePath, ".*");
		  // The chain starts from the same zero array getLastHash returns for an empty history,
		  // and from sequence -1 so the first message must be 0.
		  byte[] previousHash = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		  long previousSequence = -1;
		  for(Path path : filePaths) {
			  try {
				  lockRead(cachePath);
				  histoReader = new BufferedReader(new FileReader(path.toString()));
				  String histoLine;
				  while((histoLine = histoReader.readLine()) != null) {
					  String[] tabHisto = histoLine.split("\t"); // time; sequence; previous; key; message
					  KMsg msg = KMsg.setMessage(KMsg.build(Base64.getDecoder().decode(tabHisto[4])));
					  byte[] msgHash = msg.getCheck();
					  // Each stored check is the hash of the message's frames taken with the check
					  // field set to the previous message's hash, so it is swapped in before
					  // rehashing.
					  msg.setCheck(previousHash);
  
					  Hash hashTool = new Hash(msg.getFrames());
					  // The recomputed hash becomes the previous hash for the next line; when the
					  // chain is intact it equals the stored one.
					  previousHash = hashTool.getHash() ;
					  
					  // Sequences must also run without gaps or repeats: 0, 1, 3 fails at 3.
					  if (!Arrays.equals(previousHash, msgHash) || (msg.getSequence() != (previousSequence + 1))) {
						  logger.log_srvMsg("NodeLib", "History", Logger.ERR, "checkAllHashs cachePath: " + cachePath + " uncorrect hash or sequence key: " + msg.getKey() + " sequence: " + msg.getSequence() + " lastSeq: " + previousSequence + " hash:" + Arrays.toString(msgHash) + " lastHash:" + Arrays.toString(previousHash));
						  histoReader.close();
						  return false;
					  }
					  
					  previousSequence = msg.getSequence();
				  }
				  histoReader.close();
				  histoReader = null;
			  }
			finally {
				unlockRead(cachePath);
			}
		  }
		} 
		catch (IOException | NoSuchAlgorithmException e) {
		  logger.log_srvMsg("NodeLib", "History", Logger.ERR,  "checkAllHashs IOException baseName=" + baseName + " cachePath=" + cachePath);
		  logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		  return false;
		}
		finally {
			try {
				if (histoReader!=null) {
					histoReader.close();
				}
			}
			catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "checkAllHashs IOException during close baseName=" + baseName + " cachePath=" + cachePath);
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}
		return true;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the check; Path.startsWith compares
	 * whole name elements, so histo_requests does not count as inside histo. The file is returned
	 * unchanged so calls can be chained.
	 */
	private static File inside(File base, File file) throws IOException {
		if(!file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
			throw new IOException("Path outside of " + base + ": " + file);
		}
		return file;
	}

	/**
	 * There is one ReentrantReadWriteLock per cachePath, and its read and write halves are kept in
	 * the two maps. Entries are created under this instance's lock, so each cachePath gets one.
	 */
	private synchronized void ensureLock(String cachePath) {
		if(this.locks.containsKey(cachePath)) {
			return;
		}

		this.locks.put(cachePath, new ReentrantReadWriteLock());
		ReadWriteLock rwLock   = this.locks.get(cachePath);
		// The halves are stored in concurrent maps so lock and unlock look them up by cachePath
		// without entering this synchronized method.
		this.writeLocks.put(cachePath, rwLock.writeLock());
		this.readLocks.put(cachePath, rwLock.readLock());
	}

	/**
	 * Must follow a lock of the same cachePath by the same thread; ReentrantReadWriteLock throws
	 * IllegalMonitorStateException otherwise.
	 */
	private void unlockWrite(String cachePath) {
		this.writeLocks.get(cachePath).unlock();
	}

	private void lockRead(String cachePath) {
		// The entry is created first so the get below finds a lock. The read lock is reentrant,
		// which lets methods holding it call findFiles, which takes it again.
		ensureLock(cachePath);
		this.readLocks.get(cachePath).lock();
	}

	private void unlockRead(String cachePath) {
		// Each call releases one hold, matching one earlier lockRead by the same thread.
		this.readLocks.get(cachePath).unlock();
	}	
	
} // class History
