/*
 * Logs a TWS client user in to the HRV web service and posts lists of trades using the client
 * token that the login returns. init and auth send the user's credentials to the auth endpoint and
 * store the parsed AuthRes. If the connection fails, a one-minute Timer retries auth with poll set
 * to true and reports each result to the registered DashboardGui. sendNewTrades needs a prior
 * login, and it logs in again when the token's expiry has passed or an earlier 401 set
 * reauthNeeded. The caller's thread and the timer thread share the user, auth, authTimer and flag
 * fields, and logout clears all of them.
 */
package it.cyviria.hrv.ibkr.tws_client.web_api;

import com.fasterxml.jackson.core.JsonProcessingException;

import it.cyviria.hrv.dto.ApiError;
import it.cyviria.hrv.dto.AuthRes;
import it.cyviria.hrv.dto.twsclient.TwsClientTrades;
import it.cyviria.hrv.dto.twsclient.TwsTrade;
import it.cyviria.hrv.ibkr.tws_client.OrobikTwsClientRunner;
import it.cyviria.hrv.ibkr.tws_client.gui.DashboardGui;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrobikWebApiDealer {

	// AUTH CONFIGURATION PARAMETERS
	private static final Long AUTH_POLL_INTERVAL = 60*1000L;

	/**
	 * stopPollAuth sets this, and the timer task reads it and cancels itself on its next run;
	 * pollAuth resets it to false before scheduling.
	 */
	private boolean stopPollAuth;
	/**
	 * Non-null only while a retry timer is scheduled, and pollAuth uses this to avoid starting a
	 * second timer.
	 */
	private Timer authTimer;
	private DashboardGui gui;
	public final static String baseUrlLoc = "http://localhost:3030/hrv_service";
	public final static String baseUrlTest = "https://service.hrvapp.example/hrv_service";
	/**
	 * Read once when the class loads, so the hrv.baseUrl property must be set before first use;
	 * the endpoint URLs below are built from it.
	 */
	public final static String baseUrl = System.getProperty("hrv.baseUrl", "https://service.hrvapp.example/hrv_service");
	public final static String PING_URL = baseUrl + "/ping";
	public final static String TRADES_URL = baseUrl + "/tws-client/trades";
	private final static String AUTH_URL = baseUrl + "/auth/tws-client";

	/**
	 * Both timeouts are 10000 ms and apply to every request this class sends.
	 */
	private static int connectionTimeout = 10*1000;
	private static int readTimeout = 10*1000;

	/**
	 * Becomes false only after a successful auth; every validation failure and logout set it back
	 * to true.
	 */
	private boolean manualLoginNeeded = true;
	private AuthRes auth;
	private User user;
	/**
	 * Set when the trades endpoint answers 401, so the next sendNewTrades logs in again before
	 * sending.
	 */
	private boolean reauthNeeded;

	private Logger logger = LoggerFactory.getLogger(this.getClass().getName());


	/**
	 * With no saved user, no request is made and the caller must log in manually; any exception
	 * from auth reaches the caller of init.
	 */
	public void init(){
		user = OrobikTwsClientRunner.getUser();
		if(user!=null) {
			auth(user, false);
		} else {
			logger.debug("init: user activation missing");
			manualLoginNeeded = true;
		}
	}


	/**
	 * Validates the credentials, then posts them and, on a 2xx reply, stores the AuthRes and stops
	 * any retry timer. A user-driven call (poll false) first stops an existing timer so that it
	 * takes over. Each failure ends in an ApiException, while a JSON or encoding error becomes a
	 * RuntimeException.
	 */
	public void auth(User user, boolean poll) {
		if(!poll && authTimer!=null) {
			stopPollAuth();
		}
		if(user==null) {
			logger.error("auth: user null");
			manualLoginNeeded = true;
			throw new IllegalArgumentException("user null");
		}
		if(user.getUserId()==null || user.getUserId().isEmpty()) {
			logger.error("auth: invalid null or empty idUser");
			manualLoginNeeded = true;
			throw new ApiException(new ApiError("error.authentication.failed",
					"invalid null or empty user password",
					401)); 			
		}
		if(user.getPassword()==null || user.getPassword().isEmpty()) {
			logger.error("auth: invalid null or empty user password");
			manualLoginNeeded = true;
			throw new ApiException(new ApiError("error.authentication.failed",
					"invalid null or empty user password",
					401)); 			
		}
		logger.debug("auth: userId=" + user.getUserId()+ ", poll=" + poll);
		try{
			HTTPReqResHandler httpCl = new HTTPReqResHandler();
			httpCl.setConnectionTimeout(connectionTimeout);
			httpCl.setReadTimeout(readTimeout);
			// request unsecure headers
			httpCl.setHrs(HTTPReqResHandler.defaultJsonHeaders(null));
			httpCl.setHttpUrl(AUTH_URL);
			httpCl.setHttpMethod("POST"); // get, post...
			// The whole User object, password included, is sent as JSON, and no token header is
			// set because no token exists yet.
			httpCl.setReqBody(JsonUtils.writeValueAsString(user));
			httpCl.exec();
			int resCode = httpCl.getResponseCode();
			logger.debug("auth: webservice responseCode=" + resCode);
			boolean isOk = responseCodeChecker(resCode);
			if (!isOk) {
				ApiError err = null;
				if(resCode<0) {
					// -2 from the handler means the connection was refused, -1 any other failure
					// (e.g. an unknown host). Only a non-poll call starts the timer, so polling never
					// spawns a second poller (pollAuth also returns early if a timer already exists).
					if(resCode==-2 || resCode==-1) {
						// Connection refused. Es connessione internet mancante o server down
						logger.warn("auth: Connection refused. Es connessione internet mancante o server down -> inizio polling auth");
						err = new ApiError("Failed to establish an internet connection with the Traderistic server");
						if(!poll) {
							// the retry logs in with the credentials given to this call
							this.user = user;
							pollAuth();
						}
					} else {
						err = new ApiError("Connection error");
					}

				} else if (resCode==401) {
					// unauthorized
					err = new ApiError("Invalid credentials");
				} else {
					// the response body is read as an ApiError
					err = JsonUtils.readValue(httpCl.getResString(), ApiError.class);
				}
				// Every failure branch reaches this throw, so callers such as the poll task get
				// the message chosen above, for example "Invalid credentials" for a 401.
				throw new ApiException(err);
			}
			auth = JsonUtils.readValue(httpCl.getResString(), AuthRes.class);
			this.user = user;
			manualLoginNeeded = false;
			reauthNeeded = false;
			// When this auth ran from the timer task, this cancels the timer from within its own
			// run and sets authTimer to null, so a later connection failure can start a new poll.
			stopPollAuth();
		} catch(JsonProcessingException | UnsupportedEncodingException e) {
			logger.error("auth: JSON body exception: ", e);
			throw new RuntimeException("auth error",e);
		}
	}


	/**
	 * Returns true when the server answers 2xx or there is nothing to send, and false when no one
	 * is logged in or the server refuses. An ApiException from a re-login passes straight out to
	 * the caller.
	 */
	public boolean sendNewTrades(List<TwsTrade> tradeList) {
		if(auth==null || auth.getClientToken()==null) {
			logger.error("sendNewTrades: user not logged in");
			return false;
		}
		Date now = new Date();
		// A null expiry date skips the time check, so only reauthNeeded can force a re-login.
		if( (auth.getExpDateTime()!=null && now.after(auth.getExpDateTime())) || reauthNeeded) {
			logger.debug("sendNewTrades: token expired -> re-auth");
			auth(user, false);
		}
		// A null list and an empty list are treated alike: the method returns true without sending
		// a request.
		int size = (tradeList==null? 0 : tradeList.size());
		logger.debug("sendNewTrades: tradeList.size()=" + size);
		if(size<=0) {
			logger.warn("sendNewTrades: empty trade list!");
			return true;
		}
		TwsClientTrades trades = new TwsClientTrades(user.getUserId(), tradeList);
		try {
			HTTPReqResHandler httpCl = new HTTPReqResHandler();
			httpCl.setConnectionTimeout(connectionTimeout);
			httpCl.setReadTimeout(readTimeout);
			httpCl.setHttpUrl(TRADES_URL);
			httpCl.setHttpMethod("POST"); // get, post...
			httpCl.setHrs(HTTPReqResHandler.defaultJsonHeaders(auth.getClientToken()));
			httpCl.setReqBody(JsonUtils.writeValueAsString(trades));
			httpCl.exec();
			int resCode = httpCl.getResponseCode();
			logger.debug("sendNewTrades: webservice responseCode=" + resCode);
			// This call still returns false; only the next call logs in again.
			if(resCode==401) { 
				reauthNeeded = true;
			}
			return responseCodeChecker(httpCl.getResponseCode());
		} catch (JsonProcessingException | UnsupportedEncodingException e) {
			logger.error("sendNewTrades: JSON body exception: ", e);
			//true is ok
			return true;
		}
	}


	/**
	 * Only codes from 0 to 299 count as success. For example, 200 gives true, 404 gives false and
	 * is logged as a client error, 503 is logged as server down, 502 as a generic server error,
	 * and -2 as a connection error.
	 */
	private boolean responseCodeChecker(int resCode) {
		// esempio di codice http 2xx riuscito, 4xx fallito
		// fare in modo che risposta client sia "true"
		boolean isOk = false;
		if(resCode<0) {
			if(resCode==-1) {
				// Connection refused. Es connessione internet mancante o server down
				logger.error("responseCodeChecker: connection refused (no internet, server down...?) - resCode=" + resCode);
			} else {
				logger.error("responseCodeChecker: connection error - resCode=" + resCode);
			}
		} else if(resCode<300) {
			isOk = true;
		} else if (resCode<500) {
			logger.error("responseCodeChecker: client error! - resCode=" + resCode);
		} else if (resCode==503) {
			logger.error("responseCodeChecker: server down! - resCode=" + resCode);
		} else {
			logger.error("responseCodeChecker: server error - resCode=" + resCode);
		}
		return isOk;
	}


	/**
	 * True whenever an AuthRes is stored, even if its token has already expired.
	 */
	public boolean isUserAuth() {
		return auth!=null;
	}


	/**
	 * The state is cleared even when no one was logged in; that case only adds a warning.
	 */
	public void logout() {
		if(!isUserAuth()) {
			logger.warn("logout: user not authenticated!");
		}
		manualLoginNeeded = true;
		reauthNeeded = false;
		// A login retry in progress would run with the cleared user: it ends here.
		stopPollAuth();
		user = null;
		auth = null;
	}

	/**
	 * Calls auth(user, true) on the timer thread at once and then every AUTH_POLL_INTERVAL until a
	 * login succeeds or stopPollAuth runs.
	 */
	public void pollAuth() {
		if(authTimer!=null) {
			return;
		}
		logger.info("pollAuth: AUTH_POLL_INTERVAL="+ AUTH_POLL_INTERVAL + " ms");
		stopPollAuth = false;
		TimerTask paTask = new TimerTask() {

			public void run() {
				if(stopPollAuth) {
					logger.debug("pollAuth: stopPollAuth");
					// stops the timer task
					cancel();
					return;
				}
				try {
					// Uses the user field, which logout sets to null after stopping this poll.
					auth(user, true);
					// the runner saves the user before the gui shows it
					OrobikTwsClientRunner.loginSuccessful(user);
					notifyGui(true);
				} catch(ApiException ae) {
					logger.debug("run: auth ApiException: " + ae.getMessage());
					// An ApiException does not stop the timer, so a rejected password is tried
					// again every minute and each error text goes to the GUI.
					notifyGui(ae.getMessage());
				} catch (Exception e) {
					logger.error("run: auth Exception: " + e.getMessage(), e);
					notifyGui("Login error");
					// Not rethrown: that would kill the Timer thread and end the retry while
					// authTimer stays set.
				}
			}
		};

		authTimer = new Timer("pollAuthTimer");
		authTimer.scheduleAtFixedRate(paTask, 0L, AUTH_POLL_INTERVAL);

	}


	/**
	 * Can be called when no timer exists. Timer.cancel does not interrupt a task that is already
	 * running, so the flag set here makes such a task end on its next run.
	 */
	public void stopPollAuth() {
		logger.info("stopPollAuth");
		stopPollAuth = true;
		if(authTimer!=null) {
			authTimer.cancel();
			authTimer = null;
		}
	}


	/**
	 * There is a single listener: a later call replaces the earlier one, and null turns
	 * notifications off.
	 */
	public void setGuiListener(DashboardGui gui) {
		this.gui = gui;
	}

	/**
	 * During polling this runs on the timer thread, not on the caller's thread.
	 */
	public void notifyGui(boolean authenticated) {
		logger.debug("notifyGui: authenticated=" + authenticated + ", gui-registered:" +(gui!=null));
		if (gui != null) gui.orobikAuthUpdate(authenticated);
	}

	public void notifyGui(String error) {
		logger.debug("notifyGui: error=" + error + ", gui-registered:" +(gui!=null));
		if (gui != null) gui.orobikAuthError(error);
	}


	public boolean isManualLoginNeeded() {
		return manualLoginNeeded;
	}

	public void setManualLoginNeeded(boolean manualLoginNeeded) {
		this.manualLoginNeeded = manualLoginNeeded;
	}

	public AuthRes getAuth() {
		return auth;
	}

	/**
	 * Stores a token without any request, and sendNewTrades then uses it as given.
	 */
	public void setAuth(AuthRes auth) {
		this.auth = auth;
	}

}
