/*
 * Supplies a contract file's properties, given its path relative to the contracts directory.
 */
package org.quateria.contractManager;

import java.util.Properties;

public interface ContractCallback {
    Properties getContractInfos( String file);
}
