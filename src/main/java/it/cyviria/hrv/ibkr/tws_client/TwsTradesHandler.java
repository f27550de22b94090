/*
 * Collects execution reports from the TWS API controller and forwards newly seen trades to the web
 * backend. Each tradeReport builds a TwsTrade and stores it by trade key; a key seen for the first
 * time also queues the trade in newTradeList. commissionReport attaches commission and realized
 * PnL to the stored trade for its key. At tradeReportEnd the queued trades are sent through
 * OrobikWebApiDealer and dropped only if the send returns true, so a failed batch goes out again
 * with the next one. The per-batch list and commission count are then reset, while tradeMap keeps
 * every key.
 */
package it.cyviria.hrv.ibkr.tws_client;

import com.ib.client.CommissionReport;
import com.ib.client.Contract;
import com.ib.client.Execution;
import com.ib.controller.ApiController;

import it.cyviria.hrv.dto.twsclient.TwsTrade;
import it.cyviria.hrv.ibkr.tws_client.web_api.OrobikWebApiDealer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwsTradesHandler implements ApiController.ITradeReportHandler {
	
	private Logger logger = LoggerFactory.getLogger(TwsTradesHandler.class);
	
	private List<TwsTrade> tradeList = new ArrayList<>();
	/**
	 * Survives tradeReportEnd, so a key reported again in a later batch is not queued twice; a
	 * repeat replaces the stored trade, while the first object stays in newTradeList.
	 */
	private Map<String, TwsTrade> tradeMap = new HashMap<>();
	private List<TwsTrade> newTradeList = new ArrayList<>();
	/**
	 * Commission reports counted since the last tradeReportEnd, used only in its log line.
	 */
	private int ncomm=0;
	
	private OrobikWebApiDealer webApi;

	public TwsTradesHandler(OrobikWebApiDealer webApi) {
		this.webApi=webApi;
	}

	@Override
	public void tradeReport(String tradeKey, Contract contract, Execution execution) {
		
		if (tradeKey==null) {
			logger.warn("tradeReport: null tradeKey. contract="+contract+", execution="+execution);
			return;		
		}
		
		TwsTrade trade = buildTwsTrade(tradeKey, execution, contract);
		// put returns the previous value, so null means the key is new and the trade is queued for
		// sending.
		if (tradeMap.put(tradeKey, trade)==null) { // if null tradeKey not already inserted
			newTradeList.add(trade);
			logger.debug("tradeReport: new trade: "+trade.toString());
		}
			
		logger.trace("tradeReport: trade: "+trade.toString());
		
		tradeList.add(trade);
	}

	@Override
	public void commissionReport(String tradeKey, CommissionReport commissionReport) {
		ncomm++;
		logger.trace("commissionReport: tradeKey="+tradeKey+", execId="+commissionReport.execId()
		+", commission="+commissionReport.commission()+", realizedPnL="+commissionReport.realizedPNL());
		
		TwsTrade tr = tradeMap.get(tradeKey);
		if (tr!=null) {
			// Double.MAX_VALUE becomes null. A commission for a tradeKey with no stored trade is
			// counted but otherwise ignored.
			tr.setCommission(commissionReport.commission()==Double.MAX_VALUE?null:commissionReport.commission());
			tr.setRealizedPnl(commissionReport.realizedPNL()==Double.MAX_VALUE?null:commissionReport.realizedPNL());
		}
	}

	@Override
	public void tradeReportEnd() {
		logger.debug("tradeReportEnd. trades="+tradeList.size()+", commissions="+ncomm);
		// send new trades to backend, keep them for retry if sending fails
		if (newTradeList.size()>0) {
			logger.debug("tradeReportEnd. newTrades="+newTradeList.size());
			if (webApi.sendNewTrades(newTradeList)) newTradeList.clear();
		}
		
		// Only the per-batch list and counter reset here; tradeMap and any unsent new trades carry
		// over to the next batch.
		tradeList.clear();
		ncomm=0;
	}
	
	
	public static TwsTrade buildTwsTrade(String tradeKey, Execution trade, Contract contract) {
		TwsTrade out = new TwsTrade();
		
		// trade key
		out.setTradeKey(tradeKey);
				
		// trade info
		out.setTime(trade.time());
		out.setAccount(trade.acctNumber());
		out.setModelCode(trade.modelCode());
		out.setAction(trade.side());
		// Quantity, price and cumQty map Double.MAX_VALUE to null, so the trade carries no value
		// rather than that number.
		out.setQuantity(trade.shares()==Double.MAX_VALUE?null:trade.shares());
		out.setPrice(trade.price()==Double.MAX_VALUE?null:trade.price());
		out.setExecId(trade.execId());
		out.setPermId(trade.permId());
		out.setClientId(trade.clientId());
		out.setOrderId(trade.orderId());
		out.setOrderRef(trade.orderRef());
		out.setCumQty(trade.cumQty()==Double.MAX_VALUE?null:trade.cumQty());
		out.setExchange(trade.exchange());
		out.setLiquidation(trade.liquidation());
		out.setEvRule(trade.evRule());
		out.setEvMultiplier(trade.evMultiplier());
				
		// contract
		out.setDescription(contract.description());
		out.setSecType(contract.getSecType());
		out.setConid(contract.conid());
		out.setSymbol(contract.symbol());
		out.setTradingClass(contract.tradingClass());
		out.setCurrency(contract.currency());
		
		return out;
	}

}
