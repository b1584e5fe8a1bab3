/*
 * Installs, indexes and runs JavaScript contracts kept encrypted under the contracts directory of
 * basePath. A contract enters through loadContract, called directly or by the directory watcher
 * when a file appears: it checks the file's SHA-256 digest against the expected signature, builds
 * a record pointing at the file and the shared contractManager.prop, and installs it. Installing
 * creates a ContractHousing, registers it in the name map, the id map and contractsList, then
 * decrypts and compiles the script. runFunction evaluates a housing's compiled script in its
 * context and invokes one function; deleting a file uninstalls the contract of that name.
 */
package org.quateria.contractManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.quateria.kalimamq.crypto.AdvancedEncryptionStandard;
import org.quateria.util.Logger;
import org.quateria.util.files.DirectoryCallback;
import org.quateria.util.files.FileWatcher;

/**
 * Keeps installed contracts indexed by name and by id; both maps and contractsList must be updated
 * together on install and uninstall. The methods that use the maps are synchronized, since the
 * watcher thread installs and removes contracts while callers use them.
 */
public class ContractManager {
	private Logger logger;

	// Maps used for bookkeeping script housings
	private final Map<String, ContractHousing> contractHousings = new HashMap<>();
	private final Map<BigDecimal, ContractHousing> contractIdToHousingMap = new HashMap<>();

	/**
	 * Public and keyed by contract name; loadContract consults it to decide whether to uninstall
	 * before reinstalling.
	 */
	public Hashtable<String, Quateria_Contract> contractsList = new Hashtable<>();

	public String serviceClassName;
	
	boolean debug = false;

    private String contractsDirectoryPath;

    private String basePath;

	private ContractCallback contractCallback;

    public ContractManager(Logger logger, String basePath, ContractCallback contractCallback) {
	    this.logger = logger;
	    this.contractCallback = contractCallback;
	    this.basePath = basePath;
    	// The trailing slash makes "/data" and "/data/" both give the contracts directory
    	// "/data/contracts/".
    	if (!this.basePath.endsWith("/")) this.basePath = this.basePath + "/";

        contractsDirectoryPath = this.basePath + "contracts/";

        File dir = new File(contractsDirectoryPath);
        if (!dir.exists()) dir.mkdirs();

        File propFile = new File(this.basePath + "contractManager.prop");
        try {
            // createNewFile leaves an existing contractManager.prop untouched and otherwise
            // creates it empty; that file is the properties source of every contract loaded by
            // name.
            propFile.createNewFile();

            // Without a callback no watcher starts, so contracts arrive only through direct calls.
            if (contractCallback != null) setWatchFile();
        } catch (IOException e) {
			// If creating the file fails, the exception skips setWatchFile; an IOException from
			// setWatchFile also lands here, so the constructor itself never throws it.
			logger.log_srvMsg(
					"ContractManager", "", Logger.ERR, e);
		}
    }

    /**
     * Translates watcher events into installs and removals.
     */
    private void setWatchFile() throws IOException {
		Runnable runnable =
				new FileWatcher( Paths.get(contractsDirectoryPath), logger,
						new DirectoryCallback() {
                            @Override
                            public void onNewFile(Path path, WatchEvent.Kind<?> kind) {
                                logger.log_srvMsg( "ContractManager", "", Logger.INFO, "onNewFile path: " + path.toString());
                                // The callback receives the path relative to the contracts
                                // directory, e.g. a new file contracts/sub/c.js gives "sub/c.js".
                                Properties props = contractCallback.getContractInfos(Paths.get(contractsDirectoryPath).relativize(path).toString());

                                if (props == null) {
									logger.log_srvMsg( "ContractManager", "", Logger.ERR, "onNewFile error path: " + path.toString() + " contract infos null");
									return;
								}

								// The name from the properties, not the name of the file that
								// triggered the event, decides which file loadContract verifies
								// and installs.
								String contractName = props.getProperty("contractName");
								// A missing property stays null, and loadContract refuses it.
								byte[] docSign = decodeBase64(props.getProperty("signature"));
								byte[] aesKey = decodeBase64(props.getProperty("aesKey"));
								byte[] initVector = decodeBase64(props.getProperty("aesIV"));

								try {
									// Only checked exceptions are caught; the boolean result is
									// dropped, since loadContract logs its own rejections.
									loadContract(contractName, docSign, aesKey, initVector);
								} catch (NoSuchAlgorithmException | IOException e) {
									logger.log_srvMsg( "ContractManager", "", Logger.ERR, "onNewFile error path: " + path.toString());
									logger.log_srvMsg( "ContractManager", "", Logger.ERR, e);
								}
                            }
                            @Override
                            public void onNewDirectory(Path path) {

                            }
                            @Override
                            public void onFileDeleted(Path path) {
                            	System.out.println(Paths.get(contractsDirectoryPath).relativize(path).toString());
                                // Removal is keyed by the relative path, so it finds a contract
                                // only when it was loaded under that same relative name.
                                uninstallContract(Paths.get(contractsDirectoryPath).relativize(path).toString());
                            }
                        });
        Thread thread = new Thread(runnable);
        // The watcher runs on its own thread; its installs and removals go through the
        // synchronized methods.
        thread.start();
	}

