// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.controller;

import com.ib.client.CommissionReport;
import com.ib.client.Contract;
import com.ib.client.Execution;
import com.ib.client.ExecutionFilter;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to TWS, sends the requests and hands the answers, read by its own thread, to the
 * handler given with each request.
 */
public class ApiController {
	public interface IConnectionHandler {
		void connected();
		void disconnected();
		void accountList(List<String> list);
		void error(Exception e);
		void message(int id, int errorCode, String errorMsg);
		void show(String string);
	}

	public interface ITimeHandler {
		void currentTime(long time);
	}

	public interface ITradeReportHandler {
		void tradeReport(String tradeKey, Contract contract, Execution execution);
		void tradeReportEnd();
		void commissionReport(String tradeKey, CommissionReport commissionReport);
	}

	public interface ILiveOrderHandler {
		void openOrder(Contract contract, Order order, OrderState orderState);
		void openOrderEnd();
		void orderStatus(int orderId, OrderStatus status, double filled, double remaining, double avgFillPrice,
				int permId, int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice);
		void handle(int orderId, int errorCode, String errorMsg);
	}

	public interface ICompletedOrdersHandler {
		void completedOrder(Contract contract, Order order, OrderState orderState);
		void completedOrdersEnd();
	}

	private static final long CLOSE_WAIT = 5000;
	private final IConnectionHandler m_handler;
	private final ApiConnection m_client;
	private final Map<Integer, Object> m_requests = new ConcurrentHashMap<>();
	private final AtomicInteger m_reqId = new AtomicInteger();
	private volatile Thread m_reader;

	public ApiController(IConnectionHandler handler, ApiConnection.ILogger inLogger, ApiConnection.ILogger outLogger) {
		m_handler = handler;
		m_client = new ApiConnection(inLogger, outLogger);
	}

	public ApiConnection client() {
		return m_client;
	}

	/** Opens the socket and says hello; TWS's answer comes as connected(), a refusal as error 502. */
	public void connect(String host, int port, int clientId, String connectOptions) {
		disconnect();
		try {
			BufferedReader in = m_client.open(host, port);
			m_reader = new Thread(() -> read(in), "ApiControllerReader");
			m_reader.setDaemon(true);
			m_reader.start();
			m_client.send("HELLO", String.valueOf(clientId), connectOptions == null ? "" : connectOptions);
		} catch (IOException e) {
			m_client.close();
			m_handler.message(-1, 502, "Couldn't connect to TWS: " + e.getMessage());
		}
	}

	/** Closes the socket and waits for the reader, which reports disconnected(). */
	public void disconnect() {
		m_client.close();
		Thread reader = m_reader;
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(CLOSE_WAIT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void reqCurrentTime(ITimeHandler handler) {
		request("TIME", handler);
	}

	/**
	 * The filter is never sent, so all the executions the data file holds come back. The real
	 * library passes the filter to TWS, which answers only with the executions that match it.
	 */
	public void reqExecutions(ExecutionFilter filter, ITradeReportHandler handler) {
		request("EXECUTIONS", handler);
	}

	public void reqLiveOrders(ILiveOrderHandler handler) {
		request("OPEN_ORDERS", handler);
	}

	public void reqCompletedOrders(ICompletedOrdersHandler handler) {
		request("COMPLETED_ORDERS", handler);
	}

	private void request(String type, Object handler) {
		int reqId = m_reqId.incrementAndGet();
		m_requests.put(reqId, handler);
		try {
			m_client.send(type, String.valueOf(reqId));
		} catch (IOException e) {
			m_requests.remove(reqId);
			m_handler.message(reqId, 504, "Not connected");
		}
	}

	private void read(BufferedReader in) {
		try {
			String line;
			while ((line = m_client.readLine(in)) != null) {
				try {
					dispatch(line.split("\t", -1));
				} catch (RuntimeException e) {
					m_handler.error(e);
				}
			}
		} catch (IOException e) {
			// the socket was closed
		}
		m_client.close();
		m_handler.disconnected();
	}

	private void dispatch(String[] f) {
		switch (f[0]) {
		case "NEXT_ID":
			m_handler.connected();
			return;
		case "ACCOUNTS":
			m_handler.accountList(Arrays.asList(f[1].split(",")));
			return;
		case "ERROR":
			m_handler.message(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
			return;
		default:
		}
		int reqId = Integer.parseInt(f[1]);
		Object handler = f[0].endsWith("END") || f[0].equals("TIME") ? m_requests.remove(reqId) : m_requests.get(reqId);
		Map<String, String> m = new HashMap<>();
		for (int i = 2; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			m.put(f[i].substring(0, eq), f[i].substring(eq + 1));
		}
		switch (f[0]) {
		case "TIME":
			((ITimeHandler) handler).currentTime(Long.parseLong(m.get("time")));
			break;
		case "EXECUTION":
			((ITradeReportHandler) handler).tradeReport(m.get("execId"), new Contract(m), new Execution(m));
			break;
		case "COMMISSION":
			((ITradeReportHandler) handler).commissionReport(m.get("execId"), new CommissionReport(m));
			break;
		case "EXECUTIONS_END":
			((ITradeReportHandler) handler).tradeReportEnd();
			break;
		case "OPEN_ORDER":
			((ILiveOrderHandler) handler).openOrder(new Contract(m), new Order(m), new OrderState(m));
			break;
		case "ORDER_STATUS":
			((ILiveOrderHandler) handler).orderStatus((int) num(m, "orderId"), OrderStatus.valueOf(m.get("status")),
					num(m, "filled"), num(m, "remaining"), num(m, "avgFillPrice"), (int) num(m, "permId"),
					(int) num(m, "parentId"), num(m, "lastFillPrice"), (int) num(m, "clientId"), m.get("whyHeld"),
					num(m, "mktCapPrice"));
			break;
		case "OPEN_ORDERS_END":
			((ILiveOrderHandler) handler).openOrderEnd();
			break;
		case "COMPLETED_ORDER":
			((ICompletedOrdersHandler) handler).completedOrder(new Contract(m), new Order(m), new OrderState(m));
			break;
		case "COMPLETED_ORDERS_END":
			((ICompletedOrdersHandler) handler).completedOrdersEnd();
			break;
		default:
			m_handler.show("unknown message: " + String.join(" ", f));
		}
	}

	private static double num(Map<String, String> m, String key) {
		String value = m.get(key);
		return value == null || value.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(value);
	}
}
