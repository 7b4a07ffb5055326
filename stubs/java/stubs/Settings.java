/*
 * Part of the stand-ins (README, stubs/): reads the app's own settings from res/values/strings.xml,
 * so the stand-ins listen where the app looks for them.
 */
package stubs;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Settings {
	private Settings() {
	}

	public static String get(String name) {
		try {
			NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("res/values/strings.xml")).getElementsByTagName("string");
			for (int i = 0; i < strings.getLength(); i++) {
				Element e = (Element) strings.item(i);
				if (name.equals(e.getAttribute("name"))) {
					return e.getTextContent();
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/values/strings.xml: " + e);
		}
		throw new IllegalArgumentException("no setting " + name);
	}

	/** The port of a URL setting such as imgUrl. */
	public static int port(String name) {
		try {
			return new URL(get(name)).getPort();
		} catch (Exception e) {
			throw new IllegalArgumentException(name + ": " + e);
		}
	}
}
