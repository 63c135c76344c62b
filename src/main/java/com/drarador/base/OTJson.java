package com.drarador.base;

import org.json.simple.JSONValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable wrapper over a parsed JSON value (a map, a list or a plain value). Getters never return
 * null: a missing key or index gives an empty wrapper, "", 0 or false.
 */
public class OTJson implements Serializable {
	public Object json;

	/**
	 * Wraps the given object without copying it; null gives an empty wrapper.
	 */
	public static OTJson createJson(Object object) {
		OTJson ret = new OTJson();
		// Unwrapping keeps wrappers from nesting, so stored values stay plain JSON types that
		// toString can write.
		ret.json = object instanceof OTJson ? ((OTJson) object).json : object;
		return ret;
	}

	private Object valueForKey(String key) {
		return json instanceof Map ? ((Map<?, ?>) json).get(key) : null;
	}

	private Object valueForIndex(int index) {
		// An out-of-range or negative index gives null instead of throwing.
		if (json instanceof List && index >= 0 && index < ((List<?>) json).size()) {
			return ((List<?>) json).get(index);
		}
		return null;
	}

	public OTJson getJsonForKey(String key) {
		return createJson(valueForKey(key));
	}

	public OTJson getJsonForIndex(int index) {
		return createJson(valueForIndex(index));
	}

	public String getStringForKey(String key) {
		return toText(valueForKey(key));
	}

	public String getStringForIndex(int index) {
		return toText(valueForIndex(index));
	}

	public int getIntForKey(String key) {
		// Narrowed from long, so values outside the int range wrap.
		return (int) toLong(valueForKey(key));
	}

	public long getLongForKey(String key) {
		return toLong(valueForKey(key));
	}

	public boolean getBoolForKey(String key) {
		Object value = valueForKey(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			// Numeric text counts too, e.g. "1" and "2.5" are true while "yes" is false.
			return "true".equalsIgnoreCase((String) value) || toLong(value) != 0;
		}
		return toLong(value) != 0;
	}

	/**
	 * True when the key holds a boolean, or the text "true" or "false".
	 */
	public boolean haveBoolValueForKey(String key) {
		Object value = valueForKey(key);
		// A missing key is turned into the text "null" here, so it counts as no boolean.
		return value instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(value))
				|| "false".equalsIgnoreCase(String.valueOf(value));
	}

	public int count() {
		if (json instanceof Map) {
			return ((Map<?, ?>) json).size();
		}
		if (json instanceof List) {
			return ((List<?>) json).size();
		}
		return 0;
	}

	/**
	 * Puts into the wrapped map in place (an empty wrapper gets a new map).
	 */
	@SuppressWarnings("unchecked")
	public void putForKey(String key, Object value) {
		// Otherwise json must already be a map, or the cast below throws ClassCastException.
		if (json == null) {
			json = new HashMap<String, Object>();
		}
		((Map<String, Object>) json).put(key, createJson(value).json);
	}

	/**
	 * Inserts into the wrapped list at index, shifting later items.
	 */
	@SuppressWarnings("unchecked")
	public void putForIndex(int index, Object value) {
		// Otherwise json must be a list, and index must lie in 0..size, or add throws.
		if (json == null) {
			json = new ArrayList<Object>();
		}
		((List<Object>) json).add(index, createJson(value).json);
	}

	private static String toText(Object value) {
		if (value == null) {
			return "";
		}
		return value instanceof String ? (String) value : JSONValue.toJSONString(value);
	}

	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof String) {
			try {
				// Whole numbers first, so large longs keep full precision.
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				try {
					// Decimal text is truncated, e.g. "12.7" gives 12; unparsable text gives 0.
					return (long) Double.parseDouble((String) value);
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(json);
	}
}
