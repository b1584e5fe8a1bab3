package org.quateria.contractManager;

import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Base of the error managers: the log manager, file handler and logger they write through.
 */
public abstract class ErrorManager {

	/**
	 * None of these is set in this class; subclasses must set them before use.
	 */
	protected LogManager lm;
	protected FileHandler fh;
	protected Logger logger;
}
