/*
 * Reads a whole stream as JSON with Gson and returns its top-level object; closing the reader also
 * closes the stream passed in.
 */
package com.garmevel.traxxaslink.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonUtils {
	public static JsonObject parseJson(InputStream in) throws IOException {
		try (InputStreamReader inReader = new InputStreamReader(in)) {
			// getAsJsonObject throws IllegalStateException when the top-level value is not an
			// object.
			return JsonParser.parseReader(inReader).getAsJsonObject();
		}
	}
}
