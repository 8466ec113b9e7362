/*
 * Serializes any value to a JSON string through a single shared instance, reached by def(), which
 * holds one Jackson mapper.
 */
package fr.bl.gbox.bean.io;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonWriter {

	private static JsonWriter instance = new JsonWriter();

	public static JsonWriter def() {
		return instance;
	}

	private final ObjectMapper mapper = new ObjectMapper();

	public String toJson(Object value) throws Exception {
		return mapper.writeValueAsString(value);
	}
}
