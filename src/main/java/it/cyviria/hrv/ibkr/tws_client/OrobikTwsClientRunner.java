/*
 * Starts the client and keeps its shared state in static fields that the GUI reaches through the
 * getters. main() resolves the working directory, creates cfg if it is missing, loads the
 * properties (port, clientId, userId), opens the OS keyring and loads the saved credentials. It
 * then initialises the web API, builds the TWS configuration and bridge, starts the bridge and
 * launches the tray GUI on the Swing event thread. loginSuccessful(), userLogout(),
 * resetTwsApiConnection() and shutdown() read the fields that main() sets, so main() must run
 * first.
 */
package it.cyviria.hrv.ibkr.tws_client;

import com.github.javakeyring.BackendNotSupportedException;
import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;

import it.cyviria.hrv.ibkr.tws_client.gui.OrobikTwsClientTrayGui;
import it.cyviria.hrv.ibkr.tws_client.web_api.ApiException;
import it.cyviria.hrv.ibkr.tws_client.web_api.OrobikWebApiDealer;
import it.cyviria.hrv.ibkr.tws_client.web_api.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrobikTwsClientRunner {
	private static Logger logger = LoggerFactory.getLogger(OrobikTwsClientRunner.class);

	private static final String CFG_FILENAME = "traderistic.properties";
	private static final String CFG_DIR = "cfg";
	private static final String LOGS_DIR = "logs";
	public static final String HELP_FILENAME = "Traderistic_User_Manual.docx";

	private static File fRootDir;
	private static File fCfgDir;
	private static File fLogsDir;

	/**
	 * Remains null if Keyring.create() throws; in that case loadUserCredentials() is skipped and
	 * user stays null.
	 */
	private static Keyring keyring;
	private static final String CRED_DOMAIN = "Traderistic";

	/**
	 * One Properties object holds port, clientId and userId; every save writes all of them back to
	 * the same file.
	 */
	static Properties props = new Properties();

	private static OrobikWebApiDealer webApi;
	private static User user;
	private static OrobikTwsApiBridge twsApi;
	private static OrobikTwsConnectionConfiguration twsConfig;

	public static void main(String[] args) throws UnsupportedEncodingException {
		logger.info("main: Startup");
		fRootDir = new File(System.getProperty("user.dir"));
		logger.info("main:fRootDir=" + fRootDir + ";isDirectory=" + fRootDir.isDirectory());
		System.out.println("fRootDir=" + fRootDir);
		fLogsDir = new File(fRootDir, LOGS_DIR);
		fCfgDir = new File(fRootDir, CFG_DIR);
		if (!fCfgDir.isDirectory()) {
			logger.warn("main:cfgDir NOT EXISTS:" + fCfgDir);
			boolean dirCreated = fCfgDir.mkdirs();
			logger.info("main:create cfgDir result=" + dirCreated);
		}

		File cfgFile = new File(fCfgDir, CFG_FILENAME);
		loadProps(cfgFile, props);
		// Null when the key is absent; the configuration constructor then hits a
		// NumberFormatException and keeps its default, 7497 for the port and 0 for the clientId.
		String twsPort = props.getProperty("port");
		String clientId = props.getProperty("clientId");

		try {
			// Runs after loadProps(), because loadUserCredentials() reads userId from the loaded
			// properties.
			keyring = Keyring.create();
			OrobikTwsClientRunner.loadUserCredentials();
		} catch (BackendNotSupportedException e) {
			logger.error("main: user credentials manager instantiation problem: ", e);
		}

		webApi = new OrobikWebApiDealer();
		// TODO progressbar (non frozen) durante web login
		try {
			// Failures are only logged and startup goes on; the bridge's init() then checks
			// isManualLoginNeeded() to decide whether to poll.
			webApi.init();
		} catch (ApiException aex) {
			logger.error("main - orobica api auth ApiException: " + aex.getMessage());
		} catch (Exception ex) {
			logger.error("main - orobica api auth exception: ", ex);
		}

		twsConfig = new OrobikTwsConnectionConfiguration(twsPort, clientId);
		twsApi = new OrobikTwsApiBridge(twsConfig, webApi);
		twsApi.init();

		OrobikTwsClientTrayGui tray = new OrobikTwsClientTrayGui();
		// The tray object is a Runnable run on the Swing event dispatch thread.
		SwingUtilities.invokeLater(tray);
	}

	public static void loginSuccessful(User user) {
		// update creds
		storeUserCredentials(user);

		// Runs init() again so that the TWS connection poll starts now that the web login has
		// succeeded.
		twsApi.init();
	}

	public static void userLogout() {
		webApi.logout();

		// Stops both bridge timers before the credentials are removed.
		twsApi.disconnectTwsApi();

		props.remove("userId");
		storeProps(new File(fCfgDir, CFG_FILENAME), props);

		try {
			// Uses the current user's id before the reset below replaces the user object.
			keyring.deletePassword(CRED_DOMAIN, user.getUserId());
		} catch (PasswordAccessException e) {
			logger.error("userLogout: error deleting password: domain=" + CRED_DOMAIN + ", userId=" + user.getUserId(), e);
		}
		user = new User(); // reset

	}

	public static void resetTwsApiConnection(OrobikTwsConnectionConfiguration cc) {
		// Reconnects first, then saves the string forms of port and clientId so the next startup
		// uses the same values.
		twsApi.resetTwsConnection(cc);

		// props
		props.setProperty("port", cc.getPortAsString());
		props.setProperty("clientId", cc.getClientIdAsString());
		storeProps(new File(fCfgDir, CFG_FILENAME), props);
	}

	public static void shutdown() {
		logger.info("shutdown");
		if (twsApi != null) {
			twsApi.disconnectTwsApi();
		}
		if (keyring != null) {
			try {
				keyring.close();
			} catch (Exception e) {
				logger.error("shutdown: error closing keyring: ", e);
			}
		}
		// The Timer threads in the bridge are not daemon threads, so the JVM is ended explicitly.
		System.exit(0);
	}

	// ================================= private utils
	// =================================================================

	private static void loadProps(File f, Properties props) {
		// A missing file leaves the properties empty, so the TWS defaults and a user with no id
		// are used.
		if (f == null || !f.isFile()) {
			logger.debug("loadProps: File not found:" + f);
			return;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			props.load(is);
			logger.debug("loadProps: file=" + f.getName() + ", props.size=" + props.size());
		} catch (Exception e) {
			logger.error("loadProps: " + e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static void storeProps(File f, Properties props) {
		// Creates the file on the first save, in the cfg dir that main() makes.
		if (f == null) {
			logger.warn("storeProps: File not found:" + f);
			return;
		}
		logger.debug("storeProps: file=" + f.getName() + ", props.size=" + props.size());
		OutputStream os = null;
		try {
			// FileOutputStream rewrites the whole file, which is why the full props set is always
			// passed in.
			os = new FileOutputStream(f);
			props.store(os, null);
		} catch (Exception e) {
			logger.error("storeProps: " + e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * carica userId dalle props e la password dal keyring
	 */
	public static void loadUserCredentials() {
		// Each call starts from a new empty User; with no stored userId that empty user is the
		// result.
		user = new User();
		String userId = props.getProperty("userId");
		if (userId == null) {
			return;
		}
		logger.info("loadUserCredentials: userId=" + userId);
		user.setUserId(userId);
		try {
			// If reading the keyring fails, the user keeps its id but has no password set.
			user.setPassword(keyring.getPassword(CRED_DOMAIN, userId));
		} catch (PasswordAccessException ex) {
			logger.error("loadUserCredentials: error retrieving password for domain=" + CRED_DOMAIN + ", userId="
					+ userId + ", keyringStorageType=" + keyring.getKeyringStorageType(), ex);
		}
	}

	/**
	 * salva userId nelle props e la password nel keyring
	 * 
	 * @param user
	 */
	public static void storeUserCredentials(User user) {
		// The in-memory user is updated before anything is persisted, so it changes even when the
		// keyring write fails.
		OrobikTwsClientRunner.setUser(user);
		props.setProperty("userId", user.getUserId());
		storeProps(new File(fCfgDir, CFG_FILENAME), props);
		try {
			keyring.setPassword(CRED_DOMAIN, user.getUserId(), user.getPassword());
		} catch (PasswordAccessException e) {
			logger.error(
					"storeUserCredentials: error saving password for domain=" + CRED_DOMAIN + ", userId=" + user.getUserId());
		}
	}

	public static File getfCfgDir() {
		return fCfgDir;
	}

	public static File getfLogsDir() {
		return fLogsDir;
	}

	public static User getUser() {
		return user;
	}

	public static void setUser(User user) {
		OrobikTwsClientRunner.user = user;
	}

	public static OrobikWebApiDealer getWebApi() {
		return webApi;
	}

	public static OrobikTwsConnectionConfiguration getTwsConfig() {
		return twsConfig;
	}

	public static OrobikTwsApiBridge getTwsApi() {
		return twsApi;
	}
}
