/*
 * Tests the Logger against a temporary directory: its levels read from dbf/logParam, its alarm
 * file and its watchDog. It also tests that FileWatcher reports creates, changes, directories and
 * deletes to a DirectoryCallback, and the FileUtils find commands and last-line readers.
 */
package org.quateria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.files.DirectoryCallback;
import org.quateria.util.files.FileUtils;
import org.quateria.util.files.FileWatcher;

class UtilTest {

	@TempDir
	Path dir;

	/**
	 * Log files end in the day as yyMMdd. The day is taken once, when the instance is built.
	 */
	final String today = new SimpleDateFormat("yyMMdd").format(new Date());

	@Test
	void loggerFiltersByTheLevelsOfLogParam() throws Exception {
		Files.createDirectories(dir.resolve("dbf"));
		// Tab-separated rows of a name and two levels. Given Fam's 30 and 20, WARNING is dropped,
		// ERR is written with 30 in front, and CRIT also goes to the alarm file with 20.
		Files.writeString(dir.resolve("dbf/logParam"), "Other\t80\t80\nFam\t30\t20\n");
		Path alarm = Files.writeString(dir.resolve("alarm"), "");
		Logger logger = new Logger(dir.toString(), alarm.toString(), "site");

		// True before the CRIT and false after it for "FamDesc", while plain "Fam" stays true.
		assertTrue(logger.watchDog(60000, "FamDesc"));
		logger.log_srvMsg("Fam", "Desc", Logger.WARNING, "hidden");
		logger.log_srvMsg("Fam", "Desc", Logger.ERR, "shown");
		List<String> lines = Files.readAllLines(dir.resolve("log/FamDesc." + today));
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).matches("30\t\\d{6}\tshown"));
		assertEquals("", Files.readString(alarm));

		logger.log_srvMsg("Fam", "Desc", Logger.CRIT, "down");
		assertTrue(Files.readString(alarm).matches("/alarm\tFamDesc\\." + today + "\tsite\t20\t\\d{6}\tdown\t"));
		assertFalse(logger.watchDog(60000, "FamDesc"));
		assertTrue(logger.watchDog(60000, "Fam"));

		// a level file that can't be read leaves the INFO defaults
		Files.createDirectories(dir.resolve("other/dbf/logParam"));
		Logger fallback = new Logger(dir.resolve("other").toString());
		fallback.log_srvMsg("Fam", "Desc", Logger.INFO, "kept");
		fallback.log_srvMsg("Fam", "Desc", Logger.DEBUG, "hidden");
		assertEquals(1, Files.readAllLines(dir.resolve("other/log/FamDesc." + today)).size());
	}

	/**
	 * Drains events until the wanted one arrives. A five-second timeout yields null, which ends
	 * the loop and fails the assert. The loop tolerates extra events, such as a modify reported
	 * alongside a create.
	 */
	static void expect(BlockingQueue<String> events, String event) throws InterruptedException {
		String seen;
		do {
			seen = events.poll(5, TimeUnit.SECONDS);
		} while (seen != null && !seen.equals(event));
		assertEquals(event, seen);
	}

	@Test
	void fileWatcherReportsCreatedChangedAndDeletedFiles() throws Exception {
		Path watched = Files.createDirectories(dir.resolve("watched"));
		// Already present before the watcher starts, yet it must be the first event, reported as
		// ENTRY_CREATE.
		Files.writeString(watched.resolve("before.txt"), "x");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Thread watcher = new Thread(new FileWatcher(watched, new Logger(dir.toString()), new DirectoryCallback() {
			public void onNewFile(Path path, WatchEvent.Kind<?> kind) { events.add(kind.name() + " " + path.getFileName()); }
			public void onNewDirectory(Path path) { events.add("DIRECTORY " + path.getFileName()); }
			public void onFileDeleted(Path path) { events.add("DELETE " + path.getFileName()); }
		}));
		// A daemon thread, so a watcher still blocked after the interrupt cannot keep the JVM
		// running.
		watcher.setDaemon(true);
		watcher.start();
		assertEquals("ENTRY_CREATE before.txt", events.poll(5, TimeUnit.SECONDS));

		Path file = Files.createFile(watched.resolve("new.txt"));
		expect(events, "ENTRY_CREATE new.txt");
		Files.writeString(file, "changed");
		expect(events, "ENTRY_MODIFY new.txt");
		Files.createDirectory(watched.resolve("sub"));
		expect(events, "DIRECTORY sub");
		Files.delete(file);
		expect(events, "DELETE new.txt");
		watcher.interrupt();
	}

	@Test
	void findCommandsAndLastLines() throws Exception {
		Files.createDirectories(dir.resolve("sub"));
		Path notes = Files.writeString(dir.resolve("sub/notes.txt"), "one\ntwo\nthree\n");
		Files.writeString(dir.resolve("sub/data.csv"), "");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what both main methods print and restores System.out in the finally, even if
		// one throws.
		System.setOut(new PrintStream(printed, true));
		try {
			FileUtils.main(new String[] { dir.toString(), "-name", "notes\\.t.t$" });
			// This FileUtils takes a glob, while the one above takes a regex. Each prints its
			// matches as a bracketed list.
			org.quateria.cache.lib.FileUtils.main(new String[] { dir.toString(), "-name", "*.csv" });
		} finally {
			System.setOut(out);
		}
		assertEquals("[" + notes + "]\n[" + dir.resolve("sub/data.csv") + "]\n", printed.toString());

		// The lines come back newest first, and the trailing newline does not add an empty last
		// line.
		assertEquals(List.of("three", "two"), FileUtils.readLastLines(notes.toFile(), 2));
		assertEquals("three", FileUtils.readLastLine(notes.toFile()));
	}
}
