// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

import java.util.Map;

public class Execution extends Fields {
	/**
	 * Built from a map of named fields; the library's Execution has no constructor taking a map.
	 */
	public Execution(Map<String, String> values) {
		super(values);
	}

	public String time() { return s("time"); }
	public String acctNumber() { return s("acctNumber"); }
	public String modelCode() { return s("modelCode"); }
	public String side() { return s("side"); }
	public double shares() { return d("shares"); }
	public double price() { return d("price"); }
	public String execId() { return s("execId"); }
	public int permId() { return i("permId"); }
	public int clientId() { return i("clientId"); }
	public int orderId() { return i("orderId"); }
	public String orderRef() { return s("orderRef"); }
	public double cumQty() { return d("cumQty"); }
	public String exchange() { return s("exchange"); }
	public int liquidation() { return i("liquidation"); }
	public String evRule() { return s("evRule"); }
	public double evMultiplier() { return d("evMultiplier"); }
}
