package com.sollario.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The publisher's servers stand-in, as the app reaches it: host names, http and https through the JVM's own client. */
public class PublisherServerTest {

	@BeforeClass
	public static void start() {
		PublisherServer.ensureStarted();
	}

	private static HttpURLConnection open(String url, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			connection.setRequestProperty(headers[i], headers[i + 1]);
		return connection;
	}

	private static byte[] read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String firstMatch(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@Test
	public void settingsNameTheTitlesWhoseEditionsListsAnswer() throws IOException {
		String settings = new String(read(open("http://mobile.publisher.example/get_app_xml.aspx?u=a&p=b")), StandardCharsets.UTF_8);
		assertTrue(settings.contains("usesPayments=\"NO\"") && settings.contains("usesPayments=\"YES\""));
		String guid = firstMatch("<title name=\"American Libraries\" GUID=\"([^\"]+)\"", settings);

		String editions = new String(read(open("http://mobile.publisher.example/list_editions_android.aspx?includepubname=true&publicationguid=" + guid)), StandardCharsets.UTF_8);
		assertTrue(editions.startsWith("<?xml") && editions.contains("<editions publicationguid=\"" + guid + "\" pubname=\"American Libraries\">"));
		assertTrue(editions.contains("<supplement "));
	}

	@Test
	public void editionPdfResumesOnlyWhenIfRangeMatches() throws IOException {
		HttpURLConnection full = open("http://cdn.publisher.example/zip/e5a1c001-2015-4303-a001-000000000301/edition.pdf");
		byte[] pdf = read(full);
		String lastModified = full.getHeaderField("Last-Modified");
		assertEquals(200, full.getResponseCode());
		assertEquals(pdf.length, full.getContentLength());
		assertNotNull(lastModified);
		assertEquals(4, new String(pdf, StandardCharsets.ISO_8859_1).split("/Type /Page ").length - 1);

		HttpURLConnection resumed = open(full.getURL().toString(), "Range", "bytes=1024-", "If-Range", lastModified);
		assertEquals(206, resumed.getResponseCode());
		assertEquals(pdf.length - 1024, resumed.getContentLength());
		assertArrayEquals(Arrays.copyOfRange(pdf, 1024, pdf.length), read(resumed));

		HttpURLConnection changed = open(full.getURL().toString(), "Range", "bytes=1024-", "If-Range", "Sun, 01 Mar 2015 10:00:00 GMT");
		assertEquals(200, changed.getResponseCode());
		assertArrayEquals(pdf, read(changed));
	}

	@Test
	public void httpsAnswersThroughTheTrustStore() throws IOException {
		String page = new String(read(open("https://edition.reader.example/reader6/get_pxml.aspx?edid=e5a1c001-2015-4303-a001-000000000301&pnum=3")), StandardCharsets.UTF_8);
		assertTrue(page, page.startsWith("<page><object ") && page.contains("type=\"OLINK\""));
		String testUser = new String(read(open("https://mobileapi.example/api/users/bundleid/com.sollario.droid.americanlibrariesmagazine/email/reader@gmail.com")), StandardCharsets.UTF_8);
		assertEquals("{\"response_code\":\"NO\"}", testUser);
	}
}
