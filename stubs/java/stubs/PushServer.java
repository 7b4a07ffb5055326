/*
 * Stand-in for the push manager at R.string.dpnManagerUrl (README, stubs/). It keeps notices to
 * hand out per device (seeded in stubs/data/seed.xml, or added while it runs with a POST of
 * action=send&device_idef=...&title=...&message=...&uri=..., or by send()), hands each out once to
 * a GET ?device_idef=... as one line per notice (URL-encoded id, title, message, uri), and records
 * the device reports that the app POSTs (device_idef, device_url, softwarename, devide_code).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer implements HttpHandler {
	private final DataServer data;

	public PushServer(DataServer data) {
		this.data = data;
	}

	/** Adds a notice for a device; it is handed out at the device's next poll. */
	public void send(String device, String title, String message, String uri) {
		synchronized (data) {
			List<Map<String, String>> notices = data.records("notice");
			Map<String, String> notice = new LinkedHashMap<String, String>();
			notice.put("id", "n" + (notices.size() + 1) + "-" + System.currentTimeMillis());
			notice.put("device", device);
			notice.put("title", title == null ? "" : title);
			notice.put("message", message == null ? "" : message);
			notice.put("uri", uri == null ? "" : uri);
			notices.add(notice);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		StringBuilder reply = new StringBuilder();
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = StubServers.form(read(exchange.getRequestBody()));
			if ("send".equals(form.get("action"))) {
				send(form.get("device_idef"), form.get("title"), form.get("message"), form.get("uri"));
			} else {
				synchronized (data) {
					data.records("report").add(form);
				}
			}
		} else {
			String device = StubServers.form(exchange.getRequestURI().getRawQuery()).get("device_idef");
			synchronized (data) {
				for (Iterator<Map<String, String>> it = data.records("notice").iterator(); it.hasNext();) {
					Map<String, String> notice = it.next();
					if (notice.get("device").equals(device)) {
						reply.append("id=").append(URLEncoder.encode(notice.get("id"), "UTF-8"))
								.append("&title=").append(URLEncoder.encode(notice.get("title"), "UTF-8"))
								.append("&message=").append(URLEncoder.encode(notice.get("message"), "UTF-8"))
								.append("&uri=").append(URLEncoder.encode(notice.get("uri"), "UTF-8")).append('\n');
						it.remove();
					}
				}
			}
		}
		StubServers.reply(exchange, "text/plain; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
