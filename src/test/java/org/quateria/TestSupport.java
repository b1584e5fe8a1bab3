package org.quateria;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Settings files and free loopback ports for the tests.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Writes name.properties in dir, with FILES_PATH = dir/name and the given KEY=value lines.
	 */
	public static String config(Path dir, String name, String... lines) throws IOException {
		// FILES_PATH always comes first, followed by the lines in the order given.
		StringBuilder text = new StringBuilder("FILES_PATH=" + dir.resolve(name) + "\n");
		for (String line : lines) {
			text.append(line).append('\n');
		}
		// Overwrites any existing file, and returns its path as a string.
		return Files.writeString(dir.resolve(name + ".properties"), text).toString();
	}

	public static int freePort() throws IOException {
		// Port 0 asks for any free port. The socket closes before returning, so another process
		// can still take the port before the test binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
