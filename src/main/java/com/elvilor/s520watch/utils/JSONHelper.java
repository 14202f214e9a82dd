/*
 * Reflective JSON mapper. toJSON turns nulls, primitives, dates, arrays, collections and beans
 * into org.json values through wrap. parseObject, parseCollection and parseArray go the other way
 * through convert, which recurses into nested objects and lists. Both directions read the same
 * field list, every non-static, non-synthetic field up to Object, and match JSON keys to field
 * names exactly. Failures give null rather than an exception.
 */
package com.elvilor.s520watch.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps beans to JSON and back by field name (superclass fields included). Dates use the ASP.NET
 * form "\/Date(ms)\/".
 */
public final class JSONHelper {

	/**
	 * Captures the signed millisecond count after "Date("; the rest of the string is not checked.
	 */
	private static final Pattern DATE = Pattern.compile("Date\\((-?\\d+)");

	private JSONHelper() {
	}

	public static String toJSON(Object o) {
		try {
			Object w = wrap(o);
			// A bare string is quoted so the result is still a JSON value.
			return w instanceof String ? JSONObject.quote((String) w) : String.valueOf(w);
		} catch (Exception e) {
			return null;
		}
	}

	public static String toComplexJSON(Object o) {
		return toJSON(o);
	}

	/** Android's JSONStringer escapes '/', so a Date is written as "\/Date(ms)\/". */
	private static Object wrap(Object o) throws Exception {
		if (o == null) {
			return JSONObject.NULL;
		}
		if (o instanceof String || o instanceof Number || o instanceof Boolean
				|| o instanceof JSONObject || o instanceof JSONArray) {
			return o;
		}
		if (o instanceof Date) {
			return "/Date(" + ((Date) o).getTime() + ")/";
		}
		if (o instanceof Collection) {
			o = ((Collection<?>) o).toArray();
		}
		if (o.getClass().isArray()) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < Array.getLength(o); i++) {
				ja.put(wrap(Array.get(o, i)));
			}
			return ja;
		}
		JSONObject jo = new JSONObject();
		for (Field f : fields(o.getClass())) {
			// Null fields are left out, so they become absent keys rather than JSON null.
			Object v = f.get(o);
			if (v != null) {
				jo.put(f.getName(), wrap(v));
			}
		}
		return jo;
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static and synthetic fields are skipped; setAccessible lets private fields be
				// read and set.
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	public static boolean isSingle(Class<?> c) {
		return c.isPrimitive() || c == String.class || c == Boolean.class
				|| c == Character.class || Number.class.isAssignableFrom(c);
	}

	/** Fills a new T from the keys of jo that name its fields; other keys are ignored. */
	public static <T> T parseObject(JSONObject jo, Class<T> c) {
		if (jo == null) {
			return null;
		}
		try {
			// T needs a reachable no-argument constructor; otherwise the whole call returns null.
			T t = c.newInstance();
			for (Field f : fields(c)) {
				try {
					// A field whose key is missing or fails to convert keeps its default value.
					Object v = convert(jo.opt(f.getName()), f.getType(), f.getGenericType());
					if (v != null) {
						f.set(t, v);
					}
				} catch (Exception e) {
				}
			}
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> parseCollection(JSONArray ja, Class<?> collectionType, Class<T> c) {
		if (ja == null) {
			return null;
		}
		try {
			Collection<T> list = (Collection<T>) collectionType.newInstance();
			for (int i = 0; i < ja.length(); i++) {
				list.add((T) convert(ja.opt(i), c, c));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] parseArray(JSONArray ja, Class<T> c) {
		T[] a = (T[]) Array.newInstance(c, ja.length());
		for (int i = 0; i < a.length; i++) {
			a[i] = (T) convert(ja.opt(i), c, c);
		}
		return a;
	}

	private static Object convert(Object v, Class<?> t, Type g) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (t.isInstance(v)) {
			return v;
		}
		if (t == String.class) {
			return v.toString();
		}
		if (t == boolean.class || t == Boolean.class) {
			// Boolean.valueOf is true only for "true" in any case; "1" or "yes" give false.
			return Boolean.valueOf(v.toString());
		}
		if (t == Date.class) {
			Matcher m = DATE.matcher(v.toString());
			// A string containing Date(1500000000000) gives the Date at that millisecond; a string
			// without it gives null.
			return m.find() ? new Date(Long.parseLong(m.group(1))) : null;
		}
		if (t.isPrimitive() || Number.class.isAssignableFrom(t)) {
			// Strings are parsed as double then narrowed: "3.7" for an int field gives 3;
			// non-numeric text throws, which parseObject catches.
			Number n = v instanceof Number ? (Number) v : Double.valueOf(v.toString());
			if (t == int.class || t == Integer.class) return n.intValue();
			if (t == long.class || t == Long.class) return n.longValue();
			if (t == double.class || t == Double.class) return n.doubleValue();
			if (t == float.class || t == Float.class) return n.floatValue();
			if (t == short.class || t == Short.class) return n.shortValue();
			if (t == byte.class || t == Byte.class) return n.byteValue();
			return null;
		}
		if (Collection.class.isAssignableFrom(t) && v instanceof JSONArray) {
			// The element class comes from the declared generic type; a raw List or a wildcard
			// element falls back to Object, keeping elements as org.json values.
			Type e = g instanceof ParameterizedType ? ((ParameterizedType) g).getActualTypeArguments()[0] : null;
			Class<?> c = e instanceof Class ? (Class<?>) e : Object.class;
			// An interface type such as List is filled as an ArrayList; a concrete type is
			// instantiated as declared.
			return parseCollection((JSONArray) v, t.isInterface() ? ArrayList.class : t, c);
		}
		if (v instanceof JSONObject) {
			return parseObject((JSONObject) v, t);
		}
		return null;
	}

	public static String parseMethodName(String field, String prefix) {
		// parseMethodName("name", "get") gives "getName".
		return prefix + Character.toUpperCase(field.charAt(0)) + field.substring(1);
	}

	public static boolean haveMethod(Method[] ms, String name) {
		for (Method m : ms) {
			if (m.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
