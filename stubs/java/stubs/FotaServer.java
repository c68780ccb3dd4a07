/*
 * Stand-in for the local FOTA server (a server that can't be had here). One program answering
 * POST /auth on port 8387, POST /check on 8388, GET /download on 8389 and POST /report on 8390
 * of the address it is given, for one model, one base firmware, one target firmware and one
 * delta file, written from what the app's XLFTpAdapter sends and reads.
 *
 * java stubs/java/stubs/FotaServer.java ADDRESS MODEL BASE_FW TARGET_FW DELTA_FILE [TAG...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class FotaServer {
	private final String address, model, baseFw, targetFw;
	private final byte[] delta;
	private final List<String> tags;
	private final List<HttpServer> servers = new ArrayList<>();
	/** The last download status each Source-ID reported */
	public final Map<String, String> reports = new ConcurrentHashMap<>();

	public FotaServer(String address, String model, String baseFw, String targetFw, String deltaFile,
			List<String> tags) throws IOException {
		this.address = address;
		this.model = model;
		this.baseFw = baseFw;
		this.targetFw = targetFw;
		this.delta = Files.readAllBytes(Paths.get(deltaFile));
		this.tags = tags;
	}

	public FotaServer start() throws IOException {
		serve(8387, "/auth", this::auth);
		serve(8388, "/check", this::check);
		serve(8389, "/download", this::download);
		serve(8390, "/report", this::report);
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private void serve(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		servers.add(server);
	}

	private static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}

	private static void answer(HttpExchange exchange, int code) throws IOException {
		exchange.sendResponseHeaders(code, -1);
	}

	private void auth(HttpExchange exchange) throws IOException {
		String deviceId = new String(Base64.getMimeDecoder().decode(header(exchange, "Source-ID")), StandardCharsets.UTF_8);
		boolean known = tags.isEmpty() || tags.contains(header(exchange, "Tag-Number"));
		exchange.getResponseHeaders().set("Source-ID", known ? deviceId : "");
		answer(exchange, 200);
	}

	private void check(HttpExchange exchange) throws IOException {
		String sourceAp = header(exchange, "Source-AP");
		if (targetFw.equals(sourceAp)) {
			answer(exchange, "Download Success".equals(reports.get(header(exchange, "Source-ID"))) ? 201 : 204);
		} else {
			answer(exchange, 200);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		if (!model.equals(header(exchange, "Source-Model"))) {
			answer(exchange, 404);
			return;
		}
		if (!baseFw.equals(header(exchange, "Source-AP"))) {
			answer(exchange, 405);
			return;
		}
		int offset = 0;
		String range = header(exchange, "Range");
		if (range.startsWith("bytes=")) {
			offset = Math.min(delta.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
		}
		CRC32 crc = new CRC32();
		crc.update(delta);
		exchange.getResponseHeaders().set("Delta-CRC", String.valueOf(crc.getValue()));
		exchange.getResponseHeaders().set("New-Version", targetFw);
		exchange.sendResponseHeaders(200, delta.length - offset);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(delta, offset, delta.length - offset);
		}
	}

	private void report(HttpExchange exchange) throws IOException {
		String status = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String sourceId = header(exchange, "Source-ID");
		reports.put(sourceId, status);
		System.out.println("FotaServer report " + sourceId + " tag " + header(exchange, "Tag-Number") + ": " + status);
		answer(exchange, 200);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("usage: FotaServer ADDRESS MODEL BASE_FW TARGET_FW DELTA_FILE [TAG...]");
			System.exit(2);
		}
		new FotaServer(args[0], args[1], args[2], args[3], args[4],
				Arrays.asList(args).subList(5, args.length)).start();
		System.out.println("FotaServer on " + args[0] + " ports 8387-8390");
	}
}
