package it.cyviria.hrv.ibkr.tws_client.web_api;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Conversione JSON dei dto scambiati con la web api; i dto sono letti e scritti dai loro campi.
 */
public class JsonUtils {

	/**
	 * Fields of any visibility are read and written, so the dtos need no getters or setters;
	 * unknown JSON properties are ignored instead of failing the read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String writeValueAsString(Object value) throws JsonProcessingException {
		return MAPPER.writeValueAsString(value);
	}

	public static <T> T readValue(String json, Class<T> type) throws JsonProcessingException {
		return MAPPER.readValue(json, type);
	}
}
