/*
 * Runs the clone end to end. It loads the settings file named by the first argument, or the
 * default path, then connects and blocks until the notary reports /demo synchronised. It puts two
 * keys, polls until both read back, removes one and polls until it is gone. Each wait goes through
 * waitFor, which ends the process with status 1 if the condition does not hold in time.
 */
package org.quateria.example;

import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.cache.lib.KMsg;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.ClientCallback;

/**
 * README example: connects a clone to the notaries of its settings file, waits for the /demo cache
 * to be synchronised, puts two keys, reads them back, removes one and prints what it sees.
 */
public class CloneExample {

	public static void main(String[] args) throws Exception {
		// A concurrent set, because the callback that fills it may run on a thread other than
		// main, which polls it.
		Set<String> synced = ConcurrentHashMap.newKeySet();
		Clone clone = new Clone(new ClonePreferences(args.length > 0 ? args[0] : "example/clone.properties"));
		clone.connect(new ClientCallback() {
			public void putRequestData(SocketChannel socket, KMessage kMessage) { }
			public void onNewCache(String address) { System.out.println("new cache " + address); }
			public void onCacheSynchronized(String address) { synced.add(address); System.out.println("synchronised " + address); }
			public void onNewVersion(int majorVersion, int minorVersion) { }
		});
		waitFor(() -> synced.contains("/demo"));

		clone.put("/demo", "greeting", "hello".getBytes());
		clone.put("/demo", "answer", "42".getBytes());
		// The example polls rather than reading the keys right after put.
		waitFor(() -> clone.get("/demo", "greeting") != null && clone.get("/demo", "answer") != null);
		print(clone, "greeting");
		print(clone, "answer");

		clone.remove("/demo", "greeting");
		waitFor(() -> clone.get("/demo", "greeting") == null);
		print(clone, "greeting");
		print(clone, "answer");
		System.out.println("addresses " + clone.getAddressesStr());
		// Ends the process explicitly instead of returning from main, so threads started by the
		// connection do not keep it alive.
		System.exit(0);
	}

	private static void print(Clone clone, String key) {
		KMsg msg = clone.get("/demo", key);
		System.out.println("/demo " + key + " = " + (msg == null ? "(none)" : new String(msg.getBody()) + " (sequence " + msg.getSequence() + ")"));
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 300 checks, 100 ms apart, so about 30 s. The condition is checked once more
		// after the loop to tell success from timeout.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			System.out.println("no answer from the notary");
			System.exit(1);
		}
	}
}