    /**
     * Passes null through so the missing-value check happens in loadContract; malformed Base64
     * makes the decoder throw IllegalArgumentException.
     */
    private static byte[] decodeBase64(String text) {
        return text == null ? null : Base64.getDecoder().decode(text);
    }

    /**
     * Resolves the properties location like the contract location: an "http" prefix means a URL,
     * anything else a local file path. A null or empty string leaves it null, and the housing then
     * gets no context.
     */
    private ContractHousing createContractHousing(Quateria_Contract contract, URL ContractUrl)
			throws IOException {
		String contractName = contract.Name;
		logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ContractManager createContractHousing contractName "+contractName+" ContractUrl "+ContractUrl);

		URL PropertiesUrl = null;
		String PropertiesUrlStr = contract.PropertiesUrl;
		if (PropertiesUrlStr != null && !PropertiesUrlStr.isEmpty())  {
			if (PropertiesUrlStr.startsWith("http"))
				PropertiesUrl = new URL(PropertiesUrlStr);
			else
	 			PropertiesUrl = new File(PropertiesUrlStr).toURI().toURL();
			if (PropertiesUrl == null)
				throw new FileNotFoundException("PropertiesUrl [" + PropertiesUrl + "] not found");
		}

		logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ScriptHousing name : "+contractName+" ContractUrl "+ContractUrl+" PropertiesUrl "+PropertiesUrl);
		ContractHousing contractHousing = new ContractHousing(contractName, ContractUrl, PropertiesUrl);
		contractHousing.setQuateria_Contract(contract); // attach the contract
		return contractHousing;
	}

    private boolean isLoaded(String contractName) {
		return contractHousings.containsKey(contractName);
	}

	/**
	 * Does nothing when a contract with that name is already loaded, so replacing one needs an
	 * uninstall first, which loadContract does. An IOException from URL building or loading is
	 * rethrown as RemoteException.
	 */
	public synchronized void installContract(Quateria_Contract contract, byte[] aesKey, byte[] initVector) throws RemoteException {
        try {
	        String ContractUrlStr = contract.ContractUrl;
            String contractName = contract.Name;
            URL ContractUrl = null;
            logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ContractManager Using contract contractName: "+contractName);
		    if (!isLoaded(contractName)) {
                // contract.ContractUrl must be non-null here, or startsWith throws
                // NullPointerException.
                if (ContractUrlStr.startsWith("http"))
                    ContractUrl = new URL(ContractUrlStr);
                else
                    ContractUrl = new File(ContractUrlStr).toURI().toURL();

                if (ContractUrl == null)
                    throw new FileNotFoundException("XML Location [" + ContractUrlStr + "] not found");

                installContract(ContractUrl, contract, aesKey, initVector);
            }
        }
		catch (IOException e) {
			throw new RemoteException("Error installing contract", e);
		}
	}


	/*
	*  Install contract.
    * ContractUrl : contract url
    * contract : the contract record
	*/
	private void installContract(URL ContractUrl, Quateria_Contract contract, byte[] aesKey, byte[] iv)
			throws RemoteException {

		ContractHousing contractHousing;
		String contractName = contract.Name;
		logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ContractManager installContract contractName "+contractName);
		try {
			logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ContractManager Using contract contractName: "+contractName);

			if (!isLoaded(contractName)) {
				if (ContractUrl == null)
					throw new FileNotFoundException("ContractUrl [" + ContractUrl + "] not found");

				contractHousing = createContractHousing(contract, ContractUrl);		// création du script housing

				// If context is null, it was not a valid URL
				if (contractHousing.getContext() == null)
					throw new RemoteException("Not a valid contract URL: " + ContractUrl);
				// Registration happens before compilation, so a contract whose script fails to
				// compile stays installed with a null script, and runFunction returns null for it.
				contractIdToHousingMap.put(contract.getId(), contractHousing);
				contractHousings.put(contractName, contractHousing);

                // Add contract to list
                contractsList.put(contract.getName(), contract);
                loadContract(contractHousing, aesKey, iv);
            }
        }
		catch (IOException e) {
			throw new RemoteException("Error installing contract", e);
		}
    }

