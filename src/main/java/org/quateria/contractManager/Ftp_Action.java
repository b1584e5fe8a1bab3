package org.quateria.contractManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.quateria.util.files.FileUtils;

/**
 * Queues FTP instructions by appending one line per call to rcs.rqs in ftpSrvDir. Files to upload
 * are first copied into the spool subdirectory, and the queued line points at that copy.
 */
public class Ftp_Action {

	public String Ftp_Subject ;
	BufferedWriter ftpWriter ;
	private DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss") ;
	private String BASE_NAME="rcs" ;
	private File ftpSrvDir ;
	private File JFTP_FILE, LOCK_FILE, spoolDir;
	/**
	 * Captured once per instance, so every spool name from this object carries the same 12-digit
	 * yyMMddHHmmss stamp. Only the counter i keeps those names apart.
	 */
	private Calendar rightNow = Calendar.getInstance() ;
	private File local_file, spool_file ;
	
	public Ftp_Action(String fileName) {
		ftpSrvDir = new File(fileName) ;
		if ( !ftpSrvDir.exists() ) ftpSrvDir.mkdirs() ;
		JFTP_FILE = new File(ftpSrvDir, "rcs.rqs") ;
		LOCK_FILE = new File(ftpSrvDir, "rcs.lock") ;
		spoolDir = new File(ftpSrvDir, "spool");
		if ( !spoolDir.exists() ) spoolDir.mkdirs() ;
	}
	
	/**
	 * To write a FTP instruction to the &ldquo;rcs.rqs&rdquo; file of the ftpSrv directory
	 * @param User		first field of the instruction
	 * @param Srv		second field of the instruction
	 * @param Command	the command to execute (mget, mput, put, get...)
	 * @param ldir		the local location of the transfering file(s)
	 * @param rdir		the remote location of the transfering file(s)
	 * @param lfile		transfering filename or file extention (*.*)
	 * @param rfile		the remaned filename 
	 * @return true if the instruction was written, false otherwise
	 */
	public boolean write (String User, String Srv, String Command, String ldir, String rdir, String lfile, String rfile) {
		// Without an explicit remote directory or name, the transfer keeps the local directory and
		// file name on the remote side.
		if (rdir == null) rdir = ldir ;
		if (rfile == null) rfile = lfile ;
		
		try {
			// The lock is held across the spool copy and the append. Every later return path
			// deletes LOCK_FILE again.
			FileUtils.lockFile(LOCK_FILE) ;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false ;
		}
		
		local_file = new File(ldir, lfile) ; 
		// Only put and append are spooled, so the queued line refers to a snapshot taken now
		// rather than to a local file that may change before the transfer runs.
		if ( Command.equals("put") || Command.equals("append") ) { 
			if ( ! local_file.exists() ) {
				if( LOCK_FILE.exists() ) LOCK_FILE.delete() ;		
				return false ;
			}
			// 1- spooling
				int i=0 ;
				// The name is "rcs", then the counter, then the timestamp. The counter grows until
				// no file of that name exists in spoolDir.
				spool_file = new File(spoolDir, BASE_NAME+i+dateFormat.format(rightNow.getTime()) );
				while( spool_file.exists() ) {
					spool_file = new File(spoolDir, BASE_NAME+i+dateFormat.format(rightNow.getTime()) );
					i++ ;
				}
				try {
					FileUtils.copy(local_file, spool_file);
				} catch (IOException e1) {
					e1.printStackTrace();
					if( LOCK_FILE.exists() ) LOCK_FILE.delete() ;
					return false ;
				}
			// 2- transfer the spooled copy
			local_file = spool_file ;
			// This makes the "lcd" field point at the spool directory holding the copy.
			ldir = spoolDir.getPath() ;
		}
		
     	try {
			// Open the file for append - create if not exist
     		ftpWriter = new BufferedWriter( new FileWriter(JFTP_FILE, true)) ;  
     	
     		if (Command.equals("reset")) {
		     	ftpWriter.write(
		     			  User + " "
		     			+ Srv + " "
		     			+ Command
		     			+ "\n"
     					);
     		}
     		
     		// Line layout is "User Srv Command lcd ldir cd rdir localPath rfile". For put and
     		// append, localPath is the spool copy.
     		if ( Command.equals("put")
     				|| Command.equals("append")
     				|| Command.equals("get")
     		   ) {
		     	ftpWriter.write(
				     	  User + " " 
				     	+ Srv + " "
				     	+ Command  + " "
				     	+ "lcd" + " " + ldir  + " "
				     	+ "cd" + " " + rdir    + " "
				     	+ local_file.getPath()  + " " + rfile
				     	+ "\n"
				     	);
     		}
     		
     		// These commands carry no target name. A command in none of these groups writes
     		// nothing, yet the method still returns true.
     		if ( Command.equals("mput")
     				|| Command.equals("mget")
     				|| Command.equals("mdelete") 
     				|| Command.equals("delete") 
     		   ) {
		     	ftpWriter.write(
				     	  User + " "  
				     	+ Srv + " "
				     	+ Command  + " "
				     	+ "lcd" + " " + ldir  + " "
				     	+ "cd"  + " " + rdir  + " "
				     	+ local_file.getPath()
				     	+ "\n"
				     	);
     		}
			ftpWriter.flush();
     		ftpWriter.close();
	     	JFTP_FILE.setWritable(true) ;
	     	JFTP_FILE.setReadable(true) ;
	     	LOCK_FILE.delete() ;
	     	
     	} catch (IOException e) {
     		
     		e.printStackTrace();	     	     	
     		if( LOCK_FILE.exists() ) LOCK_FILE.delete() ;
     		
     		return false ;
     	} finally {
     		try {
     			if (ftpWriter != null) ftpWriter.close();
     		} catch (IOException e) {
     			e.printStackTrace();
     		}
     	}

     	return true ;
	}


}
