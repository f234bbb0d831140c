package com.sollario.android.reader.framework.download;

import static org.junit.Assert.assertArrayEquals;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;
import com.sollario.testsupport.PublisherServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
public class PS_PDFRetrieverFullTest {

	private static final String PID = "3f6c2a9e-5b1d-4e7a-8c2f-1a9d7e4b6c01";
	private static final String EID = "e5a1c001-2015-4303-a001-000000000301";
	private static final String EID2 = "e5a1c001-2015-4301-a001-000000000101";

	@Test
	public void resumedDownloadEndsWholeWhetherOrNotTheEditionChangedSince() throws Exception {
		PublisherServer.ensureStarted();
		// the splash screen's last step (onTerminate, which Robolectric calls at the end, relies on it)
		((PS_Application) RuntimeEnvironment.getApplication()).appReady();
		// Fetches the edition and its real Last-Modified, to store as the date of the partial
		// file.
		HttpURLConnection connection = (HttpURLConnection) new URL(url(EID)).openConnection();
		byte[] pdf;
		try (InputStream in = connection.getInputStream()) {
			pdf = in.readAllBytes();
		}
		// unchanged: Range from 1 KB before the partial file's end, If-Range the stored date; the rest is written on
		assertArrayEquals(pdf, resume(EID, Arrays.copyOf(pdf, 1500), connection.getHeaderField("Last-Modified")));

		// changed since the partial file was fetched: the whole new file comes back and nothing stale stays
		byte[] stale = new byte[1500];
		// Filler unlike the real file, so any stale byte left in the result fails the comparison.
		Arrays.fill(stale, (byte) 'x');
		byte[] changed;
		try (InputStream in = new URL(url(EID2)).openStream()) {
			changed = in.readAllBytes();
		}
		assertArrayEquals(changed, resume(EID2, stale, "Thu, 01 Jan 2015 00:00:00 GMT"));
	}

	/** The app with its editions on a server that sends them without their length */
	public static class UnsizedEditionsApp extends PS_Application {
		/**
		 * Static because Robolectric creates the application; set before appReady so the first
		 * download uses it.
		 */
		static int port;

		@Override
		public String getFullPDFLocation(String pid, String eid) {
			return "http://127.0.0.1:" + port + "/zip/" + eid + "/edition.pdf";
		}
	}

	@Test
	@Config(application = UnsizedEditionsApp.class)
	public void anEditionSentWithoutItsLengthDownloadsWhole() throws Exception {
		// as a server sends what it compresses on the way: whole, chunked, with no Content-Length
		byte[] pdf = new byte[5000];
		Arrays.fill(pdf, (byte) 'p');
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(pdf);
			// Closing the exchange ends the chunked body.
			exchange.close();
		});
		server.start();
		UnsizedEditionsApp.port = server.getAddress().getPort();
		try {
			((PS_Application) RuntimeEnvironment.getApplication()).appReady();
			// The partial file is the first 1500 of the 5000 bytes; the result must be exactly the
			// 5000, nothing repeated.
			assertArrayEquals(pdf, resume(EID, Arrays.copyOf(pdf, 1500), "Thu, 01 Jan 2015 00:00:00 GMT"));
		} finally {
			server.stop(0);
		}
	}

	/** A paused download with that part fetched and that Last-Modified stored, resumed by Download on it */
	private static byte[] resume(String eid, byte[] partial, String storedLastModified) throws IOException {
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
		File full = new File(app.getFilesDir(), "pdf/" + eid + "/full.pdf");
		// The edition's pdf folder may not exist yet.
		full.getParentFile().mkdirs();
		Files.write(full.toPath(), partial);
		PS_EditionDataSource source = app.getDownloadManager().getEditionDataSource();
		source.createEdition(eid, PID, 4, "edition");
		source.setLastModifiedDate(eid, storedLastModified);
		// Left paused, as a download is before being resumed.
		source.pauseDownload(eid);

		// Only the two ids are set; downloadEdition needs nothing else from it here.
		PS_Edition edition = new PS_Edition();
		edition.editionguid = eid;
		edition.pubguid = PID;
		app.getDownloadManager().downloadEdition(edition, app, true);
		App.runUntil(() -> source.getEdition(eid).download_state == 4, 30);
		return Files.readAllBytes(full.toPath());
	}

	private static String url(String eid) {
		return "http://cdn.publisher.example/zip/" + eid + "/edition.pdf";
	}
}
