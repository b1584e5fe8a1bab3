/*
 * Wraps a local JGit working copy at location, tied to repositoryURI, behind boolean methods that
 * log failures instead of throwing checked exceptions. cloneOrPull creates or refreshes the copy.
 * Changes are then published by calling add, commit and push in that order. Each method opens the
 * repository afresh from location and closes it through try-with-resources, so no handle is kept
 * between calls. The stored username and password feed clone, pull and push, while add and commit
 * use no credentials.
 */
package org.quateria.contractManager;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.quateria.util.Logger;

public class GitManager
{
	private String repositoryURI ;

	private Logger logger ;
	
	/**
	 * location is the working-copy directory that every method opens by path; username and
	 * password are passed to the remote as plain credentials.
	 */
	private String username, password, location ;
	
	public GitManager(String repositoryURI, String location, Logger logger, String username, String password) 
	{
		super();
		this.repositoryURI = repositoryURI;
		this.logger = logger ;
		this.username = username ;
		this.password = password ;
		this.location = location ;
	}

	public boolean pull()
	{
		logger.log_srvMsg("GitManager", "Client", Logger.INFO, location+"already exist. Trying to pull " + repositoryURI + "...") ;
		// Git.open fails if location holds no repository; any exception, runtime ones included, is
		// logged and turns into false.
		try (Git localRepo = Git.open(new File(location)))
		{
			PullCommand pull = localRepo.pull();
			pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password)) ;
			pull.call() ;
			logger.log_srvMsg("GitManager", "Client", Logger.INFO, "QuateriaScriptsTest is up to date") ;
			return true ; 
		}
		catch (Exception e)
		{
			logger.log_srvMsg("GitManager", "Client", Logger.ERR, e) ;
			return false ;
		}
	}
	
	public boolean cloneOrPull()
	{
		try {
			logger.log_srvMsg("GitManager", "Client", Logger.INFO, "Trying to clone " + repositoryURI + "...") ;
			// The cloned Git handle is closed at once; later calls reopen the directory by path.
			Git 
			.cloneRepository()
			.setURI(repositoryURI)
			.setDirectory(new File(location))
			.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
			.call()
			.close();
			logger.log_srvMsg("GitManager", "Client", Logger.INFO, "Clone "+repositoryURI+" done.") ;
			return true ;
		} catch(JGitInternalException e0) {
			return pull() ;
		} catch(GitAPIException e) {
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e) ;
			return false ;
		}
	}
	
	public boolean add(String filepattern) 
	{
		try (Git localRepo = Git.open(new File(location)))
		{
			AddCommand c = localRepo.add();
			c.addFilepattern(filepattern) ;
			c.call() ;
			return true ;
		} 
		catch (Exception e) 
		{
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e) ;
			return false ;
		}
	}
	
	/**
	 * The username argument shadows the field of the same name and is written as both author and
	 * committer with an empty e-mail.
	 */
	public boolean commit(String message, String username)
	{
		try (Git localRepo = Git.open(new File(location)))
		{
			CommitCommand c = localRepo.commit() ;
			c.setAuthor(username, "") ;
			c.setCommitter(username, "") ;
			c.setMessage(message) ;
			c.call() ;
			return true ;
		} 
		catch (GitAPIException | IOException e) 
		{ 
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e) ;
			return false ;
		}
	}
	
	public boolean push()
	{
		try (Git localRepo = Git.open(new File(location)))
		{
			PushCommand c = localRepo.push() ;
			c.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password)) ;
			c.call() ;
			return true ;
		} 
		catch (GitAPIException | IOException e) 
		{
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e) ;
			return false ;
		}
	}

	public String getRepositoryURI() {
		return repositoryURI;
	}

	public void setRepositoryURI(String repositoryURI) {
		this.repositoryURI = repositoryURI;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
