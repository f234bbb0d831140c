/*
 * Launches that program with the running JDK's java launcher, logging its output to
 * target/publisher-server.log, then polls port 80 every 200 ms until a connection succeeds,
 * failing if the process exits or 60 seconds pass. The process field, read and set under the class
 * lock, makes repeat calls return at once.
 */
package com.sollario.testsupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in for the publisher's servers (stubs/server/PublisherServer.java) once per test JVM, unless
 * something already answers on 127.0.0.1:80, and stops it when the JVM exits.
 */
public class PublisherServer {

	private static Process process;

	public static synchronized void ensureStarted() {
		// A server found already running is reused and never stopped here, since process stays
		// null.
		if (process != null || answers())
			return;
		try {
			String java = new File(System.getProperty("java.home"), "bin/java").getPath();
			File log = new File("target/publisher-server.log");
			log.getParentFile().mkdirs();
			process = new ProcessBuilder(java, "stubs/server/PublisherServer.java").redirectErrorStream(true)
					.redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			long end = System.currentTimeMillis() + 60000;
			while (!answers()) {
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("stubs/server/PublisherServer.java did not start, see " + log);
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
