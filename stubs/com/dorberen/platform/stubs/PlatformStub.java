/*
 * Stand-in for the platform's API and its sign-in page, which can't be had here: not the real
 * platform. It keeps in memory what it is sent, prints each request, and answers HTTP 200 with
 * {"status":200,"payload":...} or {"status":400,"message":"..."} as the SDK expects.
 */
package com.dorberen.platform.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlatformStub {

	/** A request as it was received: method, path (with query), X-Api-Key and body. */
	public static class Received {
		public final String method, path, apiKey, body;

		Received(String method, String path, String apiKey, String body) {
			this.method = method;
			this.path = path;
			this.apiKey = apiKey;
			this.body = body;
		}
	}

	public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	// Token id -> the user it was signed in as, or null while it is not signed in
	private final Map<String, Map<String, Object>> tokens = Collections.synchronizedMap(new HashMap<>());
	private final Set<String> groups = Collections.synchronizedSet(new HashSet<>());
	private final HttpServer server;

	public PlatformStub(int port, String... classCodes) throws IOException {
		Collections.addAll(groups, classCodes);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL for both dorberen.apiBaseUrl and dorberen.webUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
		received.add(new Received(method, query == null ? path : path + "?" + query, apiKey, body));
		System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " X-Api-Key=" + apiKey + " " + body);

		Map<String, Object> answer = new HashMap<>();
		answer.put("status", 200);
		if (method.equals("POST") && (path.equals("/statements/events") || path.equals("/statements") || path.equals("/profiles"))) {
			// Kept in received
		} else if (method.equals("POST") && path.equals("/profiles/tokens")) {
			String id = UUID.randomUUID().toString();
			tokens.put(id, null);
			answer.put("payload", id);
		} else if (method.equals("GET") && path.startsWith("/profiles/tokens/")) {
			Map<String, Object> user = tokens.get(path.substring("/profiles/tokens/".length()));
			if (user != null)
				answer.put("payload", user);
			else
				error(answer, "Token is unknown or not signed in");
		} else if (method.equals("GET") && path.startsWith("/statements/groups/validate/")) {
			String code = path.substring("/statements/groups/validate/".length());
			if (groups.contains(code))
				answer.put("payload", Map.of("groupCode", code));
			else
				error(answer, "Unknown class code");
		} else if (path.equals("/account/applogin")) {
			String token = form(query).get("token");
			if (!tokens.containsKey(token)) {
				send(exchange, 404, "text/plain", "Unknown token");
			} else if (method.equals("GET")) {
				send(exchange, 200, "text/html", "<html><body><form method=\"post\">"
						+ "Name <input name=\"name\"> Class code <input name=\"classCode\">"
						+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
			} else {
				// Signs the token in as a new user, then sends the browser back to the app
				Map<String, String> fields = form(body);
				tokens.put(token, Map.of("uuid", UUID.randomUUID().toString(), "name", fields.get("name"),
						"attributes", Map.of("groupCode", fields.get("classCode"))));
				groups.add(fields.get("classCode"));
				exchange.getResponseHeaders().add("Location", "dorberen://login");
				send(exchange, 302, "text/plain", "");
			}
			return;
		} else {
			error(answer, "Not found: " + method + " " + path);
		}
		send(exchange, 200, "application/json", new Gson().toJson(answer));
	}

	private static void error(Map<String, Object> answer, String message) {
		answer.put("status", 400);
		answer.put("message", message);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return fields;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Starts this stand-in (port from the first argument, then class codes it knows) and the socket stand-in. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		String[] codes = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
		PlatformStub stub = new PlatformStub(port, codes);
		new SocketStub(SocketStub.PORT).start();
		System.out.println("Platform stand-in on " + stub.url() + ", socket stand-in on ws://127.0.0.1:" + SocketStub.PORT);
	}
}
