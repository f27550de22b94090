// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

import java.util.Map;

public class Order extends Fields {
	public enum Action { BUY, SELL }

	public Order(Map<String, String> values) {
		super(values);
	}

	public int permId() { return i("permId"); }
	public int clientId() { return i("clientId"); }
	public int orderId() { return i("orderId"); }
	public String account() { return s("account"); }
	public String modelCode() { return s("modelCode"); }
	public Action action() { return s("action") == null ? null : Action.valueOf(s("action")); }
	public double totalQuantity() { return d("totalQuantity"); }
	public double cashQty() { return d("cashQty"); }
	public String activeStartTime() { return s("activeStartTime"); }
	public String activeStopTime() { return s("activeStopTime"); }
	public double filledQuantity() { return d("filledQuantity"); }
}