	// Function to uninstall a contract
	private synchronized void uninstallContract(String contractName) {
		logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Uninstalling contract: "+contractName);

		ContractHousing contractHousing = contractHousings.get(contractName);

		if (contractHousing != null) {
			BigDecimal id = contractHousing.getQuateria_Contract().getId(); 		// get the id
			contractHousings.remove(contractName); 									// remove the contract
			contractIdToHousingMap.remove(id); 									// remove its id
            contractsList.remove(contractName); 									// remove contract from list
        }
		else {
			logger.log_srvMsg("ContractManager", "", Logger.ERR,
					"ContractManager Contract not found when attempting to uninstall '" + contractName + "'");
		}
	}

	// Get the Quateria_Contract for a script under its name
	public synchronized Quateria_Contract getQuateria_Contract(String contractName) {
		ContractHousing contractHousing;
		Quateria_Contract contract = null;
		if ((contractHousing = contractHousings.get(contractName)) != null)
			contract = contractHousing.getQuateria_Contract();
		return contract;
	}

	//Get the Quateria_Contract for a script under its id
	public synchronized Quateria_Contract getQuateria_Contract(BigDecimal scriptid) {
        ContractHousing contractHousing;
		Quateria_Contract contract = null;
		if ((contractHousing = contractIdToHousingMap.get(scriptid)) != null)
			contract = contractHousing.getQuateria_Contract();
		return contract;
	}

	//Get the contract housing for a script under its name
	public synchronized ContractHousing getContractHousing(String scriptName) {
		return contractHousings.get(scriptName);
	}

	//Get the contract housing for a script under its id
	public synchronized ContractHousing getContractHousing(BigDecimal scriptid) {
		return contractIdToHousingMap.get(scriptid);
	}

	// Get a script's Context
	public synchronized ScriptContext getContractContext(String scriptName) throws RemoteException {
		ContractHousing contractHousing;
		if ((contractHousing = contractHousings.get(scriptName)) != null)
			return contractHousing.getContext();
		// If context isn't found, throw UnknownContractException
		throw new UnknownContractException(scriptName);
	}

	// Get a script's Context
	public synchronized ScriptContext getContractContext(BigDecimal id) throws RemoteException {
		ContractHousing contractHousing;
		if ((contractHousing = contractIdToHousingMap.get(id)) != null)
			return contractHousing.getContext();
		// If context isn't found, throw UnknownContractException
		throw new UnknownContractException(id);
	}

	/**
	 * Each contract gets a fresh ScriptEngineManager and "js" engine, so setting one contract's
	 * context does not touch another's engine. The file is decrypted with the given key and IV
	 * into source text and compiled; a compile error is logged and leaves the script null instead
	 * of failing the install.
	 */
	private CompiledScript  loadContract(ContractHousing contractHousing, byte[] aesKey, byte[] initVector)
			throws IOException {
		logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ContractManager loadScript script "+contractHousing.getContractUrl());

		CompiledScript  script = null;
		ScriptEngineManager sem;
		ScriptEngine engine;
		Compilable compilingEngine;

		sem        = new ScriptEngineManager();
		engine     = sem.getEngineByName("js");
		compilingEngine = (Compilable) engine;
		try {
			// getFile takes the path part of the contract URL and reads it as a local file.
			String contractScript = AdvancedEncryptionStandard.decryptFileToString(aesKey, initVector,
					new File(contractHousing.getContractUrl().getFile()), logger);
			script = compilingEngine.compile(contractScript);
		} catch (ScriptException e) {
			logger.log_srvMsg( "ContractManager", "", Logger.ERR, e);
		}
		contractHousing.setScript(script);

		contractHousings.put(contractHousing.getName(), contractHousing);
		return script;
	}

	/**
	 * Housing and context come from two separate locked calls; for an unknown name the second
	 * throws UnknownContractException before the null housing is used.
	 */
	public Object runFunction(String contractName, String functionName, Object... args) throws NoSuchMethodException, RemoteException
	{
		ContractHousing contractHousing = getContractHousing(contractName);
		ScriptContext context = getContractContext(contractName);
		return runFunction(contractHousing, context, functionName, args);
	}

