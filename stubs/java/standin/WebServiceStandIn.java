// Stand-in for the company's web service, written for this project (stubs/, see README.md): not the
// real service. An HTTP server on this machine's loopback with the two calls the client makes: the
// login, checked against a users file, and the trade post, which it keeps in a file and prints.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.cyviria.hrv.dto.ApiError;
import it.cyviria.hrv.dto.AuthRes;
import it.cyviria.hrv.ibkr.tws_client.web_api.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceStandIn {
	public static final String BASE = "/hrv_service";
	private final HttpServer server;
	private final Properties users = new Properties();
	private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
	private final long lifetimeMillis;
	private final File tradesFile;

	/** java standin.WebServiceStandIn [port, 3030] [token lifetime in s, 3600] [users file] [trades file] */
	public static void main(String[] args) throws IOException {
		WebServiceStandIn ws = new WebServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 3030,
				args.length > 1 ? Long.parseLong(args[1]) : 3600,
				new File(args.length > 2 ? args[2] : "stubs/data/users.properties"),
				new File(args.length > 3 ? args[3] : "target/received_trades.jsonl"));
		System.out.println("web service stand-in on http://localhost:" + ws.server.getAddress().getPort() + BASE);
	}

	public WebServiceStandIn(int port, long lifetimeSeconds, File usersFile, File tradesFile) throws IOException {
		try (InputStream in = new FileInputStream(usersFile)) {
			users.load(in);
		}
		this.lifetimeMillis = lifetimeSeconds * 1000;
		this.tradesFile = tradesFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE + "/auth/tws-client", this::auth);
		server.createContext(BASE + "/tws-client/trades", this::trades);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void auth(HttpExchange ex) throws IOException {
		JsonNode user = body(ex);
		String userId = user == null ? "" : user.path("userId").asText("");
		String password = user == null ? "" : user.path("password").asText("");
		if (userId.isEmpty() || password.isEmpty()) {
			reply(ex, 400, new ApiError("error.bad.request", "userId and password are required", 400));
		} else if (!password.equals(users.getProperty(userId))) {
			reply(ex, 401, new ApiError("error.authentication.failed", "Invalid credentials", 401));
		} else {
			String token = UUID.randomUUID().toString();
			long expiry = System.currentTimeMillis() + lifetimeMillis;
			tokenExpiry.put(token, expiry);
			System.out.println("login: " + userId);
			reply(ex, 200, new AuthRes(token, new Date(expiry)));
		}
	}

	private void trades(HttpExchange ex) throws IOException {
		String authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		Long expiry = tokenExpiry.get(authorization.replaceFirst("^Bearer ", ""));
		if (expiry == null || expiry < System.currentTimeMillis()) {
			body(ex);
			reply(ex, 401, new ApiError("error.authentication.failed", "Invalid or expired token", 401));
			return;
		}
		JsonNode body = body(ex);
		if (body == null || !body.path("trades").isArray()) {
			reply(ex, 400, new ApiError("error.bad.request", "trades are required", 400));
			return;
		}
		synchronized (this) {
			try (Writer w = new FileWriter(tradesFile, StandardCharsets.UTF_8, true)) {
				for (JsonNode trade : body.get("trades")) {
					String line = JsonUtils.writeValueAsString(((ObjectNode) trade).put("userId", body.path("userId").asText()));
					w.write(line + "\n");
					System.out.println("trade: " + line);
				}
			}
		}
		reply(ex, 200, Map.of());
	}

	/** The request's JSON body, or null where it is empty or no JSON. */
	private static JsonNode body(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			return text.isBlank() ? null : JsonUtils.readValue(text, JsonNode.class);
		} catch (IOException e) {
			return null;
		}
	}

	private static void reply(HttpExchange ex, int code, Object body) throws IOException {
		byte[] bytes = JsonUtils.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
