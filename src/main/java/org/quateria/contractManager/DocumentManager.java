/*
 * Keeps a local git working copy of contract documents and checks files in it against expected
 * SHA-256 signatures. The first sync checks the local file, pulls when the signature differs, and
 * clones or pulls when the file is missing. It returns true only when the file finally matches.
 * The static getSign and checkSign compute the digest for any file path, and ContractManager uses
 * getSign as well.
 */
package org.quateria.contractManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.quateria.util.Logger;

public class DocumentManager {

    private GitManager gitManager;
    private Logger logger;
    private String gitDirectoryPath;

    public DocumentManager(String gitUrl, String repositoryName, String user, String pass, Logger logger) {

        this.logger = logger;
        gitDirectoryPath = logger.getBasePath() + "/git";
        // The repository URI is gitUrl followed directly by the name and ".git", so gitUrl must
        // end where the name starts; repository "docs" is checked out under the logger's base path
        // in git/docs.
        gitManager = new GitManager(gitUrl + repositoryName + ".git", gitDirectoryPath + "/" + repositoryName, logger, user, pass);
    }

    public boolean sync(String scriptName, byte[] docSign) throws NoSuchAlgorithmException, IOException {
        String contractFilePath = getFilePath(scriptName).toString();

        try{
            // A local match returns at once without touching the repository.
            if (checkSign(contractFilePath, docSign)) return true;

            if (!gitManager.pull()) {
                logger.log_srvMsg( "ContractManager", "DocumentManager", Logger.ERR, "pull " + gitManager.getRepositoryURI()+" failed");
                return false;
            }

            if (checkSign(contractFilePath, docSign)) {
                return true;
            } else {
                logger.log_srvMsg( "ContractManager", "DocumentManager", Logger.ERR, "signature wrong after pull for " + gitManager.getRepositoryURI());
                return false;
            }
        } catch (NoSuchFileException doesNotExist) {

            // Logs the missing file as a warning before trying to fetch it.
            logger.log_srvMsg( "SmartContractsExample", "TableCallback", Logger.WARNING, doesNotExist);

            // A missing file means the working copy may not exist yet, so clone is tried rather
            // than a plain pull. An IOException from the check below is not caught by the sibling
            // handler and leaves the method.
            if (!gitManager.cloneOrPull()) {
                logger.log_srvMsg( "ContractManager", "DocumentManager", Logger.ERR, "cloneOrPull " + gitManager.getRepositoryURI()+" failed");
                return false;
            }

            if (!checkSign(contractFilePath, docSign)) {
                logger.log_srvMsg( "ContractManager", "DocumentManager", Logger.ERR, "signature wrong after pull for " + gitManager.getRepositoryURI());
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            logger.log_srvMsg( "ContractManager", "DocumentManager", Logger.ERR, e);
            return false;
        }

    }


    /**
     * Clones or pulls the whole repository without checking any signature.
     */
    public boolean sync(String scriptName) {
        return gitManager.cloneOrPull();
    }

    /**
     * Compares the Base64 text of the digest, not the raw bytes: a 32-byte SHA-256 digest becomes
     * 44 Base64 bytes, and signature must hold exactly those bytes.
     */
    public static boolean checkSign(String filePath, byte[] signature) throws NoSuchAlgorithmException, IOException {

        byte[] encodedHash = Base64.getEncoder().encode(getSign(filePath));

        return Arrays.equals(encodedHash, signature);

    }

    /**
     * Reads the whole file into memory before hashing; a missing file throws NoSuchFileException,
     * which the first sync relies on.
     */
    public static byte[] getSign(String filePath) throws IOException, NoSuchAlgorithmException {
        byte[] content       = Files.readAllBytes(Paths.get(filePath));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        return digest.digest(content);
    }

    public Path getFilePath(String relativePath) {
        return Paths.get(gitManager.getLocation(), relativePath);
    }

}
