package it.cyviria.hrv.ibkr.tws_client;

/**
 * Valori di default della connessione a tws.
 */
public interface ITwsConnectionConfiguration {

	String getDefaultHost();

	/**
	 * The port is returned as text, like the other default values here.
	 */
	String getDefaultPort();

	String getDefaultConnectOptions();
}
