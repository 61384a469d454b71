/*
 * Runs one web request on an AsyncTask background thread and passes the JSON string to
 * onPostExecute.
 */
package com.lenovo.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class WebServiceTask extends AsyncTask {
	
	protected Context context;
	
	public WebServiceTask(Context context){
		this.context = context;	
		Log.v("LenovoServiceSupport", "LenovoServiceSupport version is v2.0");
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return requestJson((RequestParams[])params);
	}
	
	protected String requestJson(RequestParams... requestParams){
		String json = null;
		if(requestParams[0] != null) {
			json = WebServiceClient.getInstance().request(requestParams[0]);
		}
		return json;
	}
}
