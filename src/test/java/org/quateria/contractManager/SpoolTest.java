/*
 * Checks the writers that leave work as files for other processes. Mail_Action writes one
 * pipe-separated line per mail. Ftp_Action copies the file into a spool folder and appends an
 * instruction to rcs.rqs, leaving no rcs.lock behind. Both Alarm_Action classes write
 * pipe-separated alerts and render them as XML. The rest covers QuateriaUtils helpers,
 * FileNameInfo's parsing of Unix listings, and ErrorManagerImpl's log file in the home directory.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpoolTest {

	@TempDir
	Path dir;

	static List<Path> files(Path folder) throws Exception {
		// The listing stream is closed by try-with-resources before the list is returned.
		try (var list = Files.list(folder)) {
			return list.toList();
		}
	}

	@Test
	void mailIsSpooledAsOneLine() throws Exception {
		Mail_Action mail = new Mail_Action();
		// The mails folder doesn't exist yet; the write has to make it.
		mail.MAIL_PATH = dir.resolve("mails").toString();
		mail.TMP_PATH = Files.createDirectories(dir.resolve("tmp")).toString();
		assertTrue(mail.write("subject", "body", "to@x", "cc@x", "report.pdf"));
		List<Path> mails = files(dir.resolve("mails"));
		assertEquals(1, mails.size());
		assertEquals("subject|body|to@x|cc@x|report.pdf", Files.readString(mails.get(0)));
		// The temporary folder is empty afterwards, so the mail was moved out of it.
		assertEquals(List.of(), files(dir.resolve("tmp")));

		// a temporary folder that doesn't exist yet is made
		mail.MAIL_PATH = dir.resolve("more-mails").toString();
		mail.TMP_PATH = dir.resolve("new-tmp").toString();
		assertTrue(mail.write("second", "body", "to@x", "cc@x", ""));
		// An empty attachment still leaves the trailing separator.
		assertEquals("second|body|to@x|cc@x|", Files.readString(files(dir.resolve("more-mails")).get(0)));
	}

	@Test
	void ftpPutSpoolsACopyAndWritesTheInstruction() throws Exception {
		Path local = Files.writeString(dir.resolve("data.txt"), "payload");
		Ftp_Action ftp = new Ftp_Action(dir.resolve("ftp").toString());
		// Arguments are user, server, command, local folder, remote folder, file name and a null
		// last argument.
		assertTrue(ftp.write("user", "srv", "put", dir.toString(), "/in", "data.txt", null));

		List<Path> spooled = files(dir.resolve("ftp/spool"));
		assertEquals(1, spooled.size());
		assertEquals("payload", Files.readString(spooled.get(0)));
		// The instruction names the spool folder with lcd, the remote folder with cd, then the
		// spooled copy and the original name, ending in a newline.
		assertEquals("user srv put lcd " + dir.resolve("ftp/spool") + " cd /in " + spooled.get(0) + " data.txt\n",
				Files.readString(dir.resolve("ftp/rcs.rqs")));
		// No lock is left after a successful write.
		assertFalse(Files.exists(dir.resolve("ftp/rcs.lock")));

		// no instruction for a file that can't be spooled, nor for one that is gone
		Files.delete(dir.resolve("ftp/spool").resolve(spooled.get(0).getFileName()));
		Files.delete(dir.resolve("ftp/spool"));
		// With the spool folder gone the copy fails, and the write returns false without leaving a
		// lock.
		assertFalse(ftp.write("user", "srv", "put", dir.toString(), "/in", "data.txt", null));
		assertFalse(Files.exists(dir.resolve("ftp/rcs.lock")));
		Files.delete(local);
		// A missing local file is refused too.
		assertFalse(ftp.write("user", "srv", "put", dir.toString(), "/in", "data.txt", null));
		assertFalse(Files.exists(dir.resolve("ftp/rcs.lock")));
		// Neither failed write appended an instruction.
		assertEquals(1, Files.readAllLines(dir.resolve("ftp/rcs.rqs")).size());
	}

	@Test
	void alarmsAreWrittenAndReadBackAsXml() throws Exception {
		org.quateria.util.Alarm_Action util = new org.quateria.util.Alarm_Action(dir.toString(), "util");
		org.quateria.cache.lib.Alarm_Action cache = new org.quateria.cache.lib.Alarm_Action(dir.toString(), "cache");
		// Arguments are level, type, range, services, product id and text, written in that order
		// with '|' between them.
		assertTrue(util.write("30", "disk", 2, "ops", "12", "disk full"));
		assertTrue(cache.write("30", "disk", 2, "ops", "12", "disk full"));
		for (String family : List.of("util", "cache")) {
			List<Path> alerts = files(dir.resolve(family).resolve("alerts"));
			assertEquals(1, alerts.size());
			String text = Files.readString(alerts.get(0));
			assertEquals("30|disk|2|ops|12|disk full", text);
			String xml = family.equals("util") ? util.toXml(text) : cache.toXml(text);
			// free1 and free2 are always written with their own names as values.
			assertTrue(xml.startsWith("<Error><AlarmLevel>30</AlarmLevel><AlarmType>disk</AlarmType><NoPlage>2</NoPlage>"));
			assertTrue(xml.endsWith("<To_Services>ops</To_Services><Product_Id>12</Product_Id><free1>free1</free1>"
					+ "<free2>free2</free2><AlarmStr>disk full</AlarmStr></Error>"));
		}
		// An empty last field gives an empty AlarmStr.
		assertTrue(util.toXml("30|disk|2|ops|12|").endsWith("<AlarmStr></AlarmStr></Error>"));

		// the level is kept as a number too, however the alarm was made
		assertEquals(30, util.getIntAlarm_Level());
		assertEquals(30, cache.getIntAlarm_Level());
		// The constructor taking a BigDecimal product id parses the level string as well.
		assertEquals(20, new org.quateria.util.Alarm_Action("util", "20", "disk", 2, "ops", BigDecimal.ONE, "m")
				.getIntAlarm_Level());
		assertEquals(20, new org.quateria.cache.lib.Alarm_Action("cache", "20", "disk", 2, "ops", BigDecimal.ONE, "m")
				.getIntAlarm_Level());
	}

	@Test
	void utilitiesContractsCall() throws Exception {
		// Spaces around the value are trimmed when loaded.
		Files.writeString(dir.resolve("a.prop"), "name =  value  \n");
		Files.writeString(dir.resolve("b.txt"), "");
		// Of a.prop and b.txt, only a.prop is returned for prefix a and .txt.
		assertEquals(List.of("a.prop"), List.of(new QuateriaUtils().getFiles(dir.toFile(), "a", ".txt")));
		Properties props = QuateriaUtils.loadProperties(dir.resolve("a.prop").toFile());
		assertEquals("value", props.getProperty("name"));
		// A missing file gives null rather than empty properties.
		assertEquals(null, QuateriaUtils.loadProperties(dir.resolve("none").toFile()));
		// Both comma and tab split the list; joining uses tab.
		assertEquals(List.of("a", "b", "c"), QuateriaUtils.getListFromString("a,b\tc"));
		assertEquals("a\tb", QuateriaUtils.setListToString(List.of("a", "b")));
		// The file: prefix is dropped from the base before the name is appended.
		assertEquals(new File("/base/x.txt"), QuateriaUtils.getFile("file:/base/", "x.txt"));
		assertTrue(QuateriaUtils.parseBoolean("On"));
		// On is accepted as true, while yes is not.
		assertFalse(QuateriaUtils.parseBoolean("yes"));

		FileNameInfo info = new FileNameInfo();
		// A leading d marks a directory; the name is the last field of the listing line.
		info.parseUnixListing("drw-r--r--   1 ftp      ftp             0 Jun 06 10:02 08011542.hgr");
		assertTrue(info.isDirectory());
		assertEquals("08011542.hgr", info.getFileName());
		info.parseUnixListing("-rw-r--r--   1 ftp      ftp          7855 Jun 06 10:02 08011542.xml");
		assertTrue(info.isFile());
	}

	@Test
	void errorManagerLogsToAFileInTheHomeDirectory() throws Exception {
		String home = System.getProperty("user.home");
		// user.home is pointed at the temporary folder so the log lands there; finally restores it
		// even if error throws.
		System.setProperty("user.home", dir.toString());
		try {
			new ErrorManagerImpl("spooltest").error("broken", new IllegalStateException("cause"), 100);
		} finally {
			System.setProperty("user.home", home);
		}
		// The log file is named after the given name followed by LOG0.log.
		String log = Files.readString(dir.resolve("spooltestLOG0.log"));
		assertTrue(log.contains("SEVERE: Client LOGGER ErrorManager: 100: broken"));
		assertTrue(log.contains("IllegalStateException: cause"));
	}
}
