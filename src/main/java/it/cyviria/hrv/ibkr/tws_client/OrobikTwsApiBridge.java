/*
 * Connects the application to TWS through one lazily created ApiController and keeps that link
 * alive with two timers. init() disconnects if needed and, unless the web API still needs a manual
 * login, starts a connection poll that calls connectTwsApi() every minute. The connected()
 * callback stops that poll, sets connectionActive and starts a trade poll that requests executions
 * every ten seconds. If a tick finds the link down, checkConnection() stops the trade poll and
 * restarts the connection poll. The connectionActive flag, the two stop flags and the timers are
 * shared between the callbacks and the timer threads, and every state change is passed to the
 * registered GUI.
 */
package it.cyviria.hrv.ibkr.tws_client;

import com.ib.client.ExecutionFilter;
import com.ib.controller.ApiConnection;
import com.ib.controller.ApiController;
import com.ib.controller.Formats;

import it.cyviria.hrv.ibkr.tws_client.gui.DashboardGui;
import it.cyviria.hrv.ibkr.tws_client.web_api.OrobikWebApiDealer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * ponte verso le api tws ibkr: connessione, poll dei trades e notifiche alla gui
 *
 */
public class OrobikTwsApiBridge implements ApiController.IConnectionHandler {
	/**
	 * Period between connect attempts, in milliseconds: one attempt per minute.
	 */
	private static final Long CONN_POLL_INTERVAL = 60_000L;
	/**
	 * Period between execution requests, in milliseconds: one request every ten seconds.
	 */
	private static final Long TRADE_POLL_INTERVAL = 10_000L;

	/**
	 * Replaced by resetTwsConnection(); connectTwsApi() reads it on every attempt, so new values
	 * take effect at the next poll tick.
	 */
	private OrobikTwsConnectionConfiguration connectionConfig;
	private Logger logger = LoggerFactory.getLogger(OrobikTwsApiBridge.class);
	/**
	 * Handed to the ApiController as its inbound logger, and m_outLogger as its outbound one; both
	 * write at debug level.
	 */
	private final TwsLogger m_inLogger = new TwsLogger(LoggerFactory.getLogger("tws.in"));
	private final TwsLogger m_outLogger = new TwsLogger(LoggerFactory.getLogger("tws.out"));
	private ApiController m_controller;
	private final List<String> m_acctList = new ArrayList<>();
	private TwsOrdersHandler ordersHandler;
	private TwsTradesHandler tradesHandler;
	private TwsCompletedOrdersHandler complOrdersHandler;
	/**
	 * Set to true only in connected() and cleared by disconnected() and by error 502;
	 * isConnectionActive() also requires the socket to be up.
	 */
	private boolean connectionActive;
	/**
	 * Read by the connection timer task on each run; when it is true the task cancels itself
	 * instead of connecting.
	 */
	private boolean stopPollConn;
	/**
	 * Same role as stopPollConn, but for the trade timer task.
	 */
	private boolean stopPollTr;
	private Timer connTimer;
	private Timer tradeTimer;
	private OrobikWebApiDealer webApi;
	private DashboardGui gui;

	/**
	 * The handlers are created here, but the request methods create them again if the field is
	 * null.
	 */
	public OrobikTwsApiBridge(OrobikTwsConnectionConfiguration connectionConfig, OrobikWebApiDealer webApi) {
		this.connectionConfig = connectionConfig;
		this.ordersHandler = new TwsOrdersHandler();
		this.tradesHandler = new TwsTradesHandler(webApi);
		this.complOrdersHandler = new TwsCompletedOrdersHandler();
		this.webApi = webApi;
	}

	/**
	 * se connesso chiude la connessione; se non serve il login manuale sulla web
	 * api avvia il poll di connessione a tws api, altrimenti logga e non esegue
	 * nulla
	 */
	public void init() {

		// Disconnecting first also cancels both timers; pollConnection() cancels an earlier
		// connection poll too, so a repeated init() does not leave a second one running.
		if (isApiConnEstablished()) {
			disconnectTwsApi();
		}

		// With a manual login pending, nothing polls; OrobikTwsClientRunner.loginSuccessful()
		// calls init() again once the login succeeds.
		if (webApi.isManualLoginNeeded()) {
			logger.debug("init: manual login needed orobica web api. Not connecting to twsApi.");
		} else {
			pollConnection();
		}

	}

