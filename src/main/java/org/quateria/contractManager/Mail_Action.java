/*
 * Saves one mail record as a single pipe-separated line of subject, body, to, cc and attachment.
 * The record is written to a file in TMP_PATH and then moved into MAIL_PATH, so a finished file
 * appears there under its final name in one step. Call the five-argument write first: it sets the
 * directories, tmpFile and the fields that write(File) reads.
 */
package org.quateria.contractManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Mail_Action {

	public String Mail_Subject;
	public String MAIL_PATH="/pMaster/mages/mails";
	public String TMP_PATH ="/pMaster/mages/tmp";
	public String Mail_Body;
	public String mailto;
	public String mail_Ccmailid;
	public String fileAttachement;

	BufferedWriter mailWriter;
	private File mailDir;
	private File mailFile;
	private File tmpFile;


	public Mail_Action() {
		super();
	}

	public Mail_Action(String mail_Subject, String mail_Body,String mailtoid,String mailCcid, String fileAttach) {
        super();
		this.Mail_Subject = mail_Subject;
        this.Mail_Body = mail_Body;
		this.mailto = mailtoid;
		this.mail_Ccmailid = mailCcid;
		this.fileAttachement = fileAttach;
    }

	public void setMail_Body(String Mail_Body) {
		this.Mail_Body =Mail_Body;
	}
	public void setMailto(String mailto) {
		this.mailto = mailto;
	}

	public void setMail_Ccmailid(String mail_Ccmailid) {
		this.mail_Ccmailid = mail_Ccmailid;
	}
	/**
	 * Fills the last field of the record, which write takes as its description argument.
	 */
	public void setDescription(String fileAttachement) {
		this.fileAttachement = fileAttachement;
	}
	
	public String getMail_Body() {
		return Mail_Body;
	}
	public String getMailto() {
		return mailto;
	}

	public String getMail_Ccmailid() {
		return mail_Ccmailid;
	}
	public String getfFileAttachement() {
		return fileAttachement;
	}
	@Override
	public String toString() {
		
		// Uses the same layout as the line write(File) saves; a null field appears as the text
		// null.
		return Mail_Subject+"|"+Mail_Body +"|"+mailto+"|"+mail_Ccmailid+"|"+fileAttachement;
	}
	public boolean write(String Mail_Subject, String Mail_Body, String toMail,String mail_Ccmailid, String  description) {
		mailDir = new File(MAIL_PATH);
		if (!mailDir.exists()) {
			mailDir.mkdirs();
		}
		new File(TMP_PATH).mkdirs();
		try {
			// Reserves a unique, empty file in mailDir, named with prefix mage and suffix mail;
			// the later move replaces it.
			mailFile = File.createTempFile("mage", "mail", mailDir);
			// Uses the reserved name inside TMP_PATH so the move keeps that name.
			tmpFile = new File(TMP_PATH, mailFile.getName());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Fields change only after both files are set up, so a failed createTempFile leaves the
		// object as it was.
		this.Mail_Subject= Mail_Subject;
		this.Mail_Body=Mail_Body;
		this.mail_Ccmailid=mail_Ccmailid;
		this.mailto=toMail;
		this.fileAttachement = description;
		return write(mailFile);
	}

	// Writes to the temporary file first, then moves it onto the target
	public boolean write(File file) {
		try {
			mailWriter = new BufferedWriter(new FileWriter(tmpFile));
			mailWriter.write(Mail_Subject+"|"+Mail_Body +"|"+mailto+"|"+mail_Ccmailid+"|"+fileAttachement);
			mailWriter.flush();
			mailWriter.close();
			// Moves across filesystems too; a move that fails throws, and false is returned.
			Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Closes again in case write threw before the earlier close; a second close of a
				// BufferedWriter has no effect.
				if (mailWriter != null) mailWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
}
