package com.talranix.utils;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 解析服务器返回的XML和JSON数据
 */
public class Resolve {
	private static Resolve instance;

	private Resolve() {
	}

	public static synchronized Resolve getInstance() {
		if (instance == null) {
			instance = new Resolve();
		}
		return instance;
	}

	/**
	 * Reads a UTF-8 XML reply. Every element, at any depth, becomes one record: its attributes
	 * plus "text", the element's own trimmed text ("" when it has none). Text starting with '{'
	 * or '[' is decoded from JSON into a HashMap or ArrayList. The records are kept per tag name,
	 * in document order, under the key "list" of that tag's entry; read them with getList.
	 */
	public Map<String, Map<String, Object>> resolveXML(InputStream in)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		HashMap<String, Map<String, Object>> xml = new HashMap<String, Map<String, Object>>();
		// open and texts are parallel stacks with one entry per element still open; the last entry
		// is the innermost.
		ArrayList<Map<String, Object>> open = new ArrayList<Map<String, Object>>();
		ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					row.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				// Added at the start tag, so each tag's list is in document order and a parent
				// comes before its children.
				rows(xml, parser.getName()).add(row);
				open.add(row);
				texts.add(new StringBuilder());
			} else if (type == XmlPullParser.TEXT && texts.size() > 0) {
				texts.get(texts.size() - 1).append(parser.getText());
			} else if (type == XmlPullParser.END_TAG && open.size() > 0) {
				// The text is settled only at the end tag, once all of the element's own pieces
				// are in.
				Map<String, Object> row = open.remove(open.size() - 1);
				String text = texts.remove(texts.size() - 1).toString().trim();
				// An attribute called "text" is kept unless the element has text of its own.
				if (text.length() > 0 || !row.containsKey("text")) {
					// When JSON decoding fails, json returns the text, so "text" stays a String.
					row.put("text", text.startsWith("{") || text.startsWith("[") ? json(text) : text);
				}
			}
			type = parser.next();
		}
		return xml;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Map<String, Object>> rows(Map<String, Map<String, Object>> xml, String tag) {
		Map<String, Object> entry = xml.get(tag);
		if (entry == null) {
			entry = new HashMap<String, Object>();
			entry.put("list", new ArrayList<Map<String, Object>>());
			xml.put(tag, entry);
		}
		// Entries are made only above, so "list" always holds the ArrayList put there.
		return (ArrayList<Map<String, Object>>) entry.get("list");
	}

	/**
	 * The records of every element named tag, in document order. Never null: a null document or
	 * an absent tag gives an empty list. The list is new, the records are the document's own.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> getList(Map<String, Map<String, Object>> xml, String tag) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Checked in full because the map passed in may not come from resolveXML.
		if (xml != null && xml.get(tag) != null && xml.get(tag).get("list") instanceof ArrayList) {
			list.addAll((ArrayList<Map<String, Object>>) xml.get(tag).get("list"));
		}
		return list;
	}

	/**
	 * A JSON object becomes a HashMap and an array an ArrayList (nested values too, JSON null
	 * becomes null); anything else, including text that fails to parse, is returned as given.
	 */
	public Object json(String text) {
		if (text == null) {
			return null;
		}
		// Trimmed only for the check and the parse; when neither applies, the untouched text is
		// returned.
		String s = text.trim();
		try {
			if (s.startsWith("{")) {
				return toJava(new JSONObject(s));
			} else if (s.startsWith("[")) {
				return toJava(new JSONArray(s));
			}
		} catch (JSONException e) {
		}
		return text;
	}

	/**
	 * Recursive, so nested objects and arrays are converted too. Numbers, strings and booleans are
	 * returned as org.json gives them.
	 */
	private Object toJava(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject jo = (JSONObject) o;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(jo.get(key)));
			}
			return map;
		} else if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ja.length(); i++) {
				list.add(toJava(ja.get(i)));
			}
			return list;
		} else if (o == JSONObject.NULL) {
			return null;
		}
		return o;
	}
}
