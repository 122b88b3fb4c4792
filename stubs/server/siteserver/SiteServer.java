/*
 * Stand-in for the app's site server, which can't be had here; written for this project.
 * It answers GET /sites?minlat=&maxlat=&minlng=&maxlng= (bounds in microdegrees) with a JSON array
 * of the sites in its data file that lie within the bounds, in ISO-8859-1 as the app reads it.
 * The data file (UTF-8) holds a site a line, tab-separated: lat lng (degrees) name addr facility
 * phone website.
 * Run: java stubs/server/siteserver/SiteServer.java [port] [data file]
 */
package siteserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SiteServer {
	public static final int PORT = 8642;
	static final String[] KEYS = {"name", "addr", "facility", "phone", "website"};

	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/sites", exchange -> {
			Map<String, Integer> bounds = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] keyValue = pair.split("=", 2);
				bounds.put(keyValue[0], Integer.valueOf(keyValue[1]));
			}
			StringBuilder json = new StringBuilder("[");
			for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t", -1);
				long lat = Math.round(Double.parseDouble(fields[0]) * 1E6);
				long lng = Math.round(Double.parseDouble(fields[1]) * 1E6);
				if (lat < bounds.get("minlat") || lat > bounds.get("maxlat")
						|| lng < bounds.get("minlng") || lng > bounds.get("maxlng")) continue;
				json.append(json.length() > 1 ? ",{" : "{").append("\"lat\":").append(fields[0])
						.append(",\"lng\":").append(fields[1]);
				for (int i = 0; i < KEYS.length; i++) {
					json.append(",\"").append(KEYS[i]).append("\":\"")
							.append(fields[i + 2].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				}
				json.append('}');
			}
			byte[] body = json.append(']').toString().getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
				Path.of(args.length > 1 ? args[1] : "stubs/server/sites.txt"));
	}
}
