/*
 * Holds one tracked result, stamped with its creation time in milliseconds. BaseTracker compares
 * that stamp with the network snapshot's to decide whether to probe again.
 */
package com.lenovo.leos.cloud.lcp.tracking;

public class TrackInfo {

	private String event;
	private int resultCode;
	private int cost;
	private int number;
	private long timestamp = System.currentTimeMillis();
	private String url, errorMessage;
	
	public TrackInfo(String event, int resultCode,
			int cost, int number, String urlStr, String rootCauseMsg) {
		this.event = event;
		this.resultCode = resultCode;
		this.cost = cost;
		this.number = number;
		this.url = urlStr;
		this.errorMessage = rootCauseMsg;
	}
	

	
	public String getUrl() {
		return url;
	}
	
	
	public String getEvent() {
		return event;
	}
	public int getResultCode() {
		return resultCode;
	}
	public int getCost() {
		return cost;
	}
	/**
	 * The count is kept as an int and turned into decimal text for the dataNumber parameter.
	 */
	public String getNumberText() {
		return String.valueOf(number);
	}
	
	public long getTimestamp(){
		return timestamp;
		
	}



	public String getErrorMessage() {
		return errorMessage;
	}
	
}
