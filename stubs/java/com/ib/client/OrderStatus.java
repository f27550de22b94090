// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

public enum OrderStatus {
	ApiPending, ApiCancelled, PreSubmitted, PendingCancel, Cancelled, Submitted, Filled, Inactive, PendingSubmit, Unknown
}
