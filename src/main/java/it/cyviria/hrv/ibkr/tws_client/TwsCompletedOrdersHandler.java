/*
 * Collects the completed orders that TWS reports through the ApiController callback. Each report
 * is converted by TwsOrdersHandler.buildTwsOrder() and stored twice: appended to a list and put
 * into a map keyed by permId. clear() empties both together.
 */
package it.cyviria.hrv.ibkr.tws_client;

import com.ib.client.Contract;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.controller.ApiController;

import it.cyviria.hrv.dto.twsclient.TwsOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the completed orders returned by TWS.
 */
public class TwsCompletedOrdersHandler implements ApiController.ICompletedOrdersHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Keeps every report in arrival order, including repeated reports for the same permId.
	 */
	private List<TwsOrder> complOrderList = new ArrayList<>();
	/**
	 * Keyed by the boxed permId; it holds only the latest report per order.
	 */
	private Map<Integer, TwsOrder> complOrderMap = new HashMap<>();

	@Override
	public void completedOrder(Contract contract, Order order, OrderState orderState) {
		TwsOrder twsor = TwsOrdersHandler.buildTwsOrder(order, orderState, contract);
		logger.debug("completedOrder: twsOrder: " + twsor.toString());
		// A new permId is added; one already in the map is updated with the latest report.
		addOrder(twsor);
	}

	@Override
	public void completedOrdersEnd() {
		logger.debug("completedOrdersEnd");
	}

	private void addOrder(TwsOrder order) {
		logger.debug("addOrder: permId= " + order.getPermId());
		complOrderList.add(order);
		complOrderMap.put(order.getPermId(), order);
	}

	public void clear() {
		complOrderList.clear();
		complOrderMap.clear();
	}

}
