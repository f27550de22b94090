// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.client;

/**
 * An empty filter: all executions.
 */
public class ExecutionFilter {
}