	public void connectTwsApi() {
		// The outcome of the attempt comes back through the connected() or message() callbacks;
		// the log line below shows only the socket state right after the call.
		controller().connect(connectionConfig.getHost(), connectionConfig.getPort(),
				connectionConfig.getClientId(),
				connectionConfig.getConnectOptions() != null ? "" : null);

		logger.debug("connectTwsApi: port=" + connectionConfig.getPort() + ", clientId="
				+ connectionConfig.getClientId() + " -> isApiConnEstablished=" + isApiConnEstablished());
	}

	/**
	 * Runs from connected(), so the trade poll starts only after a confirmed connection.
	 */
	private void startAfterConnectOperations() {
		logger.debug("startAfterConnectOperations");

		pollTrading();
		// TODO avvio poll pending orders
	}

	/**
	 * Returns the socket state at the moment init() returns; the connect attempt itself runs on
	 * the poll timer thread, so a later success is reported through connected() and the GUI.
	 */
	public boolean resetTwsConnection(OrobikTwsConnectionConfiguration connectionConfig) {
		if (connectionConfig == null) {
			logger.error("resetTwsConnection: null connectionConfig");
		}
		logger.error("resetTwsConnection: connectionConfig=" + connectionConfig.toString());
		this.connectionConfig = connectionConfig;
		init();
		return isApiConnEstablished();
	}

	/**
	 * poll su CONN_POLL_INTERVAL
	 */
	public void pollConnection() {
		logger.info("pollConnection");
		// Each call creates a new Timer thread, so a poll already running is stopped first.
		stopPollConnection();
		stopPollConn = false;

		TimerTask pcTask = new TimerTask() {

			@Override
			public void run() {

				if (stopPollConn) {
					logger.debug("pollConnection: stopPollConn");
					this.cancel();
					return;
				}

				connectTwsApi();
			}
		};

		connTimer = new Timer("pollConnectionTimer");
		// The delay of 0 makes the first attempt run at once, then one every CONN_POLL_INTERVAL
		// until connected() or disconnectTwsApi() stops the poll.
		connTimer.scheduleAtFixedRate(pcTask, 0L, CONN_POLL_INTERVAL);

	}

	public void stopPollConnection() {
		logger.info("stopPollConnection");
		if (connTimer != null) {
			connTimer.cancel();
		}
		stopPollConn = true;
	}

	/**
	 * poll su TRADE_POLL_INTERVAL
	 */
	private void pollTrading() {
		logger.info("pollTrading");

		// The trade poll starts only over an open socket; otherwise there is nothing to request
		// executions from.
		if (!isApiConnEstablished()) {
			logger.warn("pollTrading: tws api connection missing! Exiting.");
			return;
		}

		stopPollTr = false;
		TimerTask trTask = new TimerTask() {

			@Override
			public void run() {

				if (stopPollTr) {
					logger.debug("pollTrading: stopPollTr");
					this.cancel();
					return;
				}

				trades();
			}
		};

		tradeTimer = new Timer("pollTradingTimer");
		// The first execution request runs at once, then one every TRADE_POLL_INTERVAL.
		tradeTimer.scheduleAtFixedRate(trTask, 0L, TRADE_POLL_INTERVAL);

	}

	private void stopPollTrading() {
		logger.info("stopPollTrading");
		if (tradeTimer != null) {
			tradeTimer.cancel();
		}
		stopPollTr = true;
	}

	/**
	 * Each tick asks for executions with a default ExecutionFilter, which sets no criteria, and
	 * the results go to tradesHandler, which was built with the web API dealer.
	 */
	public void trades() {
		logger.debug("trades");

		if (!checkConnection()) {
			return;
		}

		if (tradesHandler == null) {
			tradesHandler = new TwsTradesHandler(webApi);
		}
		controller().reqExecutions(new ExecutionFilter(), tradesHandler);
	}

	public void liveOrders() {
		logger.info("liveOrders");

		if (ordersHandler == null) {
			ordersHandler = new TwsOrdersHandler();
		}
		controller().reqLiveOrders(ordersHandler);
	}

	public void completedOrders() {
		logger.info("completedOrders");

		if (complOrdersHandler == null) {
			complOrdersHandler = new TwsCompletedOrdersHandler();
		}
		controller().reqCompletedOrders(complOrdersHandler);
	}

