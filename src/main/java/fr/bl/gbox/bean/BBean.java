/*
 * An insertion-ordered map of string keys, used as the generic value bean that JsonReader fills
 * and JsonWriter writes. Its setters return the same instance so calls can chain. Its typed getter
 * converts values on request, and its checks reject required keys that are missing or empty.
 */
package fr.bl.gbox.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * BEAN GENERIQUE : valeurs nommees (lues et ecrites en JSON)
 */
public class BBean extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public BBean() {
	}

	public BBean(Map<String, Object> values) {
		super(values);
	}

	public BBean set(String key, Object value) {
		super.put(key, value);
		return this;
	}

	public BBean put(BBean values) {
		super.putAll(values);
		return this;
	}

	// valeur convertie dans le type demande : Map -> BBean, tout -> String, "true"/"false" -> Boolean
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> type) {
		// The checks run in order, so a value that already has the requested type comes back
		// unchanged. For example, Integer 1 read as String gives "1", and "yes" read as Boolean
		// gives false.
		Object value = super.get(key);
		if (value == null || type.isInstance(value)) {
			return type.cast(value);
		} else if (type == BBean.class && value instanceof Map) {
			return type.cast(new BBean((Map<String, Object>) value));
		} else if (type == String.class) {
			return type.cast(value.toString());
		} else if (type == Boolean.class && value instanceof String) {
			return type.cast(Boolean.valueOf((String) value));
		}
		// A null value never reaches this line, because the first test returns null for any type.
		throw new ClassCastException("la valeur [" + key + "] (" + value.getClass().getName()
				+ ") n'est pas du type " + type.getName());
	}

	public boolean isEmpty(String key) {
		Object value = super.get(key);
		// Only a missing key, a null value or the exact empty String counts as empty; a blank "  "
		// or an empty map does not.
		return value == null || "".equals(value);
	}

	public void assertNotEmpty(String... keys) {
		// Keys are checked in the given order, and the check stops at the first empty one, so the
		// message names only that key.
		for (String key : keys) {
			if (isEmpty(key)) {
				throw new IllegalArgumentException("valeur obligatoire absente : [" + key + "]");
			}
		}
	}
}
