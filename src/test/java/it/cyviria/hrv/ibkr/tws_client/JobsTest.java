/*
 * Runs the program's main entry end to end against local web and TWS services, in a fixed order
 * because each test leaves state the next one uses: startup login, trade sync, reconnect, logout,
 * dashboard login and connection, login retry, order collection and the tray menu. Before main,
 * the properties file and the keyring are filled so the program starts as with saved credentials.
 * Helpers find Swing controls by their position in the dashboard's component tree and act on them
 * on the event thread, while await polls conditions that background threads make true.
 */
package it.cyviria.hrv.ibkr.tws_client;

import static it.cyviria.hrv.ibkr.tws_client.StandIns.await;
import static it.cyviria.hrv.ibkr.tws_client.StandIns.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;

import it.cyviria.hrv.ibkr.tws_client.gui.DashboardGui;
import it.cyviria.hrv.ibkr.tws_client.gui.OrobikTwsClientTrayGui;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the program, started as its users start it (saved credentials, the stand-ins up),
 * one after the other: they share the runner's state.
 */
@TestMethodOrder(OrderAnnotation.class)
class JobsTest {
	/**
	 * The properties file the program reads and writes, under the copied cfg folder; props() reads
	 * it back to check what was saved.
	 */
	private static final File PROPS = new File(StandIns.WORK, "cfg/traderistic.properties");
	/**
	 * Indexes into the dashboard's buttons (LOGIN, CONNECT) and text fields (USER, PASSWORD,
	 * PORT), counted in the depth-first order in which all() visits components; they change
	 * meaning if the dashboard's layout does.
	 */
	private static final int LOGIN = 0, CONNECT = 1, USER = 0, PASSWORD = 1, PORT = 2;
	private static Keyring keyring;
	/**
	 * Built in test 4 and used by the dashboard tests after it.
	 */
	private static DashboardGui dash;

	@BeforeAll
	static void start() throws Exception {
		// Must come first: it sets hrv.baseUrl, which has to be in place before the dealer class
		// loads.
		StandIns.start();
		Properties p = new Properties();
		// The local TWS port, so the first connection made by main succeeds.
		p.setProperty("port", String.valueOf(StandIns.TWS_PORT));
		p.setProperty("clientId", "0");
		p.setProperty("userId", "demo");
		try (Writer w = new FileWriter(PROPS)) {
			p.store(w, null);
		}
		// The password saved under service Traderistic for user demo matches the userId written
		// above, so main can log in without the dashboard.
		keyring = Keyring.create();
		keyring.setPassword("Traderistic", "demo", "demo123");
		// So code that builds paths from user.dir finds the copied cfg and data rather than the
		// project's.
		System.setProperty("user.dir", StandIns.WORK.getPath());
		OrobikTwsClientRunner.main(new String[0]);
	}

	@Test
	@Order(1)
	void startLogsInWithSavedCredentialsAndConnects() throws Exception {
		// Asserted at once, so login has to be done when main returns; the TWS connection
		// completes later and is awaited.
		assertTrue(OrobikTwsClientRunner.getWebApi().isUserAuth());
		await("TWS connected", 10_000, () -> OrobikTwsClientRunner.getTwsApi().isConnectionActive());
	}

	@Test
	@Order(2)
	void tradeSyncPostsEachExecutionOnceWithCommission() throws Exception {
		// Only lines with execIds starting 0000e0d5 count, via trades(); waiting for exactly three
		// means each seeded execution is posted once.
		await("3 trades posted", 15_000, () -> trades().size() == 3);
		// The commission is joined to its execution before the post.
		assertTrue(trades().stream().anyMatch(t -> t.contains("\"symbol\":\"MSFT\"") && t.contains("\"commission\":1.02")));
		// Appends one more execution to the data file, opened in append mode, without restarting
		// anything.
		try (Writer w = new FileWriter(new File(StandIns.DATA, "executions.tsv"), true)) {
			w.write("0000e0d5.new.01.01\t20261212 10:00:00\tDU1000001\tBOT\t2\t100\t2\t1200\t20\t0\t\tISLAND\t0\t\t0\t\tIBM"
					+ "\tSTK\t8314\tUSD\tNMS\tIBM STK USD\t1.1\t0\n");
		}
		// Four, not seven: the three already sent are not posted again, only the new row.
		await("the added trade posted at the next poll", 15_000, () -> trades().size() == 4);
	}

	@Test
	@Order(3)
	void reconnectsWhenTwsComesBack() throws Exception {
		// Stopping TWS must make isConnectionActive false within 5 s, and a new service on the
		// same port must be picked up with no call from the test.
		StandIns.tws.stop();
		await("disconnected", 5_000, () -> !OrobikTwsClientRunner.getTwsApi().isConnectionActive());
		StandIns.startTws();
		await("reconnected", 15_000, () -> OrobikTwsClientRunner.getTwsApi().isConnectionActive());
	}

	@Test
	@Order(4)
	void logoutForgetsCredentialsAndDisconnects() throws Exception {
		// Built on the event thread; with a user logged in, the login button acts as logout.
		SwingUtilities.invokeAndWait(() -> dash = new DashboardGui());
		click(LOGIN);
		assertEquals("", field(USER).getText());
		assertNull(props().getProperty("userId"));
		// Logout deletes the saved password, so reading it raises PasswordAccessException.
		assertThrows(PasswordAccessException.class, () -> keyring.getPassword("Traderistic", "demo"));
		assertFalse(OrobikTwsClientRunner.getTwsApi().isConnectionActive());
	}

