/*
 * Starts the stand-ins of stubs/ (README) where the app's settings in res/values/strings.xml point:
 * the data server (DataServer) and one HTTP server for the image, weather, location, geocoder and
 * push stand-ins (ImageServer, WeatherServer, LocationServer, PushServer). Run from
 * the project root: mvn -q compile exec:java -Dexec.mainClass=stubs.StubServers
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;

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

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins running (data " + Settings.get("inetSocketAddress") + ":"
				+ Settings.get("inetSocketPort") + ", images " + Settings.get("imgUrl") + "); Ctrl-C stops them.");
	}
}
