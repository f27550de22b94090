/*
 * Starts a local web service and a local TWS service once per JVM, in a static initializer, on
 * free ports, with a temporary directory holding copies of cfg and the sample data. The web base
 * URL goes into the hrv.baseUrl system property before the dealer can read it, and every log event
 * is kept in LOG so tests can check what the program logged. Both test classes call start() first,
 * and restarting either service reuses the same port, so the program can reconnect.
 */
package it.cyviria.hrv.ibkr.tws_client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.LoggerFactory;

import standin.TwsStandIn;
import standin.WebServiceStandIn;

/**
 * The stubs' stand-ins for the tests, on free loopback ports, with a working directory of their own;
 * the dealer is pointed at the web one before its class loads. Also keeps what is logged.
 */
final class StandIns {
	static final File WORK;
	static final File DATA;
	static final File TRADES;
	static final int WEB_PORT;
	static final int TWS_PORT;
	/**
	 * A CopyOnWriteArrayList because the program's threads append events while tests stream over
	 * it.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<>();
	static WebServiceStandIn web;
	static TwsStandIn tws;

	static {
		try {
			// Tests delete and append files here, so they work on copies and leave the project's
			// own cfg and data as they are.
			WORK = Files.createTempDirectory("tws-client").toFile();
			DATA = new File(WORK, "data");
			copy(new File("cfg"), new File(WORK, "cfg"));
			copy(new File("stubs/data"), DATA);
			TRADES = new File(WORK, "received_trades.jsonl");
			// Fixed for the whole run: restarts of either service bind the same port.
			WEB_PORT = freePort();
			TWS_PORT = freePort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Set before the services start and before any test uses the dealer class.
		System.setProperty("hrv.baseUrl", "http://localhost:" + WEB_PORT + WebServiceStandIn.BASE);
		startWeb();
		startTws();
		// Each event is kept as logger name, a space and the formatted message; logged() matches
		// substrings of that.
		AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
			@Override
			protected void append(ILoggingEvent e) {
				LOG.add(e.getLoggerName() + " " + e.getFormattedMessage());
			}
		};
		appender.start();
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(appender);
	}

	/** Loads this class: the stand-ins run and the dealer's base URL is set. */
	static void start() {
	}

	static void startWeb() {
		try {
			web = new WebServiceStandIn(WEB_PORT, 3600, new File(DATA, "users.properties"), TRADES);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void startTws() {
		try {
			tws = new TwsStandIn(TWS_PORT, DATA).start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static List<String> received() throws IOException {
		// No file yet means no trade posted: an empty list, not an error.
		return TRADES.isFile() ? Files.readAllLines(TRADES.toPath()) : List.of();
	}

	static boolean logged(String text) {
		return LOG.stream().anyMatch(l -> l.contains(text));
	}

	/**
	 * Polls every 100 ms until the condition holds or the time runs out, then asserts it once
	 * more, so a condition met at the last check still passes and a failure names what was
	 * awaited.
	 */
	static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed on return, so nothing listens
	 * there, which is why tests also use it as a dead port.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Copies one level only: for a subfolder, Files.copy creates an empty folder and leaves out
	 * its contents.
	 */
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			Files.copy(f.toPath(), Path.of(to.getPath(), f.getName()));
		}
	}
}
