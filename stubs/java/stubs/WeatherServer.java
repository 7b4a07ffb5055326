/*
 * Stand-in for the weather service that DetailActivity asks (R.string.weatherUrl, README,
 * stubs/): the query ?hl=zh-cn&weather=,,,LAT_E6,LNG_E6 is answered with the weather of the
 * nearest place in a small table, as XML with current_conditions (condition, temp_f, temp_c) and
 * forecast_conditions (day_of_week, low, high, icon, condition), each value in a data attribute.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class WeatherServer implements HttpHandler {
	/** name, latitude, longitude, condition now, temperature now, low, high, condition today */
	private static final String[][] PLACES = {
			{ "北京", "39.90", "116.40", "晴", "2", "-3", "6", "晴转多云" },
			{ "上海", "31.23", "121.47", "多云", "9", "6", "12", "多云" },
			{ "广州", "23.13", "113.26", "小雨", "18", "15", "22", "小雨" },
	};

	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = String.valueOf(StubServers.form(exchange.getRequestURI().getRawQuery()).get("weather")).split(",", -1);
		String[] place;
		try {
			place = nearest(Integer.parseInt(parts[3]) / 1E6, Integer.parseInt(parts[4]) / 1E6);
		} catch (RuntimeException e) {
			place = null;
		}
		byte[] body = (place == null ? "<xml_api_reply><weather><problem_cause data=\"\"/></weather></xml_api_reply>"
				: "<xml_api_reply><weather><current_conditions><condition data=\"" + place[3] + "\"/><temp_f data=\""
						+ Math.round(Integer.parseInt(place[4]) * 1.8 + 32) + "\"/><temp_c data=\"" + place[4]
						+ "\"/></current_conditions><forecast_conditions><day_of_week data=\"今天\"/><low data=\"" + place[5]
						+ "\"/><high data=\"" + place[6] + "\"/><icon data=\"\"/><condition data=\"" + place[7]
						+ "\"/></forecast_conditions></weather></xml_api_reply>").getBytes("UTF-8");
		StubServers.reply(exchange, "text/xml; charset=UTF-8", body);
	}

	static String[] nearest(double lat, double lng) {
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] place : PLACES) {
			double dLat = lat - Double.parseDouble(place[1]), dLng = lng - Double.parseDouble(place[2]);
			double d = dLat * dLat + dLng * dLng;
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		return best;
	}
}
