/*
 * Checks ContractManager, which installs an AES-encrypted script that appears in <base>/contracts,
 * using the signature, key and IV that the infos callback gives for its name, and runs its
 * functions with values from contractManager.prop. Installation and removal happen after the file
 * appears or disappears, so the tests poll with await instead of checking at once. A contract
 * whose signature does not match the SHA-256 of its encrypted bytes is refused, and unknown names
 * raise UnknownContractException.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.crypto.AdvancedEncryptionStandard;
import org.quateria.util.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ContractManagerTest {

	/**
	 * 32 bytes of key and 16 bytes of IV, the sizes AES-256 in a block mode takes.
	 */
	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
	static final byte[] IV = "fedcba9876543210".getBytes();
	/**
	 * total reads greeting and rate, which are not defined in the script and have to come from
	 * contractManager.prop; fails always throws.
	 */
	static final String SCRIPT = "function total(a, b) { return greeting + ':' + (a + b * rate); }"
			+ "function fails() { throw new Error('no total'); }";

	@TempDir
	Path base;

	/**
	 * drop fills this map before the file is moved in, so the lookup through infos::get finds the
	 * entry when the contract appears.
	 */
	final Map<String, Properties> infos = new ConcurrentHashMap<>();

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 100 ms apart, about 10 s in all.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) fail("condition not met in 10 s");
	}

	/**
	 * Drops an encrypted contract into <base>/contracts/ with the infos its callback gives.
	 */
	void drop(String name, String signatureOverride) throws Exception {
		byte[] encrypted = AdvancedEncryptionStandard.encrypt(SCRIPT.getBytes(StandardCharsets.UTF_8), KEY, IV, null);
		Properties props = new Properties();
		props.setProperty("contractName", name);
		props.setProperty("signature", signatureOverride != null ? signatureOverride
				: Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(encrypted)));
		props.setProperty("aesKey", Base64.getEncoder().encodeToString(KEY));
		props.setProperty("aesIV", Base64.getEncoder().encodeToString(IV));
		infos.put(name, props);
		// Written under a staged name first and moved atomically, so the contract appears in
		// contracts/ only once it is complete.
		Path staged = Files.write(base.resolve(name + ".staged"), encrypted);
		Files.move(staged, base.resolve("contracts").resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	static boolean installed(ContractManager manager, String name) {
		ContractHousing housing = manager.getContractHousing(name);
		// A housing with no script yet is not counted as installed.
		return housing != null && housing.getScript() != null;
	}

	@Test
	void contractDroppedInIsInstalledRunAndUninstalled() throws Exception {
		// With greeting hello and rate 10, total(2, 3) is "hello:" + (2 + 3 * 10) = hello:32.
		Files.writeString(base.resolve("contractManager.prop"), "# contract properties\ngreeting: \"hello\"\nrate: 10\n");
		ContractManager manager = new ContractManager(new Logger(base.toString()), base.toString(), infos::get);

		drop("sum.js", null);
		await(() -> installed(manager, "sum.js"));
		assertEquals("hello:32", manager.runFunction("sum.js", "total", 2, 3));
		// An error thrown inside the script reaches the caller as a RemoteException.
		assertThrows(RemoteException.class, () -> manager.runFunction("sum.js", "fails"));
		assertEquals("sum.js", manager.getQuateria_Contract("sum.js").getName());
		assertEquals("hello", manager.getContractHousing("sum.js").get("greeting"));
		assertEquals("hello", manager.getContractContext("sum.js").getAttribute("greeting"));

		Files.delete(base.resolve("contracts/sum.js"));
		// Deleting the file is enough to uninstall the contract.
		await(() -> manager.getContractList().isEmpty());

		drop("again.js", null);
		await(() -> installed(manager, "again.js"));
		// removeContract uninstalls at once, without waiting for the file.
		manager.removeContract("again.js");
		assertEquals(List.of(), List.copyOf(manager.getContractList()));
		assertNull(manager.getQuateria_Contract("again.js"));
	}

	@Test
	void wrongSignatureAndUnknownNameAreRefused() throws Exception {
		// The infos callback is null; loadContract is called directly with the signature, key and
		// IV.
		ContractManager manager = new ContractManager(new Logger(base.toString()), base.toString(), null);
		Files.write(base.resolve("contracts/bad.js"),
				AdvancedEncryptionStandard.encrypt(SCRIPT.getBytes(), KEY, IV, null));
		// Thirty-two zero bytes do not match the digest of the encrypted script, so the load fails
		// and nothing is listed.
		assertFalse(manager.loadContract("bad.js", new byte[32], KEY, IV));
		assertTrue(manager.getContractList().isEmpty());
		assertThrows(UnknownContractException.class, () -> manager.getContractContext("bad.js"));
		assertThrows(UnknownContractException.class, () -> manager.runFunction("nope", "total", 1, 2));
	}

	@Test
	void contractRecordsReadBackFromTheirXml() throws Exception {
		Quateria_Contract contract = new Quateria_Contract();
		contract.setName("R&D's <sum>");
		contract.setDescription("adds \"a\" & \"b\"");
		// Both XML forms are parsed back, so quotes, &, ' and < in the values have to survive
		// escaping.
		for (String xml : List.of(contract.valuesToXml(), contract.toXml())) {
			NodeList columns = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("column");
			Map<String, String> values = new HashMap<>();
			for (int i = 0; i < columns.getLength(); i++) {
				Element column = (Element) columns.item(i);
				values.put(column.getAttribute("javaName"), column.getAttribute("value"));
			}
			assertEquals("R&D's <sum>", values.get("Name"));
			assertEquals("adds \"a\" & \"b\"", values.get("Description"));
			// A State that was never set is written as the text null.
			assertEquals("null", values.get("State"));
		}
	}
}
