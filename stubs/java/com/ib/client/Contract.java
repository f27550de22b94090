// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

import java.util.Map;

public class Contract extends Fields {
	public Contract(Map<String, String> values) {
		super(values);
	}

	public String description() { return s("description"); }
	public String getSecType() { return s("secType"); }
	public int conid() { return i("conid"); }
	public String symbol() { return s("symbol"); }
	public String tradingClass() { return s("tradingClass"); }
	public String currency() { return s("currency"); }
}
