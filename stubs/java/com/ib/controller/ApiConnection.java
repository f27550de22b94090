// Replacement of TWS's Java API, written for this project from its callers (stubs/, see README.md):
// not the real library.
package com.ib.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The socket to TWS. The wire format: one message a line, its fields separated by tabs; the first
 * field names the message, the second is the request id where there is one, the rest are
 * name=value pairs.
 */
public class ApiConnection {
	public interface ILogger {
		void log(String str);
	}

	private static final int CONNECT_TIMEOUT = 5000;
	private final ILogger m_inLogger;
	private final ILogger m_outLogger;
	private Socket m_socket;
	private Writer m_out;

	ApiConnection(ILogger inLogger, ILogger outLogger) {
		m_inLogger = inLogger;
		m_outLogger = outLogger;
	}

	public synchronized boolean isConnected() {
		return m_socket != null && !m_socket.isClosed();
	}

	synchronized BufferedReader open(String host, int port) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		m_socket = socket;
		m_out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	synchronized void send(String... fields) throws IOException {
		if (!isConnected()) {
			throw new IOException("not connected");
		}
		String line = String.join("\t", fields);
		m_outLogger.log(line);
		m_out.write(line + "\n");
		m_out.flush();
	}

	String readLine(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line != null) {
			m_inLogger.log(line);
		}
		return line;
	}

	synchronized void close() {
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
				// closed anyway
			}
			m_socket = null;
		}
	}
}
