/*
 * Holds one order read from TWS, open or completed, as a mutable bean. Setters fill it from the
 * order itself, and update then overwrites its fill figures with those of a later status message.
 * toString prints every field, in the TwsOrder{permId=...} form that the order handlers' log lines
 * show and the tests search for.
 */
package it.cyviria.hrv.dto.twsclient;

/**
 * Ordine letto da tws, aperto o completato, con lo stato dell'ultimo orderStatus.
 */
public class TwsOrder {

	/**
	 * permId is the only field with a getter; the tests show orders collected and matched by it,
	 * with a status for an unknown permId only logged.
	 */
	private int permId;
	private int clientId;
	private int orderId;
	private String account;
	private String modelCode;
	private String action;
	private double totalQuantity;
	private String cashQty;
	private String activeStartTime;
	private String activeStopTime;
	/**
	 * Written both by its setter and by update, whose filled argument replaces it.
	 */
	private double filledQuantity;
	private String completedStatus;
	private String completedTime;
	private String status;
	private String description;
	/**
	 * remaining through mktCapPrice have no setter: only update writes them, so they stay 0 or
	 * null until a status has been applied.
	 */
	private double remaining;
	private double avgFillPrice;
	private double lastFillPrice;
	private String whyHeld;
	private double mktCapPrice;

	public int getPermId() {
		return permId;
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

	public void setAccount(String account) {
		this.account = account;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public void setCashQty(String cashQty) {
		this.cashQty = cashQty;
	}

	public void setActiveStartTime(String activeStartTime) {
		this.activeStartTime = activeStartTime;
	}

	public void setActiveStopTime(String activeStopTime) {
		this.activeStopTime = activeStopTime;
	}

	public void setFilledQuantity(double filledQuantity) {
		this.filledQuantity = filledQuantity;
	}

	public void setCompletedStatus(String completedStatus) {
		this.completedStatus = completedStatus;
	}

	public void setCompletedTime(String completedTime) {
		this.completedTime = completedTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Aggiorna l'ordine con i valori di un orderStatus di tws.
	 */
	public void update(String status, double filled, double remaining, double avgFillPrice, double lastFillPrice,
			String whyHeld, double mktCapPrice) {
		// Every argument overwrites its field, with no merging or checks, so a later status fully
		// replaces the figures of an earlier one; status is the same field that setStatus writes.
		this.status = status;
		this.filledQuantity = filled;
		this.remaining = remaining;
		this.avgFillPrice = avgFillPrice;
		this.lastFillPrice = lastFillPrice;
		this.whyHeld = whyHeld;
		this.mktCapPrice = mktCapPrice;
	}

	@Override
	public String toString() {
		// Fields print in declaration order and a null String prints as null, so unset values show
		// plainly in the log.
		return "TwsOrder{"
				+ "permId=" + permId + ", clientId=" + clientId + ", orderId=" + orderId + ", account=" + account
				+ ", modelCode=" + modelCode + ", action=" + action + ", totalQuantity=" + totalQuantity + ", cashQty=" + cashQty
				+ ", activeStartTime=" + activeStartTime + ", activeStopTime=" + activeStopTime + ", filledQuantity=" + filledQuantity + ", completedStatus=" + completedStatus
				+ ", completedTime=" + completedTime + ", status=" + status + ", description=" + description + ", remaining=" + remaining
				+ ", avgFillPrice=" + avgFillPrice + ", lastFillPrice=" + lastFillPrice + ", whyHeld=" + whyHeld + ", mktCapPrice=" + mktCapPrice
				+ "}";
	}
}
