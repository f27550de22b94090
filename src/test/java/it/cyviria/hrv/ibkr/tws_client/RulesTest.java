/*
 * Tests single parts apart from the running program: the connection settings' defaults, the web
 * dealer's token renewal and login retry, the HTTP handler's code for a refused connection, the
 * trade handler's queue, the order handlers and the TWS bridge's error messages. Each test builds
 * its own objects; only the web and TWS services started in @BeforeAll and the shared log are
 * common. RecordingDealer replaces the network post, so the trade handler is checked alone.
 */
package it.cyviria.hrv.ibkr.tws_client;

import static it.cyviria.hrv.ibkr.tws_client.StandIns.await;
import static it.cyviria.hrv.ibkr.tws_client.StandIns.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ib.client.CommissionReport;
import com.ib.client.Contract;
import com.ib.client.Execution;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;

import it.cyviria.hrv.dto.AuthRes;
import it.cyviria.hrv.dto.twsclient.TwsTrade;
import it.cyviria.hrv.ibkr.tws_client.web_api.ApiException;
import it.cyviria.hrv.ibkr.tws_client.web_api.HTTPReqResHandler;
import it.cyviria.hrv.ibkr.tws_client.web_api.OrobikWebApiDealer;
import it.cyviria.hrv.ibkr.tws_client.web_api.User;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
class RulesTest {

	@BeforeAll
	static void standIns() {
		// Starts the services and sets the dealer's base URL before any dealer is constructed.
		StandIns.start();
	}

	@Test
	void badPortOrClientIdFallsBackToItsDefaultAlone() {
		// A non-numeric port falls back to 7497 while the valid clientId 3 is kept, and a null
		// clientId becomes 0 while port 7496 is kept: each value is checked on its own.
		OrobikTwsConnectionConfiguration c = new OrobikTwsConnectionConfiguration("x", "3");
		assertEquals(7497, c.getPort());
		assertEquals("7497", c.getPortAsString());
		assertEquals(3, c.getClientId());
		c = new OrobikTwsConnectionConfiguration("7496", null);
		assertEquals(7496, c.getPort());
		assertEquals("0", c.getClientIdAsString());
	}

	@Test
	void rejectedPostMakesTheNextPostLogInFirst() {
		OrobikWebApiDealer dealer = loggedInDealer();
		// An unknown token that is not yet expired: the server rejects the first post, which
		// returns false, and the second succeeds with a new token.
		dealer.setAuth(new AuthRes("unknown-token", new Date(System.currentTimeMillis() + 60_000)));
		assertFalse(dealer.sendNewTrades(trades("rejected")));
		assertTrue(dealer.sendNewTrades(trades("rejected")));
		assertNotEquals("unknown-token", dealer.getAuth().getClientToken());
	}

	@Test
	void expiredTokenLogsInAgainBeforeThePost() {
		OrobikWebApiDealer dealer = loggedInDealer();
		String token = dealer.getAuth().getClientToken();
		// Date(0) is long past, so the dealer must renew the token before posting, and the first
		// post succeeds.
		dealer.setAuth(new AuthRes(token, new Date(0)));
		assertTrue(dealer.sendNewTrades(trades("expired")));
		assertNotEquals(token, dealer.getAuth().getClientToken());
	}

	@Test
	void refusedConnectionStartsTheRetryWithTheGivenUser() throws Exception {
		OrobikWebApiDealer dealer = new OrobikWebApiDealer();
		StandIns.web.stop();
		try {
			// With the service down, auth throws an ApiException naming the connection failure and
			// also starts a background poll that logs in with the user given here.
			ApiException e = assertThrows(ApiException.class, () -> dealer.auth(user("retry-user", "pw"), false));
			assertTrue(e.getMessage().startsWith("Failed to establish an internet connection"));
			await("the retry ran with the given user", 5_000, () -> logged("auth: userId=retry-user, poll=true"));
		} finally {
			// Stopped in finally so the retry thread does not outlive the test.
			dealer.stopPollAuth();
			StandIns.startWeb();
		}
	}

	@Test
	void refusedConnectionIsMinusTwo() throws Exception {
		HTTPReqResHandler http = new HTTPReqResHandler();
		// A port with no listener: exec does not throw, it sets the response code to -2 and keeps
		// the ConnectException.
		http.setHttpUrl("http://localhost:" + StandIns.freePort() + "/");
		http.setHttpMethod("GET");
		http.exec();
		assertEquals(-2, http.getResponseCode());
		assertInstanceOf(ConnectException.class, http.getEx());
	}

	@Test
	void tradesAreQueuedOncePerKeyWithTheirCommission() {
		RecordingDealer dealer = new RecordingDealer();
		TwsTradesHandler handler = new TwsTradesHandler(dealer);
		// k1 is reported, then its commission, then k1 again before the end: one k1 is queued.
		// After the first end, k1 a third time is skipped and k2 is new, so there are two posts,
		// k1 carrying 1.5.
		execution(handler, "k1");
		handler.commissionReport("k1", new CommissionReport(Map.of("execId", "k1", "commission", "1.5")));
		execution(handler, "k1");
		handler.tradeReportEnd();
		execution(handler, "k1");
		execution(handler, "k2");
		handler.tradeReportEnd();
		assertEquals(2, dealer.posted.size());
		assertTrue(dealer.posted.get(0).contains("tradeKey=k1") && dealer.posted.get(0).contains("commission=1.5"));
		assertTrue(dealer.posted.get(1).contains("tradeKey=k2"));
	}

