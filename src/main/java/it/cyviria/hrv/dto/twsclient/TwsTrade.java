/*
 * Carries one execution read from TWS together with its commission, filled field by field through
 * setters and sent to the web api inside TwsClientTrades. It has no getters: its JSON comes from
 * the fields themselves, because JsonUtils lets the mapper read fields of any visibility. toString
 * lists every field and is what RulesTest compares (tradeKey=k1, commission=1.5).
 */
package it.cyviria.hrv.dto.twsclient;

/**
 * Esecuzione di un trade letta da tws, con la sua commissione, inviata alla web api.
 */
public class TwsTrade {

	/**
	 * The key the trade handler queues on: in RulesTest an execution reported again with the same
	 * key is not posted a second time.
	 */
	private String tradeKey;
	private String time;
	private String account;
	private String modelCode;
	private String action;
	/**
	 * quantity, price, cumQty, commission and realizedPnl are boxed, so they can be null and are
	 * then written as null in JSON; the int fields and evMultiplier cannot be null and default to
	 * 0.
	 */
	private Double quantity;
	private Double price;
	private String execId;
	private int permId;
	private int clientId;
	private int orderId;
	private String orderRef;
	private Double cumQty;
	private String exchange;
	private int liquidation;
	private String evRule;
	private double evMultiplier;
	private String description;
	private String secType;
	private int conid;
	private String symbol;
	private String tradingClass;
	private String currency;
	/**
	 * Set apart from the execution fields, from the commission report for the same execution; in
	 * RulesTest a trade posted after its report carries commission=1.5.
	 */
	private Double commission;
	private Double realizedPnl;

	public void setTradeKey(String tradeKey) {
		this.tradeKey = tradeKey;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public void setPermId(int permId) {
		this.permId = permId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setOrderRef(String orderRef) {
		this.orderRef = orderRef;
	}

	public void setCumQty(Double cumQty) {
		this.cumQty = cumQty;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public void setLiquidation(int liquidation) {
		this.liquidation = liquidation;
	}

	public void setEvRule(String evRule) {
		this.evRule = evRule;
	}

	public void setEvMultiplier(double evMultiplier) {
		this.evMultiplier = evMultiplier;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}

	public void setConid(int conid) {
		this.conid = conid;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setTradingClass(String tradingClass) {
		this.tradingClass = tradingClass;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setCommission(Double commission) {
		this.commission = commission;
	}

	public void setRealizedPnl(Double realizedPnl) {
		this.realizedPnl = realizedPnl;
	}

	@Override
	public String toString() {
		return "TwsTrade{"
				+ "tradeKey=" + tradeKey + ", time=" + time + ", account=" + account + ", modelCode=" + modelCode
				+ ", action=" + action + ", quantity=" + quantity + ", price=" + price + ", execId=" + execId
				+ ", permId=" + permId + ", clientId=" + clientId + ", orderId=" + orderId + ", orderRef=" + orderRef
				+ ", cumQty=" + cumQty + ", exchange=" + exchange + ", liquidation=" + liquidation + ", evRule=" + evRule
				+ ", evMultiplier=" + evMultiplier + ", description=" + description + ", secType=" + secType + ", conid=" + conid
				+ ", symbol=" + symbol + ", tradingClass=" + tradingClass + ", currency=" + currency + ", commission=" + commission
				+ ", realizedPnl=" + realizedPnl
				+ "}";
	}
}
