/*
 * Stand-in for the app's image server (README, stubs/): serves the seed images of stubs/data/img
 * under the path of R.string.imgUrl, in the two sizes the app asks for (name_si.png for lists,
 * name_mi.png for big views).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ImageServer implements HttpHandler {
	private final File root;
	private final String path;

	public ImageServer(File root, String path) {
		this.root = root;
		this.path = path;
	}

	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath().substring(path.length()));
		boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		if (!inside || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		StubServers.reply(exchange, "image/png", Files.readAllBytes(file.toPath()));
	}
}
