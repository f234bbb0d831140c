/*
 * Stand-in for the publisher's servers (not the publisher's code): one JDK-only program that answers, on this
 * machine, every host name the app calls (stubs/server/hosts maps them to 127.0.0.1), by Host header and path, from
 * the data folder beside it (app.xml, editions.xml, products.txt, web/). Edition PDFs and images are made here from
 * the page texts. The subscription API, the publisher login and the test-user check refuse: nothing is ever bought.
 *
 * Start: java stubs/server/PublisherServer.java [data dir, default stubs/server/data]
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, certificate and key in stubs/server/publisher.p12).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class PublisherServer {

	static final String STORE_PASSWORD = "publisher";

	static class Edition {
		String guid, pubguid, name, date;
		LocalDate day;
		Element element;
		List<String> pages = new ArrayList<>();
		List<Edition> supplements = new ArrayList<>();
		byte[] pdf;
	}

	static Path data;
	static byte[] appXml;
	static Map<String, String> titleNames = new LinkedHashMap<>();	// title GUID (lower case) -> name
	/**
	 * Supplements follow their parent edition. A repeated GUID keeps its first position but takes
	 * the later edition.
	 */
	static Map<String, Edition> editions = new LinkedHashMap<>();	// edition GUID (lower case) -> edition, newest first
	static List<String[]> products = new ArrayList<>();
	static String lastModified;
	static Map<String, String> pushDevices = new ConcurrentHashMap<>();
	static List<String> reports = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		// Set before any AWT class loads, so images can be drawn with no display.
		System.setProperty("java.awt.headless", "true");
		data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data").toAbsolutePath();
		load();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/server/publisher.p12"))) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Both listeners share one handler, so answers depend on Host and path, not on the port.
		// The one exception is the scheme in get_pxml sources.
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
			server.createContext("/", PublisherServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("Publisher servers stand-in on 127.0.0.1:80 and :443, data " + data);
	}

	/** Reads the data folder and makes each edition's PDF from its page texts. */
	static void load() throws Exception {
		appXml = Files.readAllBytes(data.resolve("app.xml"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		NodeList titles = factory.newDocumentBuilder().parse(data.resolve("app.xml").toFile()).getElementsByTagName("title");
		for (int i = 0; i < titles.getLength(); i++) {
			Element title = (Element) titles.item(i);
			titleNames.put(title.getAttribute("GUID").toLowerCase(), title.getAttribute("name"));
		}
		Path editionsXml = data.resolve("editions.xml");
		// This HTTP date of editions.xml's modification time is sent as Last-Modified and compared
		// verbatim with If-Range.
		lastModified = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
				.format(Files.getLastModifiedTime(editionsXml).toInstant().atOffset(ZoneOffset.UTC));
		List<Edition> all = new ArrayList<>();
		// Finds edition elements at any depth. Supplements are tagged supplement, so they are only
		// read below.
		NodeList list = factory.newDocumentBuilder().parse(editionsXml.toFile()).getDocumentElement().getElementsByTagName("edition");
		for (int i = 0; i < list.getLength(); i++) {
			Edition edition = edition((Element) list.item(i), null);
			all.add(edition);
			NodeList supplements = edition.element.getElementsByTagName("supplement");
			for (int j = 0; j < supplements.getLength(); j++)
				edition.supplements.add(edition((Element) supplements.item(j), edition));
		}
		// Newest day first. The sort is stable, so editions of one day keep their file order.
		// Supplements are not sorted: they follow their parent.
		all.sort(Comparator.comparing((Edition e) -> e.day).reversed());
		for (Edition edition : all) {
			editions.put(edition.guid.toLowerCase(), edition);
			for (Edition supplement : edition.supplements)
				editions.put(supplement.guid.toLowerCase(), supplement);
		}
		// Fields split on |: bundle id, platform, GUID, product id, name, period, price. split
		// drops trailing empty fields, and subscriptionApi reads all seven.
		for (String line : Files.readAllLines(data.resolve("products.txt")))
			if (!line.isBlank() && !line.startsWith("#"))
				products.add(line.split("\\|"));
	}

	static Edition edition(Element element, Edition parent) {
		Edition edition = new Edition();
		edition.element = element;
		edition.guid = element.getAttribute("guid");
		// A supplement without pubguid takes its parent's. A top-level edition must have one, as
		// parent is null there.
		edition.pubguid = element.hasAttribute("pubguid") ? element.getAttribute("pubguid") : parent.pubguid;
		edition.name = element.getAttribute("name");
		edition.date = element.getAttribute("date");
		// Dates are dd/MM/yyyy; one that does not parse stops load.
		edition.day = LocalDate.parse(edition.date, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		// Direct children only, so a supplement's pages count for the supplement, not for its
		// parent.
		for (Element page : children(element, "page"))
			edition.pages.add(page.getTextContent().trim());
		// Built once at load; the full-edition download serves these bytes.
		edition.pdf = pdf(edition.pages);
		return edition;
	}

	/**
	 * Direct child elements with this tag, in document order. getElementsByTagName would also take
	 * elements nested in supplements.
	 */
	static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (int i = 0; i < parent.getChildNodes().getLength(); i++)
			if (parent.getChildNodes().item(i) instanceof Element && ((Element) parent.getChildNodes().item(i)).getTagName().equals(name))
				children.add((Element) parent.getChildNodes().item(i));
		return children;
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			// The port is removed and the name lower-cased for the switch. A missing Host becomes
			// "null" and matches nothing.
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			// Keys are lower-cased and values URL-decoded. A pair without = or with an empty name
			// is dropped, and a repeated key keeps its last value.
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			boolean post = exchange.getRequestMethod().equals("POST");
			// Read whole before answering, whatever the method.
			byte[] body = exchange.getRequestBody().readAllBytes();
			answer(exchange, host, path, query, post, body);
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	static void answer(HttpExchange exchange, String host, String path, Map<String, String> query, boolean post, byte[] body) throws Exception {
		// eid wins over edid. With neither, the key is "null" and edition stays null.
		Edition edition = editions.get(String.valueOf(query.getOrDefault("eid", query.get("edid"))).toLowerCase());
		int pnum = query.containsKey("pnum") ? Integer.parseInt(query.get("pnum")) : 1;
		Matcher m;
		// Exact, case-sensitive match of host plus path, e.g.
		// mobile.publisher.example/get_app_xml.aspx.
		switch (host + path) {
		case "mobile.publisher.example/get_app_xml.aspx":
			send(exchange, 200, "text/xml; charset=utf-8", appXml);
			return;
		case "mobile.publisher.example/list_editions_android.aspx":
			editionsList(exchange, String.valueOf(query.get("publicationguid")).toLowerCase());
			return;
		case "pdf.publisher.example/get_pdf_page.aspx":
			// A one-page PDF of that page alone, made anew for each request; pnum counts from 1.
			if (edition != null && pnum >= 1 && pnum <= edition.pages.size())
				sendRanged(exchange, pdf(List.of(edition.pages.get(pnum - 1))));
			else
				notFound(exchange);
			return;
		case "edition.publisher.example/get_image.aspx":
		case "edition.reader.example/get_image.aspx":
		case "edition.thumbnails.example/get_image.aspx":
			coverImage(exchange, edition, query, pnum);
			return;
		case "links.reader.example/links.aspx":
			String type = String.valueOf(query.get("type"));
			if (edition != null && (type.equals("link") || type.equals("video")))
				xml(exchange, "<" + type + "s>" + elements(edition, type, -1, null) + "</" + type + "s>");
			else
				notFound(exchange);
			return;
		case "edition.reader.example/reader6/get_pxml.aspx":
			// The app then fetches object images with this request's scheme and host; the atex
			// pattern below answers them.
			String source = (exchange instanceof HttpsExchange ? "https://" : "http://") + host + "/reader6/atex";
			if (edition != null && pnum >= 1 && pnum <= edition.pages.size())
				xml(exchange, "<page>" + elements(edition, "object", pnum, source) + "</page>");
			else
				notFound(exchange);
			return;
		case "edition.reader.example/reader6/search.aspx":
			if (edition != null)
				search(exchange, edition, String.valueOf(query.getOrDefault("q", "")).trim().toLowerCase(), "1".equals(query.get("t")));
			else
				notFound(exchange);
			return;
		case "mobile.example/get_android_edition.aspx":
			if (edition != null)
				json(exchange, 200, "{\"Name\":" + quote(edition.name) + ",\"Date\":" + quote(edition.date) + "}");
			else
				notFound(exchange);
			return;
		case "api.pushservice.example/api/push/register":
		case "api.pushservice.example/api/push/unregister":
		case "stage.api.pushservice.example/api/push/register":
		case "stage.api.pushservice.example/api/push/unregister":
			if (post)
				push(exchange, path.endsWith("/register"), new String(body, StandardCharsets.UTF_8));
			else
				notFound(exchange);
			return;
		case "mobileapi.reports.example/api/google/report":
		case "mobileapi.reports.example/api/amazon/report":
			if (post)
				report(exchange, host, body);
			else
				notFound(exchange);
			return;
		case "mobile.subscriptions.example/get_subs2.aspx":
			// the publisher login refuses every account
			json(exchange, 200, "{\"status\":403,\"message\":\"Invalid email or password\"}");
			return;
		}
		// Any edition or supplement GUID, in any case, gets its whole PDF.
		if (host.equals("cdn.publisher.example") && (m = Pattern.compile("/zip/([^/]+)/edition\\.pdf").matcher(path)).matches()
				&& editions.containsKey(m.group(1).toLowerCase()))
			sendRanged(exchange, editions.get(m.group(1).toLowerCase()).pdf);
		else if (host.equals("edition.reader.example") && (m = Pattern.compile("/reader6/atex/(\\w)/(\\w)/(\\w+)\\.(\\w+)").matcher(path)).matches()
				&& m.group(3).startsWith(m.group(1) + m.group(2)))
			atexImage(exchange, m.group(3), m.group(4));
		else if (host.equals("mobileapi.reports.example") && (m = Pattern.compile("/reports/([1-9]\\d*)\\.txt").matcher(path)).matches()
				&& Integer.parseInt(m.group(1)) <= reports.size())
			send(exchange, 200, "text/plain; charset=utf-8", reports.get(Integer.parseInt(m.group(1)) - 1).getBytes(StandardCharsets.UTF_8));
		else if (host.equals("mobileapi.example") && path.matches("/api/users/bundleid/[^/]+/email/[^/]+"))
			json(exchange, 200, "{\"response_code\":\"NO\"}");	// nobody is a test user
		else if (host.endsWith("mobileapi.vendor.example") && path.startsWith("/api/"))
			subscriptionApi(exchange, path.substring(4), post);
		else if (host.equals("www.edition-host.example"))
			web(exchange, path, query);
		else
			notFound(exchange);
	}

	static void editionsList(HttpExchange exchange, String guid) throws IOException {
		if (!titleNames.containsKey(guid)) {
			notFound(exchange);
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><editions publicationguid=\"" + guid
				+ "\" pubname=\"" + escape(titleNames.get(guid)) + "\">");
		for (Edition edition : editions.values()) {
			// Supplements are nested in their parent below, not listed on their own.
			if (!edition.pubguid.equalsIgnoreCase(guid) || edition.element.getTagName().equals("supplement"))
				continue;
			xml.append("<edition").append(attributes(edition)).append(" lastmodified=\"").append(lastModified)
					.append("\" url=\"http://cdn.publisher.example/zip/").append(edition.guid).append("/edition.pdf\">");
			for (Edition supplement : edition.supplements)
				xml.append("<supplement").append(attributes(supplement)).append("/>");
			xml.append("</edition>");
		}
		xml(exchange, xml.append("</editions>").toString());
	}

	static String attributes(Edition edition) {
		return " guid=\"" + edition.guid + "\" pubguid=\"" + edition.pubguid + "\" name=\"" + escape(edition.name) + "\" date=\""
				+ edition.date + "\" pages=\"" + edition.pages.size() + "\" pubname=\""
				+ escape(titleNames.getOrDefault(edition.pubguid.toLowerCase(), "")) + "\"";
	}

	/** The edition's <link>, <video> or <object> elements (of one page, or all if pnum is -1) as the app reads them. */
	static String elements(Edition edition, String name, int pnum, String source) {
		// With a source (page mode), source comes first and the page attribute is left out;
		// without one, every attribute is copied. Only the edition's own elements count, never its
		// supplements'.
		StringBuilder xml = new StringBuilder();
		for (Element element : children(edition.element, name)) {
			if (pnum != -1 && !element.getAttribute("page").equals(String.valueOf(pnum)))
				continue;
			xml.append('<').append(name);
			if (source != null)
				xml.append(" source=\"").append(source).append('"');
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
				if (source == null || !attributes.item(i).getNodeName().equals("page"))
					xml.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
			xml.append("/>");
		}
		return xml.toString();
	}

	/** Every page of the edition (t=0) or of every edition of its title (t=1) whose text holds the term. */
	static void search(HttpExchange exchange, Edition edition, String term, boolean archive) throws IOException {
		StringBuilder results = new StringBuilder();
		int hits = 0;
		for (Edition searched : editions.values()) {
			if (archive ? !searched.pubguid.equalsIgnoreCase(edition.pubguid) : searched != edition)
				continue;
			// An empty term finds nothing. Only the first match on a page is shown, and hits
			// counts pages, not matches.
			for (int i = 0; i < searched.pages.size() && !term.isEmpty(); i++) {
				String text = searched.pages.get(i);
				int at = text.toLowerCase().indexOf(term);
				if (at < 0)
					continue;
				hits++;
				// Up to 40 characters each side, from the original-case text: a 5-character term
				// at index 10 of a 100-character page gives characters 0 to 54.
				String summary = text.substring(Math.max(0, at - 40), Math.min(text.length(), at + term.length() + 40));
				results.append("<result pnum=\"").append(i + 1).append("\" eid=\"").append(searched.guid).append("\" name=\"")
						.append(escape(searched.name)).append("\">").append(escape(summary)).append("</result>");
			}
		}
		xml(exchange, "<results hitCount=\"" + hits + "\">" + results + "</results>");
	}

	/** A cover (pnum 1) or page image of an edition (eid) or of a title's newest edition (pbid), h pixels high. */
	static void coverImage(HttpExchange exchange, Edition edition, Map<String, String> query, int pnum) throws IOException {
		// editions runs newest first, so this is the title's newest top-level edition.
		if (edition == null && query.containsKey("pbid"))
			edition = editions.values().stream().filter(e -> e.pubguid.equalsIgnoreCase(query.get("pbid"))
					&& e.element.getTagName().equals("edition")).findFirst().orElse(null);
		if (edition == null || pnum < 1 || pnum > edition.pages.size()) {
			notFound(exchange);
			return;
		}
		// h, else w × 4/3, else 300, capped at 1200. Width is h × 3/4, so w=150 gives a 150 × 200
		// image.
		int h = Math.min(1200, Integer.parseInt(query.getOrDefault("h", query.containsKey("w") ? String.valueOf(Integer.parseInt(query.get("w")) * 4 / 3) : "300")));
		// The hue comes from the GUID's hash, so a cover keeps its colour across requests; other
		// pages are white.
		Color colour = pnum == 1 ? new Color(Color.HSBtoRGB((edition.guid.hashCode() & 0xff) / 255f, 0.6f, 0.75f)) : Color.WHITE;
		send(exchange, 200, "image/png", image(h * 3 / 4, h, colour, "png"));
	}

	static void atexImage(HttpExchange exchange, String file, String ext) throws IOException {
		for (Edition edition : editions.values())
			for (Element object : children(edition.element, "object"))
				if (object.getAttribute("file").equals(file) && object.getAttribute("ext").equals(ext)) {
					send(exchange, 200, "image/" + (ext.equals("png") ? "png" : "jpeg"),
							image(200, 120, new Color(0xb5121b), ext.equals("png") ? "png" : "jpeg"));
					return;
				}
		notFound(exchange);
	}

	/** A plain picture: a coloured field with a white band at the top and grey lines for text. */
	static byte[] image(int w, int h, Color colour, String format) throws IOException {
		// At least 1 × 1, so a zero or negative size still gives an image.
		BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h / 6);
		g.setColor(Color.LIGHT_GRAY);
		for (int y = h / 3; y < h - h / 10; y += Math.max(h / 16, 2))
			g.fillRect(w / 10, y, w * 8 / 10, Math.max(h / 40, 1));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A PDF with one page (a real /Type /Page object) per text. */
	static byte[] pdf(List<String> pages) {
		// Object 1 is the catalog, 2 the page tree (filled once the kids are known), 3 the font.
		// Each page then takes n and its content n+1, e.g. 4 and 5 for the first page.
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(null);
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (String text : pages) {
			StringBuilder content = new StringBuilder("BT /F1 16 Tf 20 TL 56 720 Td");
			// Wraps at whitespace into lines of at most 60 characters; a longer run without spaces
			// stays one line. Backslash is escaped before the parentheses, so the backslashes
			// added for them are not doubled.
			for (String line : text.replaceAll("(.{1,60})(\\s+|$)", "$1\n").split("\n"))
				content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
			content.append(" ET");
			kids.append(objects.size() + 1).append(" 0 R ");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (objects.size() + 2) + " 0 R >>");
			// Length counts chars, which equals bytes because the file is written in ISO-8859-1
			// (other chars become ?).
			objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		objects.set(1, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// Each xref entry is exactly 20 bytes; entry 0 is the head of the free list.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.size(); i++) {
			// Offset of the object about to be appended. String length is the byte offset for the
			// same reason as /Length.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		// startxref must point at the xref keyword.
		int start = pdf.length();
		// /Size counts object 0 too.
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The whole file (200), or from the requested byte on (206) when If-Range is absent or names the current date. */
	static void sendRanged(HttpExchange exchange, byte[] pdf) throws IOException {
		// Set on full and partial answers alike, so the app can send it back in If-Range.
		exchange.getResponseHeaders().set("Last-Modified", lastModified);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
		// Only one range of the form bytes=from- or bytes=from-to is served. A suffix range,
		// several ranges or a stale If-Range get the whole file with 200.
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range).trim());
		if (range == null || !m.matches() || (ifRange != null && !ifRange.equals(lastModified))) {
			send(exchange, 200, "application/pdf", pdf);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		// The end is clamped to the last byte: for a 1000-byte file, bytes=900-2000 gives
		// 900-999/1000.
		int to = m.group(2).isEmpty() ? pdf.length - 1 : Math.min(Integer.parseInt(m.group(2)), pdf.length - 1);
		// A start past the end answers 416 with no body.
		if (from > to) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + pdf.length);
			send(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + pdf.length);
		send(exchange, 206, "application/pdf", Arrays.copyOfRange(pdf, from, to + 1));
	}

	/** Push registration: a device id is registered once per bundle (again: Conflict); unregistering a known one is ok. */
	static void push(HttpExchange exchange, boolean register, String body) throws IOException {
		String bundle = field(body, "bundle_id"), device = field(body, "device_id");
		// An empty bundle id is accepted; an empty device id is not.
		if (bundle == null || device == null || device.isEmpty()) {
			json(exchange, 400, "{\"result\":\"Bad Request\"}");
			return;
		}
		String key = bundle + " " + device;
		// A repeated register answers Conflict, still with status 200, and the first operating
		// system stays. A missing one is kept as "null".
		if (register)
			json(exchange, 200, "{\"result\":\"" + (pushDevices.putIfAbsent(key, field(body, "operating_system") + "") == null ? "OK" : "Conflict")
					+ "\",\"id\":" + quote(device) + "}");
		else
			json(exchange, 200, "{\"result\":\"" + (pushDevices.remove(key) != null ? "ok" : "Not Found") + "\"}");
	}

	static String field(String json, String name) {
		// Reads string values only, and the first match. Of the escapes, only \/ is undone.
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/") : null;
	}

	/** The diagnostics upload (multipart, parts udid, bundle_id and log): keeps the log and answers its report id. */
	static void report(HttpExchange exchange, String host, byte[] body) throws IOException {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		String log = null;
		// ISO-8859-1 maps each byte to one char, so splitting keeps the bytes. If several parts
		// are named log, the last wins. A missing Content-Type or boundary finds no log.
		for (String part : boundary.find() ? new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1))) : new String[0])
			if (part.contains("name=\"log\"") && part.contains("\r\n\r\n"))
				log = part.substring(part.indexOf("\r\n\r\n") + 4).replaceFirst("\r\n$", "");
		if (log == null) {
			json(exchange, 400, "{\"error\":\"no log\"}");
			return;
		}
		int id;
		// Locked so the id is the report's own 1-based position in reports.
		synchronized (reports) {
			// Turns the kept bytes back into UTF-8 text.
			reports.add(new String(log.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			id = reports.size();
		}
		json(exchange, 200, "{\"report_id\":" + id + ",\"reportLocation\":\"https://" + host + "/reports/" + id + ".txt\"}");
	}

	/** The subscription API: lists the products on sale; no purchase, legacy subscription or receipt is ever found. */
	static void subscriptionApi(HttpExchange exchange, String path, boolean post) throws IOException {
		Matcher m;
		if (!post && (m = Pattern.compile("/(google|amazon)/products/bundleid/([^/]+)").matcher(path)).matches()) {
			StringBuilder list = new StringBuilder();
			// Exact match of bundle id (p[0]) and platform (p[1]). p[5] decides which period flag
			// is true.
			for (String[] p : products)
				if (p[0].equals(m.group(2)) && p[1].equals(m.group(1)))
					list.append(list.length() > 0 ? "," : "").append("{\"BundleID\":").append(quote(p[0])).append(",\"platform_name\":")
							.append(quote(p[1])).append(",\"Guid\":").append(quote(p[2])).append(",\"product_id\":").append(quote(p[3]))
							.append(",\"Name\":").append(quote(p[4])).append(",\"monthly\":").append(p[5].equals("monthly"))
							.append(",\"annually\":").append(p[5].equals("annually")).append(",\"singleproduct\":")
							.append(p[5].equals("single")).append(",\"one_off\":false,\"display_price\":").append(quote(p[6])).append("}");
			json(exchange, 200, "[" + list + "]");
		} else if (!post && path.matches("/(google|amazon)/singlepayment/userid/[^/]+/package/[^/]+"))
			json(exchange, 200, "[]");	// no single edition bought
		else if (post && path.matches("/(google/subscription/add|google/singlepayment|amazon/singlepayment)"))
			json(exchange, 200, "{\"ok\":true}");	// acknowledged, and not kept: the lists above stay empty
		else if (post && path.equals("/amazon/subscription"))
			send(exchange, 403, "application/json", new byte[0]);	// no receipt is valid
		else
			notFound(exchange);	// includes /legacy/...: no legacy subscription
	}

	/** Web pages (terms, privacy, FAQ, ads) from data/web, and branding images of the requested size. */
	static void web(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		// normalize plus the startsWith check below keep files inside data/web. "/" names the
		// folder itself, which is not a regular file, so it answers 404.
		Path file = data.resolve("web").resolve(path.substring(1)).normalize();
		// Any name under /images gets a drawn picture, never a file. w and h default to 200 and
		// are capped at 2000.
		if (path.matches("/images/\\w+\\.png"))
			send(exchange, 200, "image/png", image(Math.min(2000, Integer.parseInt(query.getOrDefault("w", "200"))),
					Math.min(2000, Integer.parseInt(query.getOrDefault("h", "200"))), new Color(0xb5121b), "png"));
		else if (file.startsWith(data.resolve("web")) && Files.isRegularFile(file))
			send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file));
		else
			notFound(exchange);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String escape(String s) {
		// & is replaced first so the other entities are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void xml(HttpExchange exchange, String xml) throws IOException {
		send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static void json(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// -1 tells HttpServer there is no body; writing the empty array then adds nothing.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
