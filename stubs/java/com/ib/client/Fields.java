// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

import java.util.Map;

/**
 * The fields of one wire message, read by name: a missing or empty value is unset (null, 0 or
 * Double.MAX_VALUE).
 */
abstract class Fields {
	private final Map<String, String> m_values;

	Fields(Map<String, String> values) {
		m_values = values;
	}

	String s(String key) {
		String value = m_values.get(key);
		return value == null || value.isEmpty() ? null : value;
	}

	int i(String key) {
		String value = s(key);
		return value == null ? 0 : Integer.parseInt(value);
	}

	double d(String key) {
		String value = s(key);
		return value == null ? Double.MAX_VALUE : Double.parseDouble(value);
	}
}