	@Test
	@Order(5)
	void loginFromDashboard() throws Exception {
		// Deleting the file, which must exist, checks that dashboard login works with no saved
		// properties.
		assertTrue(PROPS.delete(), "as on a first run");
		click(LOGIN);
		// Clicking with empty fields only shows a message in the first text area.
		assertEquals("Empty fields", text(0));
		login("demo", "wrong");
		assertEquals("Login Failed: Invalid credentials", text(0));
		login("demo", "demo123");
		assertEquals("Login Successful", text(0));
		assertEquals("demo", props().getProperty("userId"));
		assertEquals("demo123", keyring.getPassword("Traderistic", "demo"));
		// After a successful login the panel holding the port field is enabled.
		assertTrue(field(PORT).getParent().isEnabled());
		await("TWS connected", 10_000, () -> OrobikTwsClientRunner.getTwsApi().isConnectionActive());
	}

	@Test
	@Order(6)
	void twsConnectionFromDashboard() throws Exception {
		// Already connected, so this click disconnects: the button toggles.
		click(CONNECT);
		await("Disconnected", 5_000, () -> twsStatus().equals("Disconnected"));
		// A non-numeric port is refused before any attempt, with a message in the second text
		// area.
		type(PORT, "x");
		click(CONNECT);
		assertEquals("Invalid non numeric inputs", text(1));
		// A port just released by freePort has no listener, so the attempt fails and the 502 text
		// is shown.
		int deadPort = StandIns.freePort();
		type(PORT, String.valueOf(deadPort));
		click(CONNECT);
		await("502 shown", 10_000, () -> text(1).startsWith("Couldn't connect to TWS"));
		click(CONNECT);
		// The port is saved even though the connection to it failed.
		assertEquals(String.valueOf(deadPort), props().getProperty("port"));
		type(PORT, String.valueOf(StandIns.TWS_PORT));
		click(CONNECT);
		await("Connected", 10_000, () -> twsStatus().equals("Connected"));
		assertEquals(String.valueOf(StandIns.TWS_PORT), props().getProperty("port"));
		// No thread named pollConnectionTimer may remain once connected, so no connection poll
		// keeps running.
		await("no connection poll left", 5_000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("pollConnectionTimer")));
	}

	@Test
	@Order(7)
	void loginIsRetriedWhileTheServiceIsDown() throws Exception {
		// Logs out first, then tries to log in while the web service is down.
		click(LOGIN);
		StandIns.web.stop();
		login("demo", "demo123");
		try {
			await("the failure shown", 5_000, () -> text(0).contains("Failed to establish an internet connection"));
		} finally {
			StandIns.startWeb();
		}
		// The long wait allows for the login poll's retry; the test itself does not log in again.
		await("logged in by the retry", 70_000, () -> text(0).equals("Login Successful"));
		await("TWS connected", 10_000, () -> OrobikTwsClientRunner.getTwsApi().isConnectionActive());
	}

	@Test
	@Order(8)
	void ordersAreCollectedByPermId() throws Exception {
		// Both requests answer asynchronously, so their effect is checked through the handlers'
		// log lines.
		OrobikTwsClientRunner.getTwsApi().liveOrders();
		OrobikTwsClientRunner.getTwsApi().completedOrders();
		await("open order", 5_000, () -> logged("TwsOrdersHandler addOrder: permId= 1104"));
		await("its status", 5_000, () -> logged("orderStatus: permId=1104, updated order:"));
		await("completed order", 5_000, () -> logged("TwsCompletedOrdersHandler addOrder: permId= 1101"));
	}

	@Test
	@Order(9)
	void trayMenuIsUpWithoutItsIcon() throws Exception {
		// Removing the icon file checks that the tray is still set up without its image.
		assertTrue(new File(StandIns.WORK, "cfg/traderistic.png").delete());
		int before = SystemTray.getSystemTray().getTrayIcons().length;
		// The tray GUI is a Runnable and is run on the event thread.
		SwingUtilities.invokeAndWait(new OrobikTwsClientTrayGui());
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(before + 1, icons.length);
		// The fifth item of the tray's popup menu is Exit.
		assertEquals("Exit", icons[before].getPopupMenu().getItem(4).getLabel());
	}

	/**
	 * Reads every posted line and keeps those whose execId starts with 0000e0d5, the prefix shared
	 * by the seeded and the appended executions; an IOException fails the test.
	 */
	private static List<String> trades() {
		try {
			List<String> out = new ArrayList<>(StandIns.received());
			out.removeIf(t -> !t.contains("\"execId\":\"0000e0d5"));
			return out;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static Properties props() throws IOException {
		Properties p = new Properties();
		try (Reader r = new FileReader(PROPS)) {
			p.load(r);
		}
		return p;
	}

	private static void login(String user, String password) throws Exception {
		type(USER, user);
		type(PASSWORD, password);
		click(LOGIN);
	}

	/**
	 * doClick runs inside invokeAndWait, so the listener's work on the event thread has finished
	 * when click returns.
	 */
	private static void click(int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> all(dash, JButton.class).get(button).doClick());
	}

	private static void type(int field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field(field).setText(text));
	}

	private static JTextField field(int i) {
		return all(dash, JTextField.class).get(i);
	}

	/**
	 * Index 0 is the login message area and 1 the TWS one, by their order in the tree.
	 */
	private static String text(int area) {
		return all(dash, JTextArea.class).get(area).getText();
	}

	/**
	 * The first label reading exactly Connected or Disconnected, or empty if neither is shown yet,
	 * so await keeps polling.
	 */
	private static String twsStatus() {
		return all(dash, JLabel.class).stream().map(JLabel::getText)
				.filter(t -> t.equals("Connected") || t.equals("Disconnected")).findFirst().orElse("");
	}

	/**
	 * Depth-first, a parent before its children, in getComponents order; this order gives the
	 * index constants their meaning.
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Container) {
				out.addAll(all((Container) child, type));
			}
		}
		return out;
	}
}
