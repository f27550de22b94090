package it.cyviria.hrv.ibkr.tws_client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parametri di configurazione della connessione a tws usati da
 * OrobikTwsApiBridge.
 *
 */
public class OrobikTwsConnectionConfiguration implements ITwsConnectionConfiguration {

	private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	private final String defPort = "7497";
	private final String defHost = "127.0.0.1";
	private final String defConnectOptions = null;
	private final int defClientId = 0;
	/**
	 * Parsed from defPort, so the numeric and string defaults always agree.
	 */
	private int port = Integer.parseInt(defPort);
	private String host = defHost;
	private int clientId = defClientId;
	private String connectOptions = defConnectOptions;
	/**
	 * Kept in step with port for saving; it changes only after a successful parse.
	 */
	private String strPort = defPort;
	private String strClientId = Integer.toString(defClientId);

	public OrobikTwsConnectionConfiguration() {
	}

	public OrobikTwsConnectionConfiguration(String port, String clientId) {
		try {
			// For example, "7496" sets 7496 and "7496"; "abc" or null throws NumberFormatException
			// before strPort is assigned, so both stay at 7497 and "7497".
			this.port = Integer.parseInt(port);
			this.strPort = port;
		} catch (NumberFormatException e) {
			logger.warn("<init>:invalid port=" + port + ", fallback to default port=" + this.port + ". Exception=" +
					e.getMessage());
		}
		try {
			this.clientId = Integer.parseInt(clientId);
			this.strClientId = clientId;
		} catch (NumberFormatException e) {
			logger.warn("<init>:invalid clientId=" + clientId + ", fallback to default clientId=" + this.clientId +
					". Exception=" + e.getMessage());
		}
		
		logger.info("<init>: host=" + host + ", port=" + this.port + ", clientId="
				+ this.clientId + ", connectionOptions=" + connectOptions);
	}

	/**
	 * No range check is made; the string forms are derived from the given ints.
	 */
	public OrobikTwsConnectionConfiguration(int port, int clientId) {
		this.port = port;
		this.clientId = clientId;
		this.strPort = Integer.toString(port);
		this.strClientId = Integer.toString(clientId);

		logger.info("<init>: host=" + host + ", port=" + this.port + ", clientId=" + this.clientId + ", connectionOptions="
				+ connectOptions);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getClientId() {
		return clientId;
	}

	public String getConnectOptions() {
		return connectOptions;
	}

	public String getPortAsString() {
		return strPort;
	}

	public String getClientIdAsString() {
		return strClientId;
	}

	@Override
	public String getDefaultHost() {
		return defHost;
	}

	@Override
	public String getDefaultPort() {
		return defPort;
	}

	@Override
	public String getDefaultConnectOptions() {
		return defConnectOptions;
	}

	@Override public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.
		append("{").
		append("host:").append(host).append(";").
		append("port:").append(port).append(";").
		append("clientId:").append(clientId).append(";").
		append("}");
		return sb.toString();
	}
}