	@Test
	void failedPostIsRetriedAtTheNextReportEnd() {
		RecordingDealer dealer = new RecordingDealer();
		TwsTradesHandler handler = new TwsTradesHandler(dealer);
		// Refused at the first end, k1 stays queued and is sent again at the second end; the third
		// end posts nothing, so the same k1 string appears exactly twice.
		dealer.accept = false;
		execution(handler, "k1");
		handler.tradeReportEnd();
		dealer.accept = true;
		handler.tradeReportEnd();
		handler.tradeReportEnd();
		assertEquals(2, dealer.posted.size());
		assertEquals(dealer.posted.get(0), dealer.posted.get(1));
	}

	@Test
	void ordersAreKeptByPermIdAndUpdatedByStatus() {
		TwsOrdersHandler open = new TwsOrdersHandler();
		Map<String, String> order = Map.of("permId", "9001", "action", "BUY", "status", "Submitted");
		// The same order given twice is added once.
		open.openOrder(new Contract(order), new Order(order), new OrderState(order));
		open.openOrder(new Contract(order), new Order(order), new OrderState(order));
		// The sixth argument is the permId: 9001 finds the saved order and Filled replaces its
		// status, while 9002 is unknown and only logged.
		open.orderStatus(1, OrderStatus.Filled, 5, 0, 10, 9001, 0, 10, 0, null, 0);
		open.orderStatus(1, OrderStatus.Filled, 5, 0, 10, 9002, 0, 10, 0, null, 0);
		assertEquals(1, StandIns.LOG.stream().filter(l -> l.endsWith("TwsOrdersHandler addOrder: permId= 9001")).count());
		assertTrue(logged("orderStatus: permId=9001, updated order:TwsOrder{permId=9001"));
		assertTrue(StandIns.LOG.stream().anyMatch(l -> l.contains("updated order:TwsOrder{permId=9001") && l.contains("status=Filled")));
		assertTrue(logged("order not found in prev saved list. permId=9002"));

		TwsCompletedOrdersHandler completed = new TwsCompletedOrdersHandler();
		Map<String, String> done = Map.of("permId", "9003", "status", "Filled");
		completed.completedOrder(new Contract(done), new Order(done), new OrderState(done));
		assertTrue(logged("TwsCompletedOrdersHandler addOrder: permId= 9003"));
	}

	@Test
	void bridgeTellsTheGuiOfTwsErrors() throws Exception {
		OrobikWebApiDealer dealer = new OrobikWebApiDealer();
		dealer.setManualLoginNeeded(false);
		OrobikTwsApiBridge bridge = new OrobikTwsApiBridge(
				new OrobikTwsConnectionConfiguration(StandIns.TWS_PORT, 7), dealer);
		try {
			bridge.init();
			await("connected", 5_000, bridge::isConnectionActive);
			// Cleared so the checks below see only what these messages cause.
			StandIns.LOG.clear();
			// 502 and 507 get fixed texts, 504 and 1300 pass the server text through, 2108 is not
			// shown at all; 502 and 1300 also mark the connection inactive.
			bridge.message(-1, 502, "refused");
			assertFalse(bridge.isConnectionActive());
			assertTrue(logged("notifyGui: connected=false"));
			assertTrue(logged("notifyGui: error=Couldn't connect to TWS"));
			bridge.message(-1, 507, "bad length");
			assertTrue(logged("notifyGui: error=Possibly unavailable clientId"));
			bridge.message(-1, 504, "not connected text");
			assertTrue(logged("notifyGui: error=not connected text"));
			bridge.message(-1, 2108, "farm text");
			assertFalse(logged("farm text"));
			// Marks the bridge active again so the effect of 1300 can be seen.
			bridge.connected();
			bridge.message(-1, 1300, "socket port reset");
			assertFalse(bridge.isConnectionActive());
			assertTrue(logged("notifyGui: error=socket port reset"));
		} finally {
			// Disconnects in finally so the TWS service is free for other tests.
			bridge.disconnectTwsApi();
		}
	}

	/**
	 * A minimal execution with only execId, symbol, shares and price; the key is both the report's
	 * first argument and its execId.
	 */
	private static void execution(TwsTradesHandler handler, String key) {
		Map<String, String> m = Map.of("execId", key, "symbol", "X", "shares", "1", "price", "2");
		handler.tradeReport(key, new Contract(m), new Execution(m));
	}

	private static OrobikWebApiDealer loggedInDealer() {
		OrobikWebApiDealer dealer = new OrobikWebApiDealer();
		dealer.auth(user("demo", "demo123"), false);
		return dealer;
	}

	private static User user(String id, String password) {
		User u = new User();
		u.setUserId(id);
		u.setPassword(password);
		return u;
	}

	/**
	 * Wrapped in an ArrayList so the list handed to the dealer is mutable, unlike the one from
	 * List.of.
	 */
	private static List<TwsTrade> trades(String key) {
		TwsTrade t = new TwsTrade();
		t.setTradeKey(key);
		return new ArrayList<>(List.of(t));
	}

	/** Records what the trade handler posts, and answers as told. */
	private static class RecordingDealer extends OrobikWebApiDealer {
		/**
		 * Each posted trade's toString, in post order; the tests compare these strings, so they
		 * depend on TwsTrade's toString format.
		 */
		final List<String> posted = new ArrayList<>();
		boolean accept = true;

		/**
		 * Never touches the network: it records the trades and returns accept, which tests set to
		 * false to make a post fail.
		 */
		@Override
		public boolean sendNewTrades(List<TwsTrade> tradeList) {
			tradeList.forEach(t -> posted.add(t.toString()));
			return accept;
		}
	}
}
