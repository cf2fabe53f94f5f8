package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Safety Meeting REST server, which is not available here: a small HTTP server
 * on 127.0.0.1 that answers the app's calls (/rest/*.php, /views/*.php) in the XML the app
 * parses. Its data lives in memory, loaded from seed.xml beside this file; every reply is
 * computed from the request and that data. Credentials are checked on every call as the app
 * sends them: the username and the md5 of the password.
 *
 * Run alone: see the README ("The stand-in server").
 */
public class StandInServer {

	private final HttpServer m_server;
	/** objtype → records, each a field → text map in the order the app's XML has them */
	private final Map<String, List<Map<String, String>>> m_records = new LinkedHashMap<>();
	/** "objtype/ident" → PNG bytes */
	private final Map<String, byte[]> m_images = new HashMap<>();
	/** page name → title and text */
	private final Map<String, String[]> m_pages = new HashMap<>();
	/** password-reset messages sent, newest last */
	private final List<String> m_outbox = Collections.synchronizedList(new ArrayList<>());

	public StandInServer(int port, File seed) throws Exception {
		load(seed);
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File seed = new File(args.length > 1 ? args[1] : "stubs/seed.xml");
		new StandInServer(port, seed).start();
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}

	public void start() {
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	public List<String> getOutbox() {
		return m_outbox;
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
				m_pages.put(element.getAttribute("name"), new String[] { element.getAttribute("title"), element.getTextContent() });
			} else {
				Map<String, String> record = new LinkedHashMap<>();
				NodeList fields = element.getChildNodes();
				for (int i = 0; i < fields.getLength(); i++) {
					if (fields.item(i) instanceof Element)
						record.put(((Element) fields.item(i)).getTagName(), fields.item(i).getTextContent());
				}
				m_records.computeIfAbsent(type, k -> new ArrayList<>()).add(record);
			}
		}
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

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			Map<String, String> query = parseQuery(rawQuery);
			exchange.getRequestBody().readAllBytes();
			String stub = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/rest/")) {
				rest(exchange, stub, query, rawQuery);
			} else if (path.startsWith("/views/")) {
				page(exchange, stub.replace(".php", ""));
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

	private void rest(HttpExchange exchange, String stub, Map<String, String> query, String rawQuery) throws IOException {
		String objtype = query.getOrDefault("objtype", "");

		// the only call made before login: no password
		if (stub.equals("create.php") && objtype.equals("passwordReset")) {
			sendText(exchange, passwordReset(query, rawQuery));
			return;
		}

		Map<String, String> account = authenticate(query);
		if (account == null) {
			// the login read gets an empty body, which the app reports as bad credentials
			if (stub.equals("read.php") && objtype.equals("account"))
				sendText(exchange, "");
			else
				send(exchange, 401, "text/plain", new byte[0]);
			return;
		}

		if (stub.equals("read.php")) {
			byte[] image = m_images.get(objtype + "/" + query.get("ident"));
			if (image != null) {
				send(exchange, 200, "image/png", image);
			} else if (objtype.equals("account")) {
				// the password element echoes the hash the call was made with
				Map<String, String> reply = new LinkedHashMap<>(account);
				reply.put("password", query.get("password"));
				sendText(exchange, xml("account", reply));
			} else if (objtype.equals("affiliate")) {
				Map<String, String> affiliate = find("affiliate", "ident", query.get("ident"));
				if (affiliate == null)
					send(exchange, 404, "text/plain", new byte[0]);
				else
					sendText(exchange, xml("affiliate", affiliate));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * A known user gets a reset message in the outbox and the reply 1; anyone else -1. The app
	 * sends this username unencoded, so a '+' in it may stand for itself or for a space.
	 */
	private String passwordReset(Map<String, String> query, String rawQuery) {
		List<String> candidates = new ArrayList<>();
		candidates.add(query.get("username"));
		for (String pair : rawQuery.split("&")) {
			if (pair.startsWith("username="))
				candidates.add(pair.substring("username=".length()));
		}
		for (String username : candidates) {
			Map<String, String> account = find("account", "username", username);
			if (account != null) {
				String message = "To: " + username + "\nSubject: Safety Meeting password reset\n"
						+ "Follow the link to choose a new password for account " + account.get("ident") + ".";
				m_outbox.add(message);
				System.out.println("[stand-in outbox]\n" + message);
				return "1";
			}
		}
		return "-1";
	}

	private Map<String, String> authenticate(Map<String, String> query) {
		Map<String, String> account = find("account", "username", query.get("username"));
		String password = query.get("password");
		if (account == null || password == null || !"1".equals(account.get("active")))
			return null;
		return account.get("password").equalsIgnoreCase(password) ? account : null;
	}

	private Map<String, String> find(String objtype, String field, String value) {
		for (Map<String, String> record : m_records.getOrDefault(objtype, Collections.emptyList())) {
			if (value != null && value.equals(record.get(field)))
				return record;
		}
		return null;
	}

	private void page(HttpExchange exchange, String name) throws IOException {
		String[] page = m_pages.get(name);
		if (page == null) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String html = "<!DOCTYPE html><html><head><title>" + escape(page[0]) + "</title></head><body><h1>"
				+ escape(page[0]) + "</h1><p>" + escape(page[1]) + "</p></body></html>";
		send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String xml(String root, Map<String, String> record) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">");
		for (Map.Entry<String, String> field : record.entrySet()) {
			out.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
					.append("</").append(field.getKey()).append('>');
		}
		return out.append("</").append(root).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
