/*
 * Stand-in for the monitoring server behind http://monitor.example/ (two PHP pages over a
 * database, and the pictures). It answers from stubs/server/records.csv and stubs/server/img/.
 * Start from the project root: java stubs/server/monitor/MonitorServer.java 8080
 * The app reaches it through the JVM's proxy settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 */
package monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorServer {
	static final String[] COLUMNS = {"pid", "urlimage", "date_load", "bat", "csq", "nsmod", "balans"};

	public static void main(String[] args) throws IOException {
		System.out.println("Monitor stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	/** Starts the stand-in on the given port (0 for a free one) and returns the running server. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/db_get_andr_zap_single.php", exchange -> {
			List<String[]> records = records(query(exchange).get("pid"), LocalDateTime.MIN, LocalDateTime.MAX);
			send(exchange, "application/json", json(records.isEmpty() ? records : records.subList(records.size() - 1, records.size())));
		});
		server.createContext("/db_get_andr_zap_gaptime.php", exchange -> {
			Map<String, String> query = query(exchange);
			send(exchange, "application/json", json(records(query.get("pid"), time(query.get("dat1")), time(query.get("dat2")))));
		});
		server.createContext("/img/", exchange -> {
			Path image = Path.of("stubs/server/img", Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
			if (Files.exists(image)) {
				send(exchange, "image/png", Files.readAllBytes(image));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		});
		server.start();
		return server;
	}

	/** The device's records from first through last, oldest first. */
	static List<String[]> records(String pid, LocalDateTime first, LocalDateTime last) throws IOException {
		List<String[]> records = new ArrayList<>();
		List<String> lines = Files.readAllLines(Path.of("stubs/server/records.csv"));
		for (String line : lines.subList(1, lines.size())) {
			String[] record = line.split(",");
			LocalDateTime time = LocalDateTime.parse(record[2].replace(' ', 'T'));
			if (record[0].equals(pid) && !time.isBefore(first) && !time.isAfter(last)) {
				records.add(record);
			}
		}
		records.sort(Comparator.comparing(record -> record[2]));
		return records;
	}

	/**
	 * A date and time as the app sends them, quoted and unpadded: '2020-3-5 00:00:00'. An invalid
	 * one throws, and the request is refused.
	 */
	static LocalDateTime time(String date) {
		String[] parts = date.replace("'", "").trim().split("[- :]");
		return LocalDateTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
				Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
	}

	static byte[] json(List<String[]> records) {
		if (records.isEmpty()) {
			return "{\"success\":0,\"message\":\"No records found\"}".getBytes(StandardCharsets.UTF_8);
		}
		StringBuilder json = new StringBuilder();
		for (String[] record : records) {
			json.append(json.length() == 0 ? "{" : ",{");
			for (int i = 1; i < COLUMNS.length; i++) {
				json.append(i == 1 ? "" : ",").append('"').append(COLUMNS[i]).append("\":\"").append(record[i]).append('"');
			}
			json.append('}');
		}
		return ("{\"success\":1,\"product\":[" + json + "]}").getBytes(StandardCharsets.UTF_8);
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
