/*
 * Stand-ins for the location service (R.string.loactionAddress) and the geocoder
 * (R.string.geocodeUrl) that the app asks (README, stubs/). The location service takes
 * ?cells=mcc,mnc,lac,cid;...&wifis=mac,level;... and answers "lat,lng" from a small table of
 * known access points (their average) or else known cells (the first known, the serving cell
 * first), or an empty body when none is known. The geocoder takes ?...&q=lat,lng and answers
 * 200,6,"address" with the nearest known place within 5 km, or 602,0,"" past that.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class LocationServer implements HttpHandler {
	/** mcc,mnc,lac,cid or mac -> latitude, longitude */
	private static final String[][] KNOWN = {
			{ "460,0,4101,10001", "39.9149", "116.4103" },
			{ "460,0,4101,10002", "39.8994", "116.3976" },
			{ "460,0,4102,20001", "39.9087", "116.3746" },
			{ "460,0,4103,30001", "39.9334", "116.4551" },
			{ "00:1a:2b:3c:4d:01", "39.9152", "116.4108" },
			{ "00:1a:2b:3c:4d:02", "39.9336", "116.4548" },
	};
	/** address, latitude, longitude */
	private static final String[][] PLACES = {
			{ "北京市东城区王府井大街", "39.9149", "116.4103" },
			{ "北京市东城区前门大街", "39.8994", "116.3976" },
			{ "北京市西城区西单北大街", "39.9087", "116.3746" },
			{ "北京市朝阳区三里屯路19号, 太古里南区", "39.9334", "116.4551" },
	};

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServers.form(exchange.getRequestURI().getRawQuery());
		String cells = String.valueOf(query.get("cells")), wifis = String.valueOf(query.get("wifis"));
		double lat = 0, lng = 0;
		int found = 0;
		for (String wifi : wifis.split(";")) {
			String[] known = known(wifi.split(",")[0].toLowerCase());
			if (known != null) {
				lat += Double.parseDouble(known[1]);
				lng += Double.parseDouble(known[2]);
				found++;
			}
		}
		for (String cell : cells.split(";")) {
			String[] known = known(cell);
			if (found == 0 && known != null) {
				lat = Double.parseDouble(known[1]);
				lng = Double.parseDouble(known[2]);
				found = 1;
			}
		}
		StubServers.reply(exchange, "text/plain; charset=UTF-8",
				(found == 0 ? "" : (lat / found) + "," + (lng / found)).getBytes("UTF-8"));
	}

	private static String[] known(String key) {
		for (String[] known : KNOWN) {
			if (known[0].equals(key.trim())) {
				return known;
			}
		}
		return null;
	}

	/** The geocoder: the nearest known place to q=lat,lng. */
	public static class Geocoder implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			String[] q = String.valueOf(StubServers.form(exchange.getRequestURI().getRawQuery()).get("q")).split(",");
			String answer = "602,0,\"\"";
			try {
				double lat = Double.parseDouble(q[0]), lng = Double.parseDouble(q[1]);
				double best = 5000;
				for (String[] place : PLACES) {
					double metres = DataServer.metres(lat, lng, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
					if (metres <= best) {
						best = metres;
						answer = "200,6,\"" + place[0] + "\"";
					}
				}
			} catch (RuntimeException e) {
				answer = "601,0,\"\"";
			}
			StubServers.reply(exchange, "text/plain; charset=UTF-8", answer.getBytes("UTF-8"));
		}
	}
}
