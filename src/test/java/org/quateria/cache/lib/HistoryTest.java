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
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;

class HistoryTest {

	static final String BASE = "ledger";
	static final String PATH = "/a";

	@TempDir
	Path dir;

	/**
	 * Message seq of day 261210 (seq < 15) or 261211, at 10:00:ss, chained to the last hash.
	 */
	static KMsg message(History history, long seq) throws Exception {
		KProps props = new KProps();
		props.setProp("date", seq < 15 ? "261210" : "261211");
		props.setProp("time", "1000%02d", seq % 15);
		KMsg msg = (KMsg) new KMsg(seq).getMessage("dev", KMessage.PUB, PATH, "k" + seq, ("v" + seq).getBytes(), props);
		msg.setPrevious(seq - 1);
		msg.setCheck(history.getLastHash(BASE, PATH));
		msg.setCheck(new Hash(msg.getFrames()).getHash());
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
			assertTrue(history.histo_srvMsg(BASE, PATH, message(history, seq)));
		}
		assertFalse(history.histo_srvMsg(BASE, PATH, message(history, 31)));
		assertTrue(Files.exists(dir.resolve("histo/ledger/a.261210")));
		assertTrue(Files.exists(dir.resolve("histo/ledger/a.261211")));

		assertEquals("k17", history.getMsgFromSequence(BASE, PATH, 17).getKey());
		assertEquals("v17", new String(history.getMsgFromSequence(BASE, PATH, 17).getBody()));

		// a range into the search file of user u1, read by pages
		assertEquals(range(5, 24), sequences(history.getMsgFromSequence(BASE, PATH, 5, 27, "u1")));
		assertEquals(range(25, 27), sequences(history.getSearchData("next", 20, "u1")));
		assertEquals(range(5, 24), sequences(history.getSearchData("previous", 20, "u1")));
		assertEquals(range(5, 14), sequences(history.getFirstSearch(10, "u1")));
		assertEquals(range(25, 27), sequences(history.getLastSearch(10, "u1")));
		assertEquals("23", new String(history.getExportSearch("u1").getBody()));

		assertEquals(range(28, 29), sequences(history.getNext(BASE, PATH, 27, 5)));
		assertEquals(range(15, 19), sequences(history.getPrevious(BASE, PATH, 20, 5)));
		assertEquals(range(25, 29), sequences(history.getFromLastSequence(BASE, PATH, 5, false)));
		// the last page of pages of 20 counted from sequence 0 holds (29 + 1) % 20 messages
		assertEquals(10, history.getLastPage(BASE, PATH, 20, false).size());
		List<Long> all = new ArrayList<>();
		history.getAllMsgFromSequence(BASE, PATH, 25, msg -> all.add(msg.getSequence()));
		assertEquals(range(25, 29), all);

		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		assertEquals(range(15, 29), sequences(history.getMsgByDate(BASE, PATH, format.parse("261211000000"), "u2")));
		assertEquals(range(5, 18), sequences(history.getMsgByDate(BASE, PATH, format.parse("261210100005"),
				format.parse("261211100003"), "u2")));

		assertTrue(history.checkAllHashs(BASE, PATH));

		// a new History rebuilds its index from the files and carries on
		History reopened = new History(dir.toString());
		assertEquals("k3", reopened.getMsgFromSequence(BASE, PATH, 3).getKey());
		assertTrue(reopened.histo_srvMsg(BASE, PATH, message(reopened, 30)));
		assertTrue(reopened.checkAllHashs(BASE, PATH));
	}

	@Test
	void alteredLineBreaksTheHashChain() throws Exception {
		History history = new History(dir.toString());
		for (long seq = 0; seq < 5; seq++) {
			assertTrue(history.histo_srvMsg(BASE, PATH, message(history, seq)));
		}
		Path day = dir.resolve("histo/ledger/a.261210");
		List<String> lines = new ArrayList<>(Files.readAllLines(day));
		String[] fields = lines.get(2).split("\t");
		KMsg altered = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4])));
		altered.setBody("forged".getBytes());
		altered.constructHeader();
		fields[4] = Base64.getEncoder().encodeToString(altered.getByteArray());
		lines.set(2, String.join("\t", fields));
		Files.write(day, lines);
		assertFalse(new History(dir.toString()).checkAllHashs(BASE, PATH));
	}
}
