/*
 * Exercises History, which stores each message of an address as a line in a day file under
 * histo/<base>/, named after the address and the message's date (a.261210 for address /a on day
 * 261210). Messages are written through histo_srvMsg and read back by sequence, in pages, through
 * per-user search results, by date range and by a full scan, and the hash chain is checked with
 * checkAllHashs. The message helper asks History for the last stored hash before building each
 * message. Messages therefore have to be built and written one at a time, in sequence order,
 * except where a test deliberately builds copies of one sequence.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;

class HistoryTest {

	/**
	 * Ledger name, used as the folder histo/ledger under the temporary directory.
	 */
	static final String BASE = "ledger";
	/**
	 * Address whose day files are named a.<date>.
	 */
	static final String PATH = "/a";

	@TempDir
	Path dir;

	/**
	 * Message seq of day 261210 + seq / perDay, at 10:00:(seq % perDay), chained to the last hash.
	 */
	static KMsg message(History history, long seq, int perDay) throws Exception {
		// Date is 261210 plus one day per perDay messages: with perDay 15, seq 17 gives 261211.
		KProps props = new KProps();
		props.setProp("date", "%d", 261210 + seq / perDay);
		// The time's last two digits are the seconds, seq % perDay: seq 17 with perDay 15 gives
		// 100002.
		props.setProp("time", "1000%02d", seq % perDay);
		KMsg msg = (KMsg) new KMsg(seq).getMessage("dev", KMessage.PUB, PATH, "k" + seq, ("v" + seq).getBytes(), props);
		// Points at the preceding sequence, so seq 0 points at -1.
		msg.setPrevious(seq - 1);
		// The check is first set to the address's last stored hash, so the hash computed next over
		// the frames covers it; that hash then replaces it, chaining each message to the one
		// before.
		msg.setCheck(history.getLastHash(BASE, PATH));
		msg.setCheck(new Hash(msg.getFrames()).getHash());
		// Called after the last frame change, so the header matches the final frames.
		msg.constructHeader();
		return msg;
	}

	static List<Long> sequences(List<KMsg> messages) {
		return messages.stream().map(KMsg::getSequence).toList();
	}

	static List<Long> range(long from, long to) {
		return LongStream.rangeClosed(from, to).boxed().toList();
	}

	@Test
	void writesInSequenceAndReadsBack() throws Exception {
		History history = new History(dir.toString());
		for (long seq = 0; seq < 30; seq++) {
			// Thirty messages at 15 a day fill two day files, 261210 and 261211.
			assertTrue(history.histo_srvMsg(BASE, PATH, message(history, seq, 15)));
		}
		// Sequence 31 is refused because 30 has not been stored yet.
		assertFalse(history.histo_srvMsg(BASE, PATH, message(history, 31, 15)));
		assertTrue(Files.exists(dir.resolve("histo/ledger/a.261210")));
		assertTrue(Files.exists(dir.resolve("histo/ledger/a.261211")));

		assertEquals("k17", history.getMsgFromSequence(BASE, PATH, 17).getKey());
		assertEquals("v17", new String(history.getMsgFromSequence(BASE, PATH, 17).getBody()));

		// a range into the search file of user u1, read by pages
		assertEquals(range(5, 24), sequences(history.getMsgFromSequence(BASE, PATH, 5, 27, "u1")));
		// The first page held 20 of the 23 sequences 5..27, so the next page holds the remaining
		// 25..27.
		assertEquals(range(25, 27), sequences(history.getSearchData("next", 20, "u1")));
		assertEquals(range(5, 24), sequences(history.getSearchData("previous", 20, "u1")));
		assertEquals(range(5, 14), sequences(history.getFirstSearch(10, "u1")));
		assertEquals(range(25, 27), sequences(history.getLastSearch(10, "u1")));
		// The export reports the size of the search: 27 - 5 + 1 = 23.
		assertEquals("23", new String(history.getExportSearch("u1").getBody()));

		// Only 28 and 29 exist after 27, so the page is shorter than 5.
		assertEquals(range(28, 29), sequences(history.getNext(BASE, PATH, 27, 5)));
		// The five sequences before 20, without 20 itself.
		assertEquals(range(15, 19), sequences(history.getPrevious(BASE, PATH, 20, 5)));
		assertEquals(range(25, 29), sequences(history.getFromLastSequence(BASE, PATH, 5, false)));
		// the last page of pages of 20 counted from sequence 0 holds (29 + 1) % 20 messages
		assertEquals(10, history.getLastPage(BASE, PATH, 20, false).size());
		List<Long> all = new ArrayList<>();
		// Every message from 25 to the newest is handed to the callback in order.
		history.getAllMsgFromSequence(BASE, PATH, 25, msg -> all.add(msg.getSequence()));
		assertEquals(range(25, 29), all);

		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		// From midnight of 261211, which is the second day file: 15..29.
		assertEquals(range(15, 29), sequences(history.getMsgByDate(BASE, PATH, format.parse("261211000000"), "u2")));
		// 10:00:05 on day 261210 is seq 5; 10:00:03 on day 261211 is 15 + 3 = 18.
		assertEquals(range(5, 18), sequences(history.getMsgByDate(BASE, PATH, format.parse("261210100005"),
				format.parse("261211100003"), "u2")));

		assertTrue(history.checkAllHashs(BASE, PATH));

		// a new History rebuilds its index from the files and carries on
		History reopened = new History(dir.toString());
		assertEquals("k3", reopened.getMsgFromSequence(BASE, PATH, 3).getKey());
		// Sequence 30, refused earlier as a gap, is accepted now because it follows 29.
		assertTrue(reopened.histo_srvMsg(BASE, PATH, message(reopened, 30, 15)));
		assertTrue(reopened.checkAllHashs(BASE, PATH));
	}

	@Test
	void pagesLineUpFromSequenceZeroAndEndOnTheNewest() throws Exception {
		History history = new History(dir.toString());
		for (long seq = 0; seq < 24; seq++) {
			// Twenty-four messages at 8 a day fill three day files, 261210..261212.
			assertTrue(history.histo_srvMsg(BASE, PATH, message(history, seq, 8)));
		}
		// three day files of 8; the last page of pages of 5 holds (23 + 1) % 5 messages
		assertEquals(range(20, 23), sequences(history.getLastPage(BASE, PATH, 5, false)));
		// With reverse set, the page runs newest first; 24 % 4 = 0, so the last page is a full
		// page of 4.
		assertEquals(List.of(23L, 22L, 21L, 20L), sequences(history.getLastPage(BASE, PATH, 4, true)));
		// Asking for the page after the newest returns the last page, 20..23, rather than an empty
		// list.
		assertEquals(range(20, 23), sequences(history.getNext(BASE, PATH, 23, 5)));
		// Only 0 and 1 come before sequence 2.
		assertEquals(range(0, 1), sequences(history.getPrevious(BASE, PATH, 2, 5)));

		// search pages stay on page boundaries after the short last page
		history.getMsgFromSequence(BASE, PATH, 0, 23, "u");
		// After the search of 0..23, the last page of size 5 starts at 20, a multiple of 5.
		assertEquals(range(20, 23), sequences(history.getLastSearch(5, "u")));
		// The page before the short last page is the full page 15..19.
		assertEquals(range(15, 19), sequences(history.getSearchData("previous", 5, "u")));
		assertEquals(range(20, 23), sequences(history.getLastSearch(5, "u")));
		// Asking for the page after the last one stays on 20..23.
		assertEquals(range(20, 23), sequences(history.getSearchData("next", 5, "u")));
		// A page size equal to the count returns the whole search in one page.
		assertEquals(range(0, 23), sequences(history.getLastSearch(24, "u")));

		// a range whose begin has milliseconds keeps its first day
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss.SSS");
		// 10:00:03.123 falls after message 3 (stamped 10:00:03), so the range starts at 4; the
		// end, 10:00:02 on the second day, is 8 + 2 = 10.
		assertEquals(range(4, 10), sequences(history.getMsgByDate(BASE, PATH, format.parse("261210100003.123"),
				format.parse("261211100002.000"), "u")));
	}

	@Test
	void alteredLineBreaksTheHashChain() throws Exception {
		History history = new History(dir.toString());
		for (long seq = 0; seq < 5; seq++) {
			assertTrue(history.histo_srvMsg(BASE, PATH, message(history, seq, 15)));
		}
		// a day file that can't be read is no proof of an unbroken chain either
		Path unreadable = Files.createDirectories(dir.resolve("histo/ledger/a.261211"));
		assertFalse(history.checkAllHashs(BASE, PATH));
		Files.delete(unreadable);
		// Once it is gone, the five stored messages verify again.
		assertTrue(history.checkAllHashs(BASE, PATH));

		Path day = dir.resolve("histo/ledger/a.261210");
		List<String> lines = new ArrayList<>(Files.readAllLines(day));
		// The third line holds sequence 2; its fifth tab-separated field is the Base64 of the
		// message bytes.
		String[] fields = lines.get(2).split("\t");
		KMsg altered = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4])));
		// The body changes while the check frame keeps the hash of the original frames, so that
		// hash no longer matches.
		altered.setBody("forged".getBytes());
		altered.constructHeader();
		fields[4] = Base64.getEncoder().encodeToString(altered.getByteArray());
		lines.set(2, String.join("\t", fields));
		Files.write(day, lines);
		// A new History reads the edited file from disk.
		assertFalse(new History(dir.toString()).checkAllHashs(BASE, PATH));
	}

	@Test
	void writersOfOneSequenceAtOnceStoreItOnce() throws Exception {
		History history = new History(dir.toString());
		List<KMsg> copies = new ArrayList<>();
		// All eight copies are built before any write, so every copy carries the same previous
		// hash and the same sequence 0.
		for (int i = 0; i < 8; i++) copies.add(message(history, 0, 15));
		// Holds every writer until all threads are started, so the writes race.
		CountDownLatch start = new CountDownLatch(1);
		AtomicInteger written = new AtomicInteger();
		List<Thread> writers = new ArrayList<>();
		for (KMsg copy : copies) {
			Thread writer = new Thread(() -> {
				try {
					start.await();
					if (history.histo_srvMsg(BASE, PATH, copy)) written.incrementAndGet();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			writer.start();
			writers.add(writer);
		}
		start.countDown();
		for (Thread writer : writers) writer.join();
		// Exactly one writer succeeds and only one line reaches the day file.
		assertEquals(1, written.get());
		assertEquals(1, Files.readAllLines(dir.resolve("histo/ledger/a.261210")).size());
	}
}
