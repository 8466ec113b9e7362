/*
 * Parses JSON text into a BBean through one shared Jackson mapper, and passes any parse error to
 * the caller.
 */
package fr.bl.gbox.bean.io;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.bl.gbox.bean.BBean;

public class JsonReader {

	private static final ObjectMapper mapper = new ObjectMapper();

	public BBean readBean(String json) throws Exception {
		return mapper.readValue(json, BBean.class);
	}
}
