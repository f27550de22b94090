// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

import java.util.Map;

public class OrderState extends Fields {
	public OrderState(Map<String, String> values) {
		super(values);
	}

	public String completedStatus() { return s("completedStatus"); }
	public String completedTime() { return s("completedTime"); }
	public String getStatus() { return s("status"); }
}
