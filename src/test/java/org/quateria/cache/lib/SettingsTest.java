/*
 * Checks that ClonePreferences reads the ledger name, disk limits and a LoadConfig from a config
 * file and writes a changed ledger name back to that file. It also checks that LoadConfig refuses
 * a non-numeric port and that IdentityClient formats MAC bytes. Config files are written into the
 * temporary directory by TestSupport.config.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.TestSupport;
import org.quateria.kalimamq.nodelib.LoadConfig;

class SettingsTest {

	@TempDir
	Path dir;

	@Test
	void preferencesLoadAndStoreTheLedgerName() throws Exception {
		String file = TestSupport.config(dir, "node", "LedgerName=first", "DISK_SOFT_LIMIT=70", "SERVER_PORT=9200",
				"DEVICE_ID=node-1", "VALIDATOR=true");
		ClonePreferences preferences = new ClonePreferences(file);
		assertEquals("first", preferences.getLedgerName());
		assertEquals(70, preferences.getDiskSoftLimit());
		// The hard limit is not in the file, so 90 comes from elsewhere than these lines.
		assertEquals(90, preferences.getDiskHardLimit());
		assertTrue(preferences.getTotalDiskSpace() > 0);
		LoadConfig config = preferences.getLoadConfig();
		assertEquals(9200, config.getServerPort());
		assertEquals("node-1", config.getDeviceId());
		assertTrue(config.isValidator());
		// Prod mode reads true although no line sets it.
		assertTrue(config.isProdMode());
		assertEquals(null, config.getNotariesList());

		preferences.setLedgerName("second");
		// A fresh instance sees second, so setLedgerName stored it in the file while the other
		// values were kept.
		ClonePreferences reloaded = new ClonePreferences(file);
		assertEquals("second", reloaded.getLedgerName());
		assertEquals("node-1", reloaded.getLoadConfig().getDeviceId());
		assertEquals(70, reloaded.getDiskSoftLimit());

		// preferences given their config by setLoadConfig store the ledger name into its file
		ClonePreferences given = new ClonePreferences("third", new LoadConfig(file));
		given.setLoadConfig(new LoadConfig(file));
		given.setLedgerName("fourth");
		// The ledger name set on the preferences built at 341 is found when the file is read
		// again.
		assertEquals("fourth", new ClonePreferences(file).getLedgerName());
	}

	@Test
	void aPortThatIsNotANumberIsRefused() throws Exception {
		String file = TestSupport.config(dir, "node", "SERVER_PORT=port");
		// SERVER_PORT=port fails when the config is constructed, not when the port is read.
		assertThrows(IllegalArgumentException.class, () -> new LoadConfig(file));
	}

	@Test
	void macAddressesAreFormatted() {
		IdentityClient identity = new IdentityClient();
		// Each byte becomes two upper-case hex digits and the bytes are joined with hyphens.
		assertEquals("0A-1B-FF", identity.formatMac(new byte[] { 0x0A, 0x1B, (byte) 0xFF }));
		assertEquals("UNKNOWN", identity.formatMac(null));
		// With no bytes there is nothing to join, so no hyphen appears.
		assertFalse(identity.formatMac(new byte[0]).contains("-"));
	}
}
