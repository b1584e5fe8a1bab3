package org.quateria.contractManager;

import java.math.BigDecimal;
import java.rmi.RemoteException;

/**
 * Raised when no contract is installed under the name or id asked for.
 */
public class UnknownContractException extends RemoteException {

	/**
	 * Fixed so that serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A RemoteException, so remote interface methods can declare and throw it.
	 */
	public UnknownContractException(String contractName) {
		super("Unknown contract: " + contractName);
	}

	public UnknownContractException(BigDecimal contractId) {
		super("Unknown contract id: " + contractId);
	}
}
