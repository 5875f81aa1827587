/*
 * Stand-in for the payment server (TxPayerService.domain), which can't be had here.
 * It listens on 127.0.0.1 on a free port and answers what the SDK asks:
 *   POST /mch/api/index?action=demo_authorization  a licence check: always refused (code 0),
 *                                                  as is every other action
 *   POST /mch/api/index?action=verify_ret          a billing check: unpaid (code 0) unless a
 *                                                  test's own call to confirmPayments() set it (code 1)
 *   GET  /downloads/apk/txipay.apk                 the placeholder package in src/main/assets, with its
 *                                                  length, or streamed without one after streamDownloads()
 * It keeps the action and form parameters of each request it got.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;

public class PayServerStub {

	/** each request's action (or path, for a download) and its form parameters */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server;
	private volatile boolean confirm = false;
	private volatile boolean stream = false;

	public PayServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mch/api/index", this::api);
		server.createContext("/downloads/apk/txipay.apk", this::download);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Makes verify_ret confirm payments: for tests only. */
	public void confirmPayments() {
		confirm = true;
	}

	/** Sends downloads without a length, as a streaming server does. */
	public void streamDownloads() {
		stream = true;
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> request = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				request.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		requests.add(request);
		String action = request.get("action");
		String answer;
		if ("verify_ret".equals(action) && confirm) {
			answer = "{\"code\":1,\"message\":\"支付已确认\"}";
		} else if ("verify_ret".equals(action)) {
			answer = "{\"code\":0,\"message\":\"订单未支付\"}";
		} else {
			answer = "{\"code\":0,\"message\":\"未授权\"}";
		}
		send(exchange, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8), false);
	}

	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put("action", exchange.getRequestURI().getPath());
		requests.add(request);
		send(exchange, "application/vnd.android.package-archive",
				Files.readAllBytes(Paths.get("src/main/assets/txipay.apk")), stream);
	}

	private static void send(HttpExchange exchange, String type, byte[] data, boolean stream) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, stream ? 0 : data.length); // 0: chunked, no length
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
