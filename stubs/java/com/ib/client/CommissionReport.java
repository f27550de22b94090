// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

import java.util.Map;

public class CommissionReport extends Fields {
	public CommissionReport(Map<String, String> values) {
		super(values);
	}

	public String execId() { return s("execId"); }
	public double commission() { return d("commission"); }
	public double realizedPNL() { return d("realizedPNL"); }
}
