import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Wattpad story server (www.storyreader.example, www.storyhub.example and
 * www.stories.example in the MIDlet's code), which can't be had here. The emulator's JVM uses
 * it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the code's URLs
 * stay as written and each request is answered by its path, from the plain files beside this
 * one: "stories" (one story a line), "text/ID" (a story's text) and "settings" (the latest app
 * version, the ad stand-in's text and link, the sign-in stand-in's one account).
 * Votes are counted while it runs.
 *
 * Run: java stubs/server/StoryServer.java PORT [DATA_FOLDER]
 */
public class StoryServer implements HttpHandler {

	static final int PAGE_SIZE = 10;

	static class Entry {
		String id, language, flags, partIds, category, title, author, description, text;
		int reads, votes;
	}

	private final List<Entry> stories = new ArrayList<Entry>();
	private final Map<String, String> settings = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StoryServer(folder));
		server.start();
		return server;
	}

	StoryServer(File folder) throws IOException {
		for (String line : read(new File(folder, "stories")).split("\n")) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\t", -1);
			Entry s = new Entry();
			s.id = f[0];
			s.language = f[1];
			s.reads = Integer.parseInt(f[2]);
			s.votes = Integer.parseInt(f[3]);
			s.flags = f[4];
			s.partIds = f[5];
			s.category = f[6];
			s.title = f[7];
			s.author = f[8];
			s.description = f[9];
			s.text = read(new File(folder, "text/" + s.id));
			stories.add(s);
		}
		for (String line : read(new File(folder, "settings")).split("\n")) {
			int space = line.indexOf(' ');
			if (space > 0) settings.put(line.substring(0, space), line.substring(space + 1));
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	synchronized String answer(String path, Map<String, String> q) {
		String language = q.get("language");
		String search = q.containsKey("search") ? q.get("search").toLowerCase() : "";
		Entry story = find(q.get("id"));
		if (path.equals("/api/ver")) return settings.get("version");
		if (path.equals("/api/sa")) return settings.get("ad") + "\n" + settings.get("adlink");
		if (path.equals("/api/cat")) {
			List<String> names = new ArrayList<String>();
			for (Entry s : stories) if (!names.contains(s.category)) names.add(s.category);
			return String.join("\n", names);
		}
		if (path.equals("/api/sample")) {
			List<String> lines = new ArrayList<String>();
			for (Entry s : stories) {
				if (s.language.equals(language) && s.flags.contains("s"))
					lines.add(s.id + "\n" + s.title + "\n" + s.description + "\n" + s.text.length());
			}
			return lines.isEmpty() ? "ERROR:110" : String.join("\n", lines);
		}
		if (path.equals("/api/list") || path.equals("/api/feature")) {
			List<Entry> found = new ArrayList<Entry>();
			for (Entry s : stories) {
				if (s.language.equals(language) && (path.equals("/api/list") || s.flags.contains("f"))
						&& (s.title + "\n" + s.author + "\n" + s.category).toLowerCase().contains(search))
					found.add(s);
			}
			// popular and search results by reads, new stories by id, newest first
			if ("2".equals(q.get("mode")))
				found.sort((a, b) -> Integer.parseInt(b.id) - Integer.parseInt(a.id));
			else
				found.sort((a, b) -> b.reads - a.reads);
			int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
			return listing(found.subList(Math.min(found.size(), page * PAGE_SIZE), Math.min(found.size(), (page + 1) * PAGE_SIZE)));
		}
		if (path.equals("/api/rec")) {
			if (story == null) return "ERROR:105";
			List<Entry> found = new ArrayList<Entry>();
			for (Entry s : stories) {
				if (s != story && s.language.equals(story.language) && s.category.equals(story.category)) found.add(s);
			}
			return listing(found);
		}
		if (path.equals("/api/text")) {
			// the text answer is Base64, the server's errors included
			String slice = "ERROR:105";
			if (story != null) {
				int start = Math.min(Integer.parseInt(q.get("s")), story.text.length());
				slice = story.text.substring(start, Math.min(story.text.length(), start + Integer.parseInt(q.get("l"))));
				if (slice.isEmpty()) slice = "ERROR:110";
			}
			return Base64.getEncoder().encodeToString(slice.getBytes(StandardCharsets.UTF_8));
		}
		if (path.equals("/api/info")) {
			if (story == null) return "ERROR:105";
			int parts = story.partIds.isEmpty() ? 0 : story.partIds.split(",").length;
			return story.title + "\n" + story.text.length() + "\n" + story.author + "\n" + story.description + "\n"
				+ story.votes + "\n" + story.reads + "\n" + parts + "\n" + story.partIds + "\n" + story.category;
		}
		if (path.equals("/api/vote")) {
			if (story == null) return "ERROR:105";
			story.votes++;
			return String.valueOf(story.votes);
		}
		if (path.equals("/api/twitter")) {
			if (story == null) return "ERROR:105";
			// sign-in stand-in: shares the story for its one account, refuses any other login
			if (!(q.get("username") + " " + q.get("password")).equals(settings.get("account"))) return "ERROR:110";
			return "OK";
		}
		return null;
	}

	private Entry find(String id) {
		for (Entry s : stories) if (s.id.equals(id)) return s;
		return null;
	}

	private static String listing(List<Entry> found) {
		if (found.isEmpty()) return "ERROR:110";
		List<String> lines = new ArrayList<String>();
		for (Entry s : found) lines.add(s.id + "\n" + s.title + "\n" + s.author + "\n" + s.reads);
		return String.join("\n", lines);
	}
}
