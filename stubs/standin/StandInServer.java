package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.io.StringWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the Safety Meeting REST server, which is not available here: a small HTTP server
 * on 127.0.0.1 that answers the app's calls (/rest/*.php, /views/*.php) in the XML the app
 * parses, and the PDF reports (/shared/*.php). Its data lives in memory, loaded from seed.xml beside this file; every reply is
 * computed from the request and that data. Credentials are checked on every call as the app
 * sends them: the username and the md5 of the password.
 *
 * Run alone: see the README ("The stand-in server").
 */
public class StandInServer {

	/** fields that the stand-in keeps itself: an update never takes them from the app */
	private static final List<String> SERVER_FIELDS = List.of("ident", "company_ident", "owner", "modificationTime");

	private final int m_port;
	private HttpServer m_server;
	/** the document every stored record belongs to */
	private final Document m_document;
	/** objtype → records, each the element that the app's XML has for it */
	private final Map<String, List<Element>> m_records = new LinkedHashMap<>();
	/** "objtype/ident" → image bytes: the seed's PNGs, the photos and signatures the app sends */
	private final Map<String, byte[]> m_images = new HashMap<>();
	/** page name, or name/path, → title and text */
	private final Map<String, String[]> m_pages = new HashMap<>();
	/** password-reset messages sent, newest last */
	private final List<String> m_outbox = Collections.synchronizedList(new ArrayList<>());
	/** the ident of the next new record */
	private int m_nextIdent = 1000;

	public StandInServer(int port, File seed) throws Exception {
		m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		load(seed);
		m_port = port;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File seed = new File(args.length > 1 ? args[1] : "stubs/seed.xml");
		new StandInServer(port, seed).start();
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}

	/** Serves on the port, again after a stop with the data it had. */
	public void start() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** Leaves the network, as a server out of reach: its connections are closed. */
	public void stop() {
		m_server.stop(0);
	}

	public List<String> getOutbox() {
		return m_outbox;
	}

	/** The stored records of that objtype as XML, oldest first. */
	public synchronized List<String> stored(String objtype) {
		List<String> stored = new ArrayList<>();
		for (Element record : records(objtype))
			stored.add(serialize(record));
		return stored;
	}

	private void load(File seed) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element element = (Element) node;
			String type = element.getTagName();
			if (type.equals("image")) {
				m_images.put(element.getAttribute("objtype") + "/" + element.getAttribute("ident"),
						png(Integer.parseInt(element.getAttribute("width")), Integer.parseInt(element.getAttribute("height")),
								Color.decode(element.getAttribute("color"))));
			} else if (type.equals("page")) {
				String path = element.getAttribute("path");
				m_pages.put(element.getAttribute("name") + (path.isEmpty() ? "" : "/" + path),
						new String[] { element.getAttribute("title"), element.getTextContent() });
			} else {
				records(type).add(compact((Element) m_document.importNode(element, true)));
			}
		}
	}

	/** Drops the seed's layout: the text nodes that hold only white space. */
	private static Element compact(Element element) {
		for (Node node = element.getFirstChild(); node != null;) {
			Node next = node.getNextSibling();
			if (node instanceof Element)
				compact((Element) node);
			else if (node.getTextContent().isBlank())
				element.removeChild(node);
			node = next;
		}
		return element;
	}

	/** A solid rectangle in one colour, as a PNG. */
	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String stub = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/rest/") || path.startsWith("/shared/")) {
				rest(exchange, path.startsWith("/shared/") ? "report" : stub, query, body);
			} else if (path.startsWith("/views/")) {
				page(exchange, stub.replace(".php", ""), query, body);
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", new byte[0]);
		} finally {
			exchange.close();
		}
	}

	private void rest(HttpExchange exchange, String stub, Map<String, String> query, byte[] body)
			throws IOException {
		String objtype = query.getOrDefault("objtype", "");

		// the only call made before login: no password
		if (stub.equals("create.php") && objtype.equals("passwordReset")) {
			sendText(exchange, passwordReset(query));
			return;
		}

		Element account = authenticate(query);
		if (account == null) {
			// the login read gets an empty body, which the app reports as bad credentials
			if (stub.equals("read.php") && objtype.equals("account"))
				sendText(exchange, "");
			else
				send(exchange, 401, "text/plain", new byte[0]);
			return;
		}

		// photos and signatures: objtypes such as meetingPhoto and meetingSig, linked to a meeting
		boolean binary = objtype.endsWith("Photo") || objtype.endsWith("Sig");
		String imageKey = objtype + "/" + query.get("ident");
		// the company is always the account's own
		String ident = objtype.equals("company") ? text(account, "company_ident") : query.get("ident");
		Element record = visible(find(objtype, binary ? objtype + "_ident" : "ident", ident), account);
		if (stub.equals("report") && record != null) {
			send(exchange, 200, "application/pdf", report(objtype, reading(objtype, record), query.getOrDefault("tzname", "")));
		} else if (stub.equals("read.php")) {
			byte[] image = m_images.get(imageKey);
			if (image != null) {
				send(exchange, 200, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
			} else if (objtype.equals("account")) {
				// the password element echoes the hash the call was made with
				Element reply = (Element) account.cloneNode(true);
				set(reply, "password", query.get("password"));
				sendText(exchange, serialize(reply));
			} else if (objtype.equals("topicSummaryList")) {
				sendText(exchange, serialize(topics(account, query)));
			} else if (objtype.endsWith("List")) {
				sendText(exchange, serialize(list(objtype, account, query)));
			} else if (record != null) {
				Element reply = reading(objtype, record);
				// whether this account may change the employee
				if (objtype.equals("employee"))
					set(reply, "canEdit", text(account, "canEditEmployees"));
				sendText(exchange, serialize(reply));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} else if (stub.equals("create.php") && binary) {
			String parent = objtype.replaceAll("(Photo|Sig)$", "");
			record = m_document.createElement(objtype);
			set(record, objtype + "_ident", "" + m_nextIdent++);
			set(record, parent + "_ident", query.get(parent + "_ident"));
			set(record, objtype + "_modificationTime", now());
			records(objtype).add(record);
			m_images.put(objtype + "/" + text(record, objtype + "_ident"), body);
			sendText(exchange, text(record, objtype + "_ident"));
		} else if (stub.equals("create.php")) {
			record = parse(body);
			set(record, "ident", "" + m_nextIdent++);
			set(record, "company_ident", text(account, "company_ident"));
			set(record, "owner", text(account, "username"));
			set(record, "modificationTime", now());
			records(objtype).add(record);
			sendText(exchange, text(record, "ident"));
		} else if (stub.equals("update.php") && objtype.equals("account")) {
			// the account's own login: the rest of it is the stand-in's, whatever the app sends
			Element sent = parse(body);
			for (String field : new String[] { "username", "password" }) {
				if (!text(sent, field).isEmpty())
					set(account, field, text(sent, field));
			}
			sendText(exchange, "1");
		} else if (stub.equals("update.php") && objtype.equals("favoriteTopic")) {
			// the account's own flag for the topic in the URL
			Element favorite = favorite(account, query.get("ident"));
			if (favorite == null) {
				favorite = m_document.createElement(objtype);
				set(favorite, "account_ident", text(account, "ident"));
				set(favorite, "topic_ident", query.get("ident"));
				records(objtype).add(favorite);
			}
			set(favorite, "favorite", text(parse(body), "favorite"));
			sendText(exchange, "1");
		} else if (stub.equals("update.php") && record != null && binary) {
			m_images.put(imageKey, body);
			set(record, objtype + "_modificationTime", now());
			sendText(exchange, "1");
		} else if (stub.equals("delete.php") && record != null) {
			records(objtype).remove(record);
			m_images.remove(imageKey);
			sendText(exchange, "1");
		} else if (stub.equals("update.php") && record != null) {
			for (Element field : children(parse(body))) {
				// an account that may not edit employees may still mark favourites
				boolean allowed = !objtype.equals("employee") || field.getTagName().equals("favorite")
						|| "1".equals(text(account, "canEditEmployees"));
				if (allowed && !SERVER_FIELDS.contains(field.getTagName()))
					set(record, field);
			}
			set(record, "modificationTime", now());
			sendText(exchange, "1");
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * The topics of the account company's trades (every topic with includeAll=1), with topic
	 * includeTopicIdent beside them, each with the account's favourite flag.
	 */
	private Element topics(Element account, Map<String, String> query) {
		Element company = find("company", "ident", text(account, "company_ident"));
		Element trades = company == null ? null : child(company, "companyTypeList");
		List<String> tradeIdents = new ArrayList<>();
		for (Element trade : trades == null ? List.<Element>of() : children(trades))
			tradeIdents.add(text(trade, "ident"));
		Element reply = m_document.createElement("topicSummaryList");
		for (Element topic : records("topic")) {
			String ident = text(topic, "ident");
			if ("1".equals(query.get("includeAll")) || tradeIdents.contains(text(topic, "companyType_ident"))
					|| ident.equals(query.get("includeTopicIdent"))) {
				Element summary = (Element) reply.appendChild(m_document.createElement("topicSummary"));
				set(summary, "ident", ident);
				set(summary, "name", text(topic, "name"));
				Element favorite = favorite(account, ident);
				set(summary, "favorite", favorite == null ? "0" : text(favorite, "favorite"));
			}
		}
		return reply;
	}

	private Element favorite(Element account, String topic) {
		for (Element favorite : records("favoriteTopic")) {
			if (text(favorite, "account_ident").equals(text(account, "ident")) && text(favorite, "topic_ident").equals(topic))
				return favorite;
		}
		return null;
	}

	/** A record as the app reads it: with the photos that are linked to it, and the signature it holds. */
	private Element reading(String objtype, Element record) {
		Element reply = (Element) record.cloneNode(true);
		String ident = text(record, "ident");
		if (child(record, objtype + "Photos") != null) {
			Element photos = m_document.createElement(objtype + "Photos");
			for (Element photo : records(objtype + "Photo")) {
				if (ident.equals(text(photo, objtype + "_ident")))
					photos.appendChild(photo.cloneNode(true));
			}
			set(reply, photos);
		}
		// an incident's employee and reporter by name: the app sends only their idents
		if (objtype.equals("discussion")) {
			for (String[] person : new String[][] { { "employee_ident", "employeeName" }, { "reporter", "reporterName" } }) {
				Element employee = find("employee", "ident", text(record, person[0]));
				set(reply, person[1] + "First", employee == null ? "" : text(employee, "nameFirst"));
				set(reply, person[1] + "Last", employee == null ? "" : text(employee, "nameLast"));
			}
		}
		return reply;
	}

	/**
	 * A PDF of one record as the app reads it: a line a field, its time in the caller's zone
	 * (tzname), the employees of its lists by name.
	 */
	private byte[] report(String objtype, Element record, String tzname) throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add("Safety Meeting " + objtype + " report");
		for (Element field : children(record)) {
			String name = field.getTagName();
			String value = field.getTextContent();
			for (Element item : children(field)) {
				Element employee = find("employee", "ident", text(item, "employee_ident"));
				if (employee != null)
					lines.add(item.getTagName() + ": " + text(employee, "nameLast") + ", " + text(employee, "nameFirst"));
			}
			if (name.equals("inputs")) {
				form(value).forEach((question, answer) -> lines.add(question + ": " + answer));
				continue;
			}
			if (name.equals("dateTime")) {
				SimpleDateFormat utc = utc();
				SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				local.setTimeZone(TimeZone.getTimeZone(tzname.isEmpty() ? "UTC" : tzname));
				value = local.format(utc.parse(value, new ParsePosition(0)));
			}
			if (children(field).isEmpty() && !value.isEmpty() && !name.endsWith("_ident") && !SERVER_FIELDS.contains(name))
				lines.add(name + ": " + value);
		}
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream out = new PDPageContentStream(document, page)) {
				out.beginText();
				out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
				out.setLeading(15);
				out.newLineAtOffset(50, 740);
				for (String line : lines) {
					// the standard font has no other characters
					out.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
					out.newLine();
				}
				out.endText();
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			document.save(bytes);
			return bytes.toByteArray();
		}
	}

	/**
	 * objtypeList: the records of objtype that the account may see. employeeList holds the active
	 * employees only, unless includeInactive=1. xSummaryList: the x records, newest first (by
	 * dateTime, checklists by modificationTime; of equal times the last stored), with their own
	 * fields and none of their lists.
	 */
	private Element list(String objtype, Element account, Map<String, String> query) {
		String type = objtype.substring(0, objtype.length() - "List".length());
		boolean summaries = type.endsWith("Summary");
		if (summaries)
			type = type.substring(0, type.length() - "Summary".length());
		List<Element> records = new ArrayList<>();
		for (Element record : records(type)) {
			if (visible(record, account) != null
					&& !(type.equals("employee") && "0".equals(text(record, "active")) && !"1".equals(query.get("includeInactive"))))
				records.add(record);
		}
		Element reply = m_document.createElement(objtype);
		if (summaries) {
			String time = type.equals("checklist") ? "modificationTime" : "dateTime";
			Collections.reverse(records);
			records.sort(Comparator.comparing((Element record) -> text(record, time)).reversed());
		}
		for (Element record : records) {
			if (!summaries) {
				reply.appendChild(record.cloneNode(true));
				continue;
			}
			Element summary = (Element) reply.appendChild(m_document.createElement(type + "Summary"));
			for (Element field : children(record)) {
				if (children(field).isEmpty())
					summary.appendChild(field.cloneNode(true));
			}
		}
		return reply;
	}

	/** A known user gets a reset message in the outbox and the reply 1; anyone else -1. */
	private String passwordReset(Map<String, String> query) {
		String username = query.get("username");
		Element account = find("account", "username", username);
		if (account == null)
			return "-1";
		String message = "To: " + username + "\nSubject: Safety Meeting password reset\n"
				+ "Follow the link to choose a new password for account " + text(account, "ident") + ".";
		m_outbox.add(message);
		System.out.println("[stand-in outbox]\n" + message);
		return "1";
	}

	private Element authenticate(Map<String, String> query) {
		Element account = find("account", "username", query.get("username"));
		String password = query.get("password");
		if (account == null || password == null || !"1".equals(text(account, "active")))
			return null;
		return text(account, "password").equalsIgnoreCase(password) ? account : null;
	}

	/** The record if it is the account company's own or no company's, else null. */
	private static Element visible(Element record, Element account) {
		if (record == null)
			return null;
		String company = text(record, "company_ident");
		return company.isEmpty() || company.equals(text(account, "company_ident")) ? record : null;
	}

	private List<Element> records(String objtype) {
		return m_records.computeIfAbsent(objtype, k -> new ArrayList<>());
	}

	private Element find(String objtype, String field, String value) {
		for (Element record : records(objtype)) {
			if (value != null && value.equals(text(record, field)))
				return record;
		}
		return null;
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				children.add((Element) node);
		}
		return children;
	}

	private static Element child(Element element, String name) {
		for (Element child : children(element)) {
			if (child.getTagName().equals(name))
				return child;
		}
		return null;
	}

	/** The text of a field, "" when it is absent. */
	private static String text(Element record, String field) {
		Element child = child(record, field);
		return child == null ? "" : child.getTextContent();
	}

	private void set(Element record, String field, String value) {
		Element element = m_document.createElement(field);
		element.setTextContent(value);
		set(record, element);
	}

	/** Puts a field in the place of the record's field of that name, or adds it. */
	private void set(Element record, Element field) {
		field = (Element) m_document.importNode(field, true);
		Element old = child(record, field.getTagName());
		if (old == null)
			record.appendChild(field);
		else
			record.replaceChild(field, old);
	}

	/** The app's XML, as an element of the store's document. */
	private Element parse(byte[] body) {
		try {
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new ByteArrayInputStream(body))).getDocumentElement();
			return (Element) m_document.importNode(element, true);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String serialize(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's times: UTC, yyyy-MM-dd HH:mm:ss. */
	private static SimpleDateFormat utc() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String now() {
		return utc().format(new Date());
	}

	/** A page of the seed's, or a topic's page or a checklist's form for a known account. */
	private void page(HttpExchange exchange, String name, Map<String, String> query, byte[] body) throws IOException {
		if (name.equals("checklistView")) {
			checklistView(exchange, query, body);
			return;
		}
		String[] page = m_pages.get(name + (query.containsKey("path") ? "/" + query.get("path") : ""));
		Element topic = find("topic", "ident", query.get("ident"));
		if (name.equals("topicView") && topic != null && authenticate(query) != null)
			page = new String[] { text(topic, "name"), text(topic, "text") };
		if (page == null) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String html = "<!DOCTYPE html><html><head><title>" + escape(page[0]) + "</title></head><body><h1>"
				+ escape(page[0]) + "</h1><p>" + escape(page[1]) + "</p></body></html>";
		send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A checklist's form: a field for each question of its template (a line of templateData),
	 * holding the stored answer. The page's safetyChecklistSubmit() posts the form back here, which
	 * stores it as the checklist's inputs; with template_ident, that post creates the checklist.
	 */
	private void checklistView(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
		Element account = authenticate(query);
		Element checklist = account == null ? null : visible(find("checklist", "ident", query.get("ident")), account);
		Element template = find("checklistTemplate", "ident", checklist == null ? query.get("template_ident") : text(checklist, "template_ident"));
		if (account == null || template == null || (checklist == null && query.containsKey("ident"))) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else if (exchange.getRequestMethod().equals("POST")) {
			if (checklist == null) {
				checklist = m_document.createElement("checklist");
				set(checklist, "ident", "" + m_nextIdent++);
				set(checklist, "account_ident", text(account, "ident"));
				set(checklist, "user_ident", "");
				set(checklist, "template_ident", text(template, "ident"));
				set(checklist, "title", text(template, "title"));
				// the app's parser reads the title from <project>
				set(checklist, "project", text(template, "title"));
				checklist.appendChild(m_document.createElement("checklistPhotos"));
				set(checklist, "company_ident", text(account, "company_ident"));
				records("checklist").add(checklist);
			}
			set(checklist, "editor", text(account, "username"));
			set(checklist, "inputs", new String(body, StandardCharsets.UTF_8));
			set(checklist, "modificationTime", now());
			sendText(exchange, text(checklist, "ident"));
		} else {
			Map<String, String> answers = form(checklist == null ? "" : text(checklist, "inputs"));
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>" + escape(text(template, "title"))
					+ "</title><script>function safetyChecklistSubmit() { var request = new XMLHttpRequest();"
					+ " request.open('POST', location.href, false);"
					+ " request.send(new URLSearchParams(new FormData(document.forms[0])).toString()); }</script></head><body><h1>"
					+ escape(text(template, "title")) + "</h1><form>");
			for (String question : text(template, "templateData").split("\n")) {
				if (!question.isBlank())
					html.append("<p><label>").append(escape(question.trim())).append(" <input name=\"").append(escape(question.trim()))
							.append("\" value=\"").append(escape(answers.getOrDefault(question.trim(), ""))).append("\"></label></p>");
			}
			send(exchange, 200, "text/html; charset=UTF-8", html.append("</form></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The fields of a form as the page posts it: name=value pairs, both URL-encoded. */
	private static Map<String, String> form(String inputs) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : inputs.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void sendText(HttpExchange exchange, String text) throws IOException {
		send(exchange, 200, "text/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