	/**
	 * Turns a lost connection into reconnection: the trade poll stops and the connection poll
	 * resumes, so the two never run together from this path.
	 */
	private boolean checkConnection() {
		if (!isConnectionActive()) {
			logger.warn("checkConnection: api connection lost -> gonna try to reconnect.");
			stopPollTrading();
			pollConnection();
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return true se connesso sia su client socket che su tws api
	 */
	public boolean isConnectionActive() {
		// The flag can still be true for a short time after the socket drops, or the reverse, so
		// both conditions must hold.
		return connectionActive && isApiConnEstablished();
	}

	/**
	 * @return lo stato della connessione lato tws api
	 */
	private boolean isApiConnEstablished() {
		// Calling controller() creates the controller when it is missing, so this check never sees
		// a null controller.
		ApiConnection apiCon = controller().client();
		boolean connected = false;
		if (apiCon != null) {
			connected = apiCon.isConnected();
		}
		return connected;
	}

	public void disconnectTwsApi() {
		logger.info("disconnectTwsApi");

		stopPollTrading();
		stopPollConnection();

		// Reads the field instead of calling controller(), so disconnecting before any use does
		// not create a controller.
		if (m_controller != null) {
			controller().disconnect();
		}
	}

	@Override
	public void connected() {
		logger.info("connected-callback");
		// Stops further connect attempts now that the link is up.
		stopPollConnection();
		connectionActive = true;
		// TWS sends the time in seconds; fmtDate takes milliseconds.
		controller().reqCurrentTime(time -> show("Server date/time is " + Formats.fmtDate(time * 1000)));

		startAfterConnectOperations();

		notifyGui(true);
	}

	@Override
	public void disconnected() {
		logger.debug("disconnected-callback");

		// No reconnect is started here; if the trade poll is still running, its next trades() tick
		// sees the inactive link and switches back to connection polling.
		connectionActive = false;

		notifyGui(false);
	}

	@Override
	public void error(Exception e) {
		logger.error("error-callback: " + e.getMessage());
		// TODO qualche msg in gui?
	}

	@Override // TODO gestire errori connessione a tws
	public void message(int id, int errorCode, String errorMsg) {
		// Code 2108 is dropped before anything is logged.
		if (errorCode == 2108) { // exclude Market data farm connection messages
			return;
		}

		logger.warn("message-callback: id=" + id + ", errorCode=" + errorCode +
				", errorMsg=" + errorMsg);

		// Codes 500 to 507 are client errors; 502 clears the flag and sends false to the GUI only
		// when the link was active, so repeated failed attempts do not resend it.
		if (errorCode >= 500 && errorCode <= 507) {
			logger.error("message-callback: client error");
			String simpleMsg = null;
			if (502 == errorCode) {
				simpleMsg = "Couldn't connect to TWS. Confirm that Enable ActiveX and Socket Clients is enabled and socket connection port is correct";
				if (connectionActive) {
					connectionActive = false;
					notifyGui(false);
				}
			} else if (507 == errorCode) {
				simpleMsg = "Possibly unavailable clientId, maybe already in use by another tws client";
				logger.warn("message-callback: " + simpleMsg);
			}
			// Codes in the range other than 502 and 507 pass their raw errorMsg to the GUI.
			notifyGui(simpleMsg != null ? simpleMsg : errorMsg);
		}else if(errorCode == 1300) {
			// Code 1300 is handled as a disconnect, then its message is sent to the GUI.
			disconnected();
			notifyGui(errorMsg);
		}
	}

	@Override
	public void accountList(List<String> list) {
		logger.info("accountList-callback: Received account list");
		// Each callback replaces the whole list rather than adding to it.
		m_acctList.clear();
		m_acctList.addAll(list);
	}

	@Override
	public void show(String str) {
		logger.debug(str);
	}

	public void setGuiListener(DashboardGui gui) {
		this.gui = gui;
	}

	/**
	 * When no GUI is registered, the event is only logged; state changes that happen before
	 * setGuiListener() are not replayed.
	 */
	public void notifyGui(boolean connected) {
		logger.debug("notifyGui: connected=" + connected + ", gui-registered:" + (gui != null));

		if (gui != null) {
			gui.twsConnectionUpdate(connected);
		}
	}

	public void notifyGui(String error) {
		logger.debug("notifyGui: error=" + error + ", gui-registered:" + (gui != null));

		if (gui != null) {
			gui.twsError(error);
		}
	}

	List<String> accountList() {
		return m_acctList;
	}

	ApiConnection.ILogger getInLogger() {
		return m_inLogger;
	}

	ApiConnection.ILogger getOutLogger() {
		return m_outLogger;
	}

	/**
	 * Created once on first use, with this bridge as connection handler; later reconnects reuse
	 * the same controller.
	 */
	public ApiController controller() {
		if (m_controller == null) {
			m_controller = new ApiController(this, getInLogger(), getOutLogger());
		}
		return m_controller;
	}

	/**
	 * wrapper tws api lib logger
	 *
	 */
	private static class TwsLogger implements ApiConnection.ILogger {
		private Logger logger;

		TwsLogger(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void log(String str) {
			logger.debug(str);
		}
	}
}
