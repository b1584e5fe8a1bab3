/*
 * Sets up a rotating log file in the user's home directory for the named application and writes
 * error reports to it at a level chosen by code, also echoing each one to standard error.
 */
package org.quateria.contractManager;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ErrorManagerImpl extends ErrorManager {

    public ErrorManagerImpl(String appname) {
        lm = LogManager.getLogManager();

        try {
            // Je crée des fichiers en rotation : %g est remplacé par le numéro de génération.
            // 1000000 = taille max du fichier en octets
            // 10 = le nombre de fichiers avant de recommencer
            fh = new FileHandler("%h/" + appname + "LOG%g.log", 1000000, 10);
            logger = Logger.getLogger(appname);
            lm.addLogger(logger);
            logger.setLevel(Level.INFO);
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
            // With parent handlers off, records go only to the file and do not reach the root
            // logger's console output.
            logger.setUseParentHandlers(false);
        } catch (SecurityException e) {
            System.err.println("Client ErrorManager SecurityException");
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Client ErrorManager IOException");
            e.printStackTrace();
        }
    }

    /**
     * Code 100 logs at SEVERE with the exception, 99 at WARNING without it, and any other code at
     * INFO; e.g. error("disk full", e, 100) logs "Client LOGGER ErrorManager: 100: disk full" at
     * SEVERE.
     */
    public void error(String message, Exception e, int code) {

        String txt = "Client LOGGER ErrorManager: " + code;

        if (message != null) {
            txt += ": " + message;
        }

        if (code == 100)
            logger.log(Level.SEVERE, txt, e);

        else if (code == 99)
            logger.log(Level.WARNING, txt);

        else
            logger.log(Level.INFO, txt);
        System.err.println(txt);
    }

}
