/*
 * Stand-in for the app's data server, which can't be had here (README, stubs/). A MINA server on
 * the address and port of R.string.inetSocketAddress / inetSocketPort that speaks the app's wire
 * protocol (shared/protocol.md): a 4-byte length prefix, then UTF-8 text; requests are
 * "Prefix&op&key!value...", replies are XML rows. It answers every operation from the seed data in
 * stubs/data/seed.xml, and keeps what the app adds (users, favourites, comments, advice, phone
 * calls) while it runs. Conditions such as district='王府井' or star>3.5 are parsed and compared as
 * values, never run as code.
 */
package stubs;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataServer extends IoHandlerAdapter {

	private static final int MAX_LENGTH = 4 * 1024 * 1024;
	private static final int IDLE_SECONDS = 1;

	/** Seed and stored records by kind: store, item, top, suggest, user, favourite, comment, tip, line, advice, phonecall. */
	private final Map<String, List<Map<String, String>>> records = new HashMap<String, List<Map<String, String>>>();
	private final File seed;
	private NioSocketAcceptor acceptor;

	public DataServer(File seed) {
		this.seed = seed;
		reset();
	}

	/** Back to the seed data: what the app added is gone. */
	public synchronized void reset() {
		records.clear();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
			load(root, null);
		} catch (Exception e) {
			throw new IllegalStateException(seed + ": " + e);
		}
	}

	private void load(Element parent, String group) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) children.item(i);
			if ("group".equals(e.getTagName())) {
				load(e, e.getAttribute("name"));
				continue;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			NamedNodeMap attributes = e.getAttributes();
			for (int a = 0; a < attributes.getLength(); a++) {
				Node attribute = attributes.item(a);
				row.put(attribute.getNodeName(), attribute.getNodeValue());
			}
			if (group != null) {
				row.put("group", group);
			}
			NodeList days = e.getElementsByTagName("day");
			for (int d = 0; d < days.getLength(); d++) {
				row.put("day" + (d + 1), days.item(d).getTextContent());
			}
			records(e.getTagName()).add(row);
		}
	}

	/** The records of one kind, seeded or added while running. */
	public synchronized List<Map<String, String>> records(String kind) {
		List<Map<String, String>> list = records.get(kind);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			records.put(kind, list);
		}
		return list;
	}

	public void start(String host, int port) throws Exception {
		acceptor = new NioSocketAcceptor();
		PrefixedStringCodecFactory codec = new PrefixedStringCodecFactory(Charset.forName("UTF-8"));
		codec.setDecoderMaxDataLength(MAX_LENGTH);
		codec.setEncoderMaxDataLength(MAX_LENGTH);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setHandler(this);
		acceptor.setReuseAddress(true);
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_SECONDS);
		acceptor.bind(new InetSocketAddress(host, port));
	}

	public void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose();
		}
	}

	/** The session stays open for the app's next request (MinaClient.SendReq) until it is idle. */
	@Override
	public void messageReceived(IoSession session, Object message) {
		session.write(answer((String) message));
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		session.closeNow();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		session.closeNow();
	}

	/** The XML reply to one request line. */
	public synchronized String answer(String request) {
		String[] parts = request.split("&");
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 2; i < parts.length; i++) {
			int bang = parts[i].indexOf('!');
			if (bang > 0) {
				p.put(parts[i].substring(0, bang), parts[i].substring(bang + 1));
			}
		}
		String prefix = parts[0];
		String op = parts.length > 1 ? parts[1] : "";
		String tag = prefix.toLowerCase();
		if ("StoreDetail".equals(prefix) && "viewStoreUserDetail".equals(op)) {
			tag = "storeuserdetail";
		} else if ("Tripline".equals(prefix)) {
			tag = op.toLowerCase();
		}
		return xml(tag, rows(prefix + "&" + op, p));
	}

	private List<Map<String, String>> rows(String op, Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String user = value(p, "iduser");
		if ("Search&viewSearchList".equals(op)) {
			for (Map<String, String> item : records("item")) {
				rows.add(row("stparentname", item.get("group"), "stchildname", item.get("name"),
						"stcondition", item.get("condition"), "idobjtype", item.get("type")));
			}
		} else if ("Search&viewSearch".equals(op)) {
			for (Map<String, String> s : findStores(p)) {
				rows.add(row("img", image(s), "storename", s.get("name"), "smgeneralstar", s.get("star"),
						"address", s.get("address"), "distance", "", "idobject", s.get("id"), "idobjtype", s.get("type")));
			}
			rows = page(rows, p);
		} else if ("StoreList&viewStoreList".equals(op)) {
			final double lat = number(p.get("lat")), lng = number(p.get("lng"));
			double radius = value(p, "distance").length() > 0 ? number(p.get("distance")) : Double.MAX_VALUE;
			List<Map<String, String>> near = new ArrayList<Map<String, String>>();
			for (Map<String, String> s : findStores(p)) {
				if (metres(lat, lng, s) <= radius) {
					near.add(s);
				}
			}
			Collections.sort(near, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> a, Map<String, String> b) {
					return Double.compare(metres(lat, lng, a), metres(lat, lng, b));
				}
			});
			for (Map<String, String> s : near) {
				rows.add(listRow(s, "idobject", "distance", distance(metres(lat, lng, s))));
			}
			rows = page(rows, p);
		} else if ("StoreDetail&viewStoreDetail".equals(op)) {
			Map<String, String> s = find("store", "id", p.get("idobject"));
			if (s != null) {
				rows.add(row("strestimage", image(s), "strestname", s.get("name"), "smgeneralstar", s.get("star"),
						"stgooglecoordinate", "(" + s.get("lat") + "," + s.get("lng") + ")", "stofferdesc", s.get("offer"),
						"stdescformobile", s.get("desc"), "staddress", s.get("address"), "sttelephone", s.get("tel"),
						"sttelformible", s.get("tel"), "servicedate", s.get("hours"), "idobjtype", s.get("type"),
						"idrestaurant", s.get("id"), "strestnametaxi", s.get("name"), "staddresstaxi", s.get("address")));
			}
		} else if ("StoreDetail&viewStoreUserDetail".equals(op)) {
			rows.add(row("favflag", favourite(user, p.get("idobject")) != null ? "1" : "0",
					"comflg", userComment(user, p.get("idobject")) != null ? "1" : "0"));
		} else if ("StoreDetail&viewImgList".equals(op)) {
			Map<String, String> s = find("store", "id", p.get("idobject"));
			if (s != null) {
				for (int i = 1; i <= Integer.parseInt(s.get("images")); i++) {
					rows.add(row("img", "store/" + s.get("id") + "_" + i + ".png"));
				}
			}
		} else if ("Comments&viewComments".equals(op)) {
			rows = page(comments(p.get("idobject")), p);
		} else if ("Comments&viewCommentDetail".equals(op)) {
			Map<String, String> c = userComment(user, p.get("idobject"));
			if (c != null) {
				rows.add(row("idcomment", c.get("id"), "stcomment", c.get("text")));
			}
		} else if ("Comments&addCommentsAndView".equals(op)) {
			if (find("user", "id", user) != null && find("store", "id", p.get("idobject")) != null) {
				records("comment").add(row("id", String.valueOf(records("comment").size() + 1), "user", user,
						"store", p.get("idobject"), "stars", value(p, "idstars"),
						"time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "text", value(p, "stcomment")));
				rows = page(comments(p.get("idobject")), p);
			}
		} else if ("Comments&storeComment".equals(op)) {
			Map<String, String> c = find("comment", "id", p.get("idcomment"));
			String flag = "1";
			if (c != null && (user.length() == 0 || user.equals(c.get("user")))) {
				c.put("text", value(p, "stcomment"));
				flag = "0";
			}
			rows.add(row("storeFlag", flag));
		} else if ("Favourites&viewFavourites".equals(op)) {
			for (Map<String, String> f : records("favourite")) {
				Map<String, String> s = find("store", "id", f.get("store"));
				if (f.get("user").equals(user) && s != null) {
					rows.add(listRow(s, "idobject"));
				}
			}
			rows = page(rows, p);
		} else if ("Favourites&addFavourites".equals(op)) {
			String flag = "3";
			if (find("user", "id", user) != null && find("store", "id", p.get("idobject")) != null) {
				flag = "2";
				if (favourite(user, p.get("idobject")) == null) {
					records("favourite").add(row("user", user, "store", p.get("idobject")));
					flag = "1";
				}
			}
			rows.add(row("addfavouritesflag", flag));
		} else if ("Favourites&dropFavourites".equals(op)) {
			String flag = "3";
			if (find("user", "id", user) != null) {
				Map<String, String> f = favourite(user, p.get("idobject"));
				flag = f != null && records("favourite").remove(f) ? "1" : "2";
			}
			rows.add(row("dropfavouritesflag", flag));
		} else if ("UserManager&storeAndviewUser".equals(op)) {
			Map<String, String> u = find("user", "email", value(p, "useremail"));
			boolean ok = u != null && u.get("password").equals(value(p, "userpass"));
			rows.add(row("id", ok ? u.get("id") : ""));
		} else if ("UserManager&addUser".equals(op)) {
			String email = value(p, "useremail"), nick = value(p, "usernick"), id = "";
			String flag = email.length() == 0 || nick.length() == 0 || value(p, "userpass").length() == 0 ? "4"
					: find("user", "email", email) != null ? "2" : find("user", "nick", nick) != null ? "3" : "1";
			if ("1".equals(flag)) {
				id = String.valueOf(records("user").size() + 1);
				records("user").add(row("id", id, "email", email, "password", p.get("userpass"), "nick", nick));
			}
			rows.add(row("adduserflag", flag, "id", id));
		} else if ("Advice&addAdvice".equals(op)) {
			String content = value(p, "stcontent");
			if (content.length() > 0) {
				records("advice").add(row("user", user, "content", content));
			}
			rows.add(row("addAdviceflag", content.length() > 0 ? "1" : "0"));
		} else if ("PhoneCall&addPhoneCallHistory".equals(op)) {
			records("phonecall").add(row("user", user, "idobjtype", value(p, "idobjtype"),
					"idobject", value(p, "idobject"), "tel", value(p, "telNum")));
			rows.add(row("flag", "1"));
		} else if ("Top&viewTop".equals(op)) {
			for (Map<String, String> t : records("top")) {
				rows.add(row("stparentname", t.get("group"), "stchildname", t.get("name"), "idtoprecommend", t.get("id")));
			}
		} else if ("Top&viewTopList".equals(op)) {
			Map<String, String> t = find("top", "id", p.get("idtoprecommend"));
			if (t != null) {
				List<Map<String, String>> ranked = new ArrayList<Map<String, String>>();
				for (Map<String, String> s : records("store")) {
					if (Condition.matches(t.get("condition"), s)) {
						ranked.add(s);
					}
				}
				Collections.sort(ranked, new Comparator<Map<String, String>>() {
					public int compare(Map<String, String> a, Map<String, String> b) {
						return Double.compare(number(b.get("star")), number(a.get("star")));
					}
				});
				for (Map<String, String> s : ranked.subList(0, Math.min(10, ranked.size()))) {
					rows.add(shortRow(s));
				}
			}
		} else if ("Suggest&viewSuggest".equals(op)) {
			for (Map<String, String> suggest : records("suggest")) {
				for (String id : suggest.get("stores").split(",")) {
					Map<String, String> row = row("suggesttype", suggest.get("type"));
					row.putAll(shortRow(find("store", "id", id)));
					rows.add(row);
				}
			}
		} else if ("Offer&viewOffer".equals(op)) {
			for (Map<String, String> s : records("store")) {
				if (s.get("offer").length() > 0) {
					rows.add(listRow(s, "idrestaurant"));
				}
			}
			rows = page(rows, p);
		} else if ("Tips&viewTipsList".equals(op)) {
			for (Map<String, String> t : records("tip")) {
				rows.add(row("tipsid", t.get("id"), "tipsname", t.get("name")));
			}
			rows = page(rows, p);
		} else if ("Tips&viewTipsDetail".equals(op)) {
			Map<String, String> t = find("tip", "id", p.get("tipsid"));
			if (t != null) {
				rows.add(row("tipsname", t.get("name"), "tipsdesc", t.get("desc")));
			}
		} else if (op.startsWith("Tripline&")) {
			Map<String, String> line = find("line", "id", p.get("idtravalline"));
			if ("Tripline&viewLineList".equals(op)) {
				for (Map<String, String> l : records("line")) {
					rows.add(row("idtravalline", l.get("id"), "sttravalline", l.get("name"), "smlinedays", l.get("days"),
							"price", l.get("price"), "stsignpath1", l.get("image")));
				}
			} else if (line != null && "Tripline&viewProIntro".equals(op)) {
				rows.add(row("stlinefeatury", line.get("feature"), "stfeeinclude", line.get("fee"), "phonenum", line.get("phone"),
						"stsignpath1", line.get("image"), "sttravalline", line.get("name"), "smlinedays", line.get("days"),
						"idobjtype", "5", "idobject", line.get("id")));
				if (line.get("image") == null) {
					// A line without a picture is answered without its path.
					rows.get(0).remove("stsignpath1");
				}
			} else if (line != null && "Tripline&viewTripDay".equals(op) && line.get("day" + p.get("iddays")) != null) {
				rows.add(row("starranintroduce", line.get("day" + p.get("iddays")), "iddays", p.get("iddays"),
						"idobjtype", "5", "idobject", line.get("id")));
			} else if (line != null && "Tripline&viewBookInfo".equals(op)) {
				rows.add(row("stsign", line.get("sign"), "stimportantnotice", line.get("notice"),
						"idobjtype", "5", "idobject", line.get("id")));
			}
		}
		return rows;
	}

	/** Stores that pass stcondition, idobjtype, nameoraddress and businesstime. */
	private List<Map<String, String>> findStores(Map<String, String> p) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		String type = value(p, "idobjtype");
		String text = value(p, "nameoraddress");
		for (Map<String, String> s : records("store")) {
			if (Condition.matches(value(p, "stcondition"), s)
					&& (type.length() == 0 || type.equals(s.get("type")))
					&& (text.length() == 0 || s.get("name").contains(text) || s.get("address").contains(text))
					&& openAt(s.get("hours"), value(p, "businesstime"))) {
				found.add(s);
			}
		}
		return found;
	}

	/** Whether hours such as 17:00-04:00 include the time HH:MM; an empty time is any time. */
	static boolean openAt(String hours, String time) {
		if (time.length() == 0) {
			return true;
		}
		String[] span = hours.split("-");
		int t = minutes(time), from = minutes(span[0]), to = minutes(span[1]);
		return from <= to ? t >= from && t <= to : t >= from || t <= to;
	}

	private static int minutes(String hhmm) {
		String[] hm = hhmm.trim().split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	/** Haversine distance in metres from lat/lng to the store. */
	static double metres(double lat, double lng, Map<String, String> s) {
		return metres(lat, lng, number(s.get("lat")), number(s.get("lng")));
	}

	static double metres(double lat, double lng, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6371000;
	}

	/** As the app shows a distance: 1.2KM, or 350M under a kilometre. */
	static String distance(double metres) {
		if (metres >= 1000) {
			return new BigDecimal(metres / 1000).setScale(1, BigDecimal.ROUND_HALF_UP) + "KM";
		}
		return new BigDecimal(metres).setScale(0, BigDecimal.ROUND_HALF_UP) + "M";
	}

	private List<Map<String, String>> comments(String store) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : records("comment")) {
			if (c.get("store").equals(store)) {
				Map<String, String> u = find("user", "id", c.get("user"));
				rows.add(0, row("usernicename", u == null ? "" : u.get("nick"), "dtinsert", c.get("time"),
						"idstars", c.get("stars"), "stcomment", c.get("text")));
			}
		}
		return rows;
	}

	private Map<String, String> userComment(String user, String store) {
		for (Map<String, String> c : records("comment")) {
			if (c.get("user").equals(user) && c.get("store").equals(store)) {
				return c;
			}
		}
		return null;
	}

	private Map<String, String> favourite(String user, String store) {
		for (Map<String, String> f : records("favourite")) {
			if (f.get("user").equals(user) && f.get("store").equals(store)) {
				return f;
			}
		}
		return null;
	}

	private Map<String, String> find(String kind, String field, String value) {
		for (Map<String, String> r : records(kind)) {
			if (r.get(field).equals(value)) {
				return r;
			}
		}
		return null;
	}

	private static String image(Map<String, String> s) {
		return "store/" + s.get("id") + ".png";
	}

	private static Map<String, String> shortRow(Map<String, String> s) {
		return row("img", image(s), "storename", s.get("name"), "smgeneralstar", s.get("star"),
				"address", s.get("address"), "idobject", s.get("id"), "idobjtype", s.get("type"));
	}

	private static Map<String, String> listRow(Map<String, String> s, String idField, String... more) {
		Map<String, String> row = row("strestimage", image(s), "strestnationalname", s.get("name"),
				"smgeneralstar", s.get("star"), "stnationaladdress", s.get("address"), idField, s.get("id"),
				"idobjtype", s.get("type"));
		row.putAll(row(more));
		return row;
	}

	private static Map<String, String> row(String... pairs) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			row.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		}
		return row;
	}

	private static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> p) {
		int size = value(p, "pagesize").length() > 0 ? Integer.parseInt(p.get("pagesize")) : rows.size();
		int from = value(p, "pageno").length() > 0 ? (Integer.parseInt(p.get("pageno")) - 1) * size : 0;
		if (from < 0 || from >= rows.size()) {
			return new ArrayList<Map<String, String>>();
		}
		return new ArrayList<Map<String, String>>(rows.subList(from, Math.min(rows.size(), from + size)));
	}

	private static String value(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** Rows as the app reads them: raw text, the client escapes it itself. */
	private static String xml(String tag, List<Map<String, String>> rows) {
		StringBuilder xml = new StringBuilder("<" + tag + "list>");
		if (rows.isEmpty()) {
			xml.append("<" + tag + "/>");
		}
		for (Map<String, String> row : rows) {
			xml.append("<" + tag + ">");
			for (Map.Entry<String, String> field : row.entrySet()) {
				xml.append("<" + field.getKey() + ">" + field.getValue().replace("<", "(") + "</" + field.getKey() + ">");
			}
			xml.append("</" + tag + ">");
		}
		return xml.append("</" + tag + "list>").toString();
	}

	/** Search conditions: "field op value" joined by " and ", op one of = > < >= <= ~ (contains). */
	static final class Condition {
		private static final String[] OPS = { ">=", "<=", "=", ">", "<", "~" };

		static boolean matches(String condition, Map<String, String> store) {
			if (condition == null || condition.trim().length() == 0) {
				return true;
			}
			// Conditions the app passed through its own XML come back with their entities.
			condition = condition.replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'");
			for (String part : condition.split(" and ")) {
				if (!test(part.trim(), store)) {
					return false;
				}
			}
			return true;
		}

		private static boolean test(String part, Map<String, String> store) {
			for (String op : OPS) {
				int at = part.indexOf(op);
				if (at > 0) {
					String actual = store.get(part.substring(0, at).trim());
					String wanted = part.substring(at + op.length()).trim().replaceAll("^'(.*)'$", "$1");
					if (actual == null) {
						return false;
					}
					double a = number(actual), w = number(wanted);
					int cmp = Double.isNaN(a) || Double.isNaN(w) ? actual.compareTo(wanted) : Double.compare(a, w);
					if ("~".equals(op)) {
						return actual.contains(wanted);
					}
					return "=".equals(op) ? cmp == 0 : ">".equals(op) ? cmp > 0 : "<".equals(op) ? cmp < 0
							: ">=".equals(op) ? cmp >= 0 : cmp <= 0;
				}
			}
			return false;
		}
	}
}
