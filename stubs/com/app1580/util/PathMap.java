/*
 * Stand-in for the com.app1580 kit's PathMap: a JSON object as a map. Nested objects become
 * PathMaps and arrays lists, so what getList and getPathMap hand out can be changed in place.
 */
package com.app1580.util;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PathMap extends LinkedHashMap<String, Object> {

	public PathMap() {
	}

	public PathMap(String json) {
		Object value = Json.fromJson(json);
		if (!(value instanceof Map))
			throw new IllegalArgumentException("not a JSON object: " + json);
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			put(String.valueOf(e.getKey()), wrap(e.getValue()));
	}

	private static Object wrap(Object value) {
		if (value instanceof Map) {
			PathMap map = new PathMap();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) value)
				list.add(wrap(o));
			return list;
		}
		return value;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	public int getInt(String key) {
		Object value = get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value == null || value.toString().trim().equals(""))
			return 0;
		return Integer.parseInt(value.toString().trim());
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return value != null && (value.toString().equals("true") || value.toString().equals("1"));
	}

	public PathMap getPathMap(String key) {
		return (PathMap) get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key, Class<T> type) {
		Object value = get(key);
		if (value instanceof List)
			return (List<T>) value;
		return new ArrayList<T>();
	}

	public String json() {
		return Json.toJson(this, JsonFormat.compact());
	}
}