	/*
     *  Run a script function using Invocable
     *  Parameters : contractHousing, context , function to run, params
     *  Return the value returned by the function
     */
	public Object runFunction(ContractHousing contractHousing, ScriptContext context, String functionName,
							  Object... args) throws NoSuchMethodException, RemoteException {
		// A ScriptException from evaluation or invocation reaches the caller as a RemoteException.
		Object obj = "";
		Invocable invocable;
		CompiledScript  cs;

		// A null script means compilation failed; the call then logs a warning and returns null
		// instead of throwing.
		cs = contractHousing.getScript();
		if (cs != null) {
			try {
				logger.log_srvMsg( "ContractManager", "", Logger.INFO, "ContractManager runFunction "+contractHousing.getContractUrl()+" function="+functionName);
				// The script is evaluated again on every call, in the contract's context (its
				// properties), so top-level code reruns each time.
				cs.getEngine().setContext(context);
				cs.eval();
				invocable = (Invocable) cs.getEngine();
				// This method holds no lock, so it can run while the watcher thread installs or
				// removes contracts. A function the script lacks raises NoSuchMethodException,
				// which passes through unchanged.
				obj = invocable.invokeFunction(functionName, args);
			}
			catch (ScriptException e) {
				logger.log_srvMsg( "ContractManager", "", Logger.ERR, e);
				throw new RemoteException("Error running " + functionName + " of " + contractHousing.getName(), e);
			}
		} else {
			logger.log_srvMsg( "ContractManager", "", Logger.WARNING, "ContractManager runFunction contract not installed "+contractHousing.getContractUrl()+" function="+functionName);
			return null;
		}
		return obj;
	}

	// return a list of script names
	public synchronized Collection<String> getContractList() {

        // Names come from the name map and are sorted alphabetically in a new list.
        List<String> list = new ArrayList<String>();
        ContractHousing scriptHousing;

        for (Iterator<ContractHousing> it = contractHousings.values().iterator(); it.hasNext();) {
            scriptHousing = it.next();
            list.add(scriptHousing.getName());
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Public route to the private uninstall, with the same locking and logging.
     */
    public void removeContract(String contractName) {
        uninstallContract(contractName);
    }

	// Function to load a contract
	public synchronized boolean loadContract(String contractName, byte[] docSign, byte[] aesKey, byte[] initVector)
			throws NoSuchAlgorithmException, IOException {
        // Each null argument is logged and rejected with false before any file is read.
        if (contractName == null) {
			logger.log_srvMsg( "ContractManager", "", Logger.WARNING, "loadContract scriptPath null");
			return false;
		}

        if (docSign == null) {
        	logger.log_srvMsg( "ContractManager", "", Logger.WARNING, "loadContract scriptHash null, scriptPath: " + contractName);
        	return false;
        }

		if (aesKey == null) {
			logger.log_srvMsg( "ContractManager", "", Logger.WARNING, "loadContract aesKey null, scriptPath: " + contractName);
			return false;
		}

		if (initVector == null) {
			logger.log_srvMsg( "ContractManager", "", Logger.WARNING, "loadContract iv null, scriptPath: " + contractName);
			return false;
		}

		String contractFilePath = contractsDirectoryPath + contractName;

		// The raw SHA-256 digest is compared with docSign as raw bytes, so callers pass the
		// decoded signature, as the watcher does; DocumentManager.checkSign instead compares
		// Base64 text. A missing file makes getSign throw NoSuchFileException out of this method.
		byte[] storedSign = DocumentManager.getSign(contractFilePath);

		if (!Arrays.equals(storedSign, docSign)) {
			logger.log_srvMsg( "ContractManager", "", Logger.WARNING, "Smart contract wrong sign, contract: " + contractName);
			return false;
		}

		// A contract already listed under this name is removed first; the public installContract
		// skips names already loaded and would otherwise keep the old version.
		if (contractsList.containsKey(contractName)) uninstallContract(contractName);   // remove contract

        Quateria_Contract scriptRecord = new Quateria_Contract();

        scriptRecord.setName(contractName);
        scriptRecord.setContractUrl(contractFilePath);
        // Each contract loaded here reads this one shared file into its own defaults map.
        scriptRecord.setPropertiesUrl(basePath + "contractManager.prop");

        java.sql.Timestamp now = new Timestamp (System.currentTimeMillis());
        scriptRecord.setCreated(now);
        scriptRecord.setUpdated(now);

        try {
            logger.log_srvMsg( "ContractManager", "", Logger.INFO, "try to load script: "+contractName);
            installContract(scriptRecord, aesKey, initVector); // Install the contract
        } catch (Exception remote_exc) {
			logger.log_srvMsg( "ContractManager", "", Logger.ERR, remote_exc);
			return false;
		}
		return true;
	}

}
