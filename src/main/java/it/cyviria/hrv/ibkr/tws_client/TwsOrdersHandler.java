/*
 * Tracks live orders reported by the TWS API controller, keyed by permanent id. openOrder turns
 * each reported order into a TwsOrder and stores it only the first time its permId appears. Later
 * orderStatus callbacks look the order up by permId and update it in place, so a status for an
 * order not yet opened is only logged. Errors with a positive order id are logged. clear() empties
 * both collections, so a fresh round of callbacks starts from nothing.
 */
package it.cyviria.hrv.ibkr.tws_client;

import com.ib.client.Contract;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;
import com.ib.controller.ApiController;

import it.cyviria.hrv.dto.twsclient.TwsOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwsOrdersHandler implements ApiController.ILiveOrderHandler {

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	private List<TwsOrder> orderList = new ArrayList<>();
	
	/**
	 * Index by permId over the same TwsOrder objects held in orderList; addOrder always puts each
	 * order into both, so they stay in step.
	 */
	private Map<Integer,TwsOrder> orderMap = new HashMap<>();

	@Override
	public void openOrder(Contract contract, Order order, OrderState orderState) {
		TwsOrder twsor = buildTwsOrder(order, orderState, contract);
		logger.debug("openOrder: twsOrder: "+twsor.toString());
		// A repeated openOrder for a known permId is dropped: the stored object keeps its first
		// snapshot and changes afterwards only through orderStatus.
		if (orderMap.get(order.permId())==null) {
			addOrder(twsor);
		}
	}

	@Override
	public void orderStatus(int orderId, OrderStatus status, double filled, double remaining, double avgFillPrice,
			int permId, int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
		TwsOrder ord = orderMap.get(permId);
		if (ord!=null) {
			ord.update(status==null?null:status.name(), filled, remaining, avgFillPrice, lastFillPrice, whyHeld, mktCapPrice);
			logger.debug("orderStatus: permId="+permId+", updated order:"+ord.toString());
		} else {
			logger.warn("orderStatus: order not found in prev saved list. permId="+permId);
		}
	}

	@Override
	public void handle(int orderId, int errorCode, String errorMsg) {
		if (orderId>0) logger.warn("handle: orderId="+orderId+", errorCode="+errorCode+", errorMsg="+errorMsg);
	}

	@Override
	public void openOrderEnd() {
		logger.debug("openOrdersEnd");
	}

	
	public static TwsOrder buildTwsOrder(Order order, OrderState state, Contract contract) {
		TwsOrder out = new TwsOrder();
		
		// order info
		out.setPermId(order.permId());
		out.setClientId(order.clientId());
		out.setOrderId(order.orderId());
		out.setAccount(order.account());
		out.setModelCode(order.modelCode());
		out.setAction(order.action()==null?null:order.action().name());
		out.setTotalQuantity(order.totalQuantity());
		// A cashQty of Double.MAX_VALUE is stored as an empty string instead of a number; any
		// other value becomes its decimal text.
		out.setCashQty(order.cashQty()==Double.MAX_VALUE?"":String.valueOf(order.cashQty()));
		out.setActiveStartTime(order.activeStartTime());
		out.setActiveStopTime(order.activeStopTime());
		out.setFilledQuantity(order.filledQuantity());
		
		// order status
		out.setCompletedStatus(state.completedStatus());
		out.setCompletedTime(state.completedTime());
		out.setStatus(state.getStatus());
		
		// contract
		out.setDescription(contract.description()); 
		
		return out;
	}

	private void addOrder(TwsOrder order) {
		logger.debug("addOrder: permId= "+order.getPermId());
		orderList.add(order);
		orderMap.put(order.getPermId(), order);
	}

	public void clear() {
		orderList.clear();
		orderMap.clear();
	}

}
