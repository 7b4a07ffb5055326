/*
 * Converts between flat XML records and lists of string maps using the XmlPull API. Both
 * getXmlForList variants turn each element named type into one map of its child element texts, and
 * the second variant also prefixes url to listed image fields. getListForXml writes such a list
 * back as XML. Before parsing, replaceStr escapes ampersands and quotes in the raw string.
 */
package blsd.unicom.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PullXmlUtil {

	public static List<Map<String, Object>> getXmlForList(String result,
			String type) {
		List<Map<String, Object>> list = null;
		try {
			// A record set with only an empty placeholder is skipped and yields null. For example,
			// type "user" matches "<userlist><user/></userlist>" or "<user/>". A null result
			// throws here and also ends as null.
			String nullWord = type + "list";
			if (!(result.equals("<" + nullWord + "><" + type + "/></"
					+ nullWord + ">") || result.equals("<" + type + "/>"))) {
				Map<String, Object> map = null;
				// 替换字符
				result = replaceStr(result);
				// 得到一个XmlPullParserFactory
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				// 生成一个XmlPullParser
				XmlPullParser parser = factory.newPullParser();
				// 从字符串得到XML的输入流
				ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
						result.getBytes());
				// 设置输入流并指明编码方式
				parser.setInput(byteInputStream, "UTF-8");
				// 产生第一个事件
				int eventType = parser.getEventType();
				// 判断事件是否为文档结束事件
				while (eventType != XmlPullParser.END_DOCUMENT) {
					// getName gives the tag name on start and end tags, and null on document
					// events.
					String nodeName = parser.getName();
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The list exists only once START_DOCUMENT is seen, so a valid document
						// with no records returns an empty list rather than null.
						list = new ArrayList<Map<String, Object>>();
						break;

					case XmlPullParser.START_TAG:
						// A tag named type opens a new record. Other tags are stored only while a
						// record is open, so wrapper elements such as typelist are never added as
						// fields.
						if (type.equals(nodeName)) {
							map = new HashMap<String, Object>();
						} else if (map != null) {
							try {
								// nextText leaves the parser on this field's end tag. If the field
								// holds child elements it throws, and the field is stored as an
								// empty string.
								map.put(nodeName, parser.nextText());
							} catch (Exception e) {
								map.put(nodeName, "");
							}
						}
						break;

					case XmlPullParser.END_TAG:
						if (type.equals(nodeName)) {
							// The map is added only when its closing tag arrives, then reset so
							// that stray fields between records are ignored.
							list.add(map);
							map = null;
						}
						break;
					default:
						break;
					}
					// 进入下一个元素并触发相应事件
					// 并不是每次获取节点都要使用到parser.nextText()
					eventType = parser.next();
				}

			}
		} catch (Exception e) {
			// Any parse failure throws away records already collected, and the caller gets null.
			list = null;
		}

		return list;
	}

	/*** 照片获取专用参数直接拼接 **/
	public static List<Map<String, Object>> getXmlForList(String result,
			String type, String[] imgFields, String url) {
		List<Map<String, Object>> list = null;
		try {
			String nullWord = type + "list";
			if (!(result.equals("<" + nullWord + "><" + type + "/></"
					+ nullWord + ">") || result.equals("<" + type + "/>"))) {
				Map<String, Object> map = null;
				// 替换字符
				result = replaceStr(result);
				// 得到一个XmlPullParserFactory
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				// 生成一个XmlPullParser
				XmlPullParser parser = factory.newPullParser();
				// 从字符串得到XML的输入流
				ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
						result.getBytes());
				// 设置输入流并指明编码方式
				parser.setInput(byteInputStream, "UTF-8");
				// 产生第一个事件
				int eventType = parser.getEventType();
				// 判断事件是否为文档结束事件
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String nodeName = parser.getName();
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						list = new ArrayList<Map<String, Object>>();
						break;

					case XmlPullParser.START_TAG:
						if (type.equals(nodeName)) {
							map = new HashMap<String, Object>();
						} else if (map != null) {
							try {
								// The text is read once, and it is either rewritten for an image
								// field or stored unchanged.
								String value = parser.nextText();
								boolean flg = false;
								if (imgFields != null) {
									for (int i = 0; i < imgFields.length; i++) {
										// Only the first matching name in imgFields applies. For
										// example, url "U" and value "p.jpg" store "Up_si.jpg".
										if (imgFields[i].equals(nodeName) && value != null) {
											flg = true;
											// Every dot is replaced, e.g. "a.b.jpg" becomes
											// "a_si.b_si.jpg". url is prepended with no separator
											// added.
											value = value.replace(".","_si.");
											map.put(nodeName, url + value);
											break;
										}
									}
								}
								if(!flg){
									map.put(nodeName, value);
								}
							} catch (Exception e) {
								map.put(nodeName, "");
							}
						}
						break;

					case XmlPullParser.END_TAG:
						if (type.equals(nodeName)) {
							list.add(map);
							map = null;
						}
						break;
					default:
						break;
					}
					// 进入下一个元素并触发相应事件
					// 并不是每次获取节点都要使用到parser.nextText()
					eventType = parser.next();
				}

			}
		} catch (Exception e) {
			list = null;
		}

		return list;
	}

	/**
	 * Each map becomes one type element, with one child per key in the map's iteration order.
	 * Records are written side by side with no wrapping element. Values are cast to String, so a
	 * value of another type throws ClassCastException, which is not caught here.
	 */
	public static String getListForXml(List<Map<String, Object>> list,
			String type) {
		ByteArrayOutputStream byteW = new ByteArrayOutputStream();
		// 获取xml序列化器
		XmlSerializer serializer = Xml.newSerializer();
		String myString = "";
		try {
			// 指定变量对象为xml里面的输出流， 文本编码为UTF-8
			serializer.setOutput(byteW, "UTF-8");
			// 生成文档文本开端 true表示单独的xml文档
			serializer.startDocument("UTF-8", true);
			// startTag "type" endTag "type" 多少个list就生成多少个type
			// startTag "type的属性" endTag "type的属性"
			for (Map<String, Object> map : list) {
				serializer.startTag(null, type);
				for (String key : map.keySet()) {
					String val = (String) map.get(key);
					serializer.startTag(null, key);
					serializer.text(val);
					serializer.endTag(null, key);
				}
				serializer.endTag(null, type);
			}
			// 生成文档文本结束
			serializer.endDocument();
			byteW.flush();
			byteW.close();
			// Only an exact match of this declaration text is removed. If any listed exception
			// occurs first, the method returns an empty string.
			myString = byteW.toString().replace(
					"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>",
					"");
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
		return myString;
	}

	/**
	 * An empty input becomes "-". Ampersands are escaped first so that the entities added for
	 * quotes are not escaped a second time.
	 */
	private static String replaceStr(String stringFlag) {
		String returnString = "";
		if ("".equals(stringFlag)) {
			returnString = "-";
		}else{
			returnString = stringFlag.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;");
		}
		return returnString;
	}

}
