package it.cyviria.hrv.dto.twsclient;

import java.util.List;

/**
 * Body JSON dell'invio dei trades di un utente.
 */
public class TwsClientTrades {

	private String userId;
	private List<TwsTrade> trades;

	/**
	 * There are no getters, so JsonUtils writes this object from its fields.
	 */
	public TwsClientTrades(String userId, List<TwsTrade> trades) {
		this.userId = userId;
		this.trades = trades;
	}
}
