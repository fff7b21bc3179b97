/*
 * Part of the replacement server (see GonnaGoServer): a small JSON reader and writer, so the
 * server runs on a plain JDK without org.json. Objects are LinkedHashMaps, arrays Lists, numbers
 * Long or Double.
 */
package com.sysarex.gonnago.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/**
	 * Parses one JSON value; throws IllegalArgumentException on bad input.
	 */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.space();
		if (p.i != text.length())
			throw p.error();
		return value;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	/**
	 * A number or a numeric string as a long, e.g. Facebook ids the app sends either way.
	 */
	static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
	}

	private static void write(Object v, StringBuilder out) {
		if (v == null) {
			out.append("null");
		} else if (v instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				write(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
			}
			out.append('}');
		} else if (v instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					out.append(',');
				first = false;
				write(o, out);
			}
			out.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			out.append(v);
		} else {
			out.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + i + ": " + s);
	}

	private Object value() {
		space();
		if (i >= s.length())
			throw error();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			i++;
			space();
			if (s.charAt(i) == '}') {
				i++;
				return map;
			}
			do {
				space();
				String key = string();
				space();
				if (s.charAt(i++) != ':')
					throw error();
				map.put(key, value());
				space();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != '}')
				throw error();
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			i++;
			space();
			if (s.charAt(i) == ']') {
				i++;
				return list;
			}
			do {
				list.add(value());
				space();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != ']')
				throw error();
			return list;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" })
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String num = s.substring(start, i);
		if (num.isEmpty())
			throw error();
		// Any run of + - digits . e E is taken as a number, so text like 01 or +1, which standard
		// JSON rejects, is read here as 1 or 1.0.
		if (num.matches("-?\\d+"))
			return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private String string() {
		if (s.charAt(i++) != '"')
			throw error();
		StringBuilder out = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				c = s.charAt(i++);
				if (c == 'u') {
					out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					continue;
				}
				int k = "bfnrt".indexOf(c);
				// An unknown escape such as \x gives the character itself, where standard JSON
				// rejects it.
				c = k >= 0 ? "\b\f\n\r\t".charAt(k) : c;
			}
			out.append(c);
		}
		return out.toString();
	}
}
