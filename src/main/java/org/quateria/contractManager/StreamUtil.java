package org.quateria.contractManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream into an output stream on its own thread, until the end of the input.
 */
public class StreamUtil extends Thread {

	private final InputStream in;
	private final OutputStream out;

	public StreamUtil(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			// Blocks until the input ends; neither stream is closed here.
			in.transferTo(out);
			out.flush();
		} catch (IOException e) {
			// An I/O failure is printed and ends the thread.
			e.printStackTrace();
		}
	}
}
