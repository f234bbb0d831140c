/*
 * Runs PS_AtexBitmapRetriever against a one-connection local socket server that answers with a
 * scripted raw HTTP response. It records which listener callback ran and whether it ran on the
 * main thread. A 404 and a chunked response cut off after its first chunk must each give exactly
 * one cancelled, on the main thread. After the cut-off response, no .png file may be left in the
 * cache directory.
 */
package com.sollario.android.reader.framework.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sollario.testsupport.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The images of the Atex objects on a page, fetched into the cache */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_AtexBitmapRetrieverTest {

	@Test
	public void aFailedImageIsReportedOnceAndNotKept() throws Exception {
		// onMain returns bare "cancelled" only on the main looper, so this equality checks the
		// callback, its thread and that it came once.
		assertEquals(List.of("cancelled"), fetch("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"));

		// the connection breaks after the first part: not cached, so the next page view fetches it again
		List<String> told = fetch("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + "x".repeat(1024) + "\r\n");
		assertEquals(List.of("cancelled"), told);
		assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().listFiles((folder, name) -> name.endsWith(".png")).length);
	}

	/** What the listener is told when the server answers so, and whether off the main thread */
	private static List<String> fetch(String response) throws IOException {
		List<String> told = new CopyOnWriteArrayList<String>();
		// Port 0 takes any free port, and the server listens on loopback only, with a backlog of
		// one for the single expected connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads request lines up to the blank line that ends the headers, so the
					// response is written only after the whole request has arrived.
					while (!request.readLine().isEmpty())
						;
					// ISO-8859-1 maps each char to one byte, so the scripted text goes out byte
					// for byte.
					socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			new PS_AtexBitmapRetriever(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getLocalPort() + "/a/b/ab1",
					"png", new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener() {
						@Override
						public void finished(String result) {
							told.add(PS_BitmapRetrieverTest.onMain("finished"));
						}

						@Override
						public void cancelled() {
							told.add(PS_BitmapRetrieverTest.onMain("cancelled"));
						}
					}).execute();
			// Stops waiting once an entry without the off-thread suffix arrives. Callbacks off the
			// main thread alone keep it waiting until the limit.
			App.runUntil(() -> told.stream().anyMatch(what -> !what.endsWith("off the main thread")), 30);
		}
		return told;
	}
}
