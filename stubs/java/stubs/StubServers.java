/*
 * Starts the stand-ins of stubs/ (README) where the app's settings in res/values/strings.xml point:
 * the data server (DataServer) and one HTTP server for the image, weather, location, geocoder and
 * push stand-ins (ImageServer, WeatherServer, LocationServer, PushServer). Run from
 * the project root: mvn -q compile exec:java -Dexec.mainClass=stubs.StubServers
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class StubServers {
	private static DataServer data;
	private static HttpServer http;

	private StubServers() {
	}

	/** Starts the stand-ins once, and puts their data back to the seed on every call. */
	public static synchronized DataServer start() throws Exception {
		if (data == null) {
			data = new DataServer(new File("stubs/data/seed.xml"));
			data.start(Settings.get("inetSocketAddress"), Integer.parseInt(Settings.get("inetSocketPort")));
			URL img = new URL(Settings.get("imgUrl"));
			http = HttpServer.create(new InetSocketAddress(img.getHost(), img.getPort()), 0);
			http.createContext(img.getPath(), new ImageServer(new File("stubs/data/img"), img.getPath()));
			http.createContext(new URL(Settings.get("weatherUrl")).getPath(), new WeatherServer());
			http.createContext(new URL(Settings.get("loactionAddress")).getPath(), new LocationServer());
			http.createContext(new URL(Settings.get("geocodeUrl")).getPath(), new LocationServer.Geocoder());
			http.createContext(new URL(Settings.get("dpnManagerUrl")).getPath(), new PushServer(data));
			http.start();
		}
		data.reset();
		return data;
	}

	/** The fields of a query string or form body such as a=1&b=%E4%B8%AD. */
	static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : (encoded == null ? "" : encoded).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Answers 200 with the body, or with no body when it is empty. */
	static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins running (data " + Settings.get("inetSocketAddress") + ":"
				+ Settings.get("inetSocketPort") + ", images " + Settings.get("imgUrl") + "); Ctrl-C stops them.");
	}
}
