/*
 * Uploads one MMS message per call as a multipart POST to the MMS server's "backup" path. The post
 * has a JSON part with the message fields and a file part holding its exported temp file. The
 * caller supplies the HTTP machine. uploadEntity validates the entity first and returns true only
 * when the JSON reply's result is 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.backup.upload;

import android.content.Context;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.error.MmsResultException;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsEntityUploader {

	private Context context = null;
	private String actionPath = "";
	/**
	 * Running total of JSON and file bytes over every call on this instance.
	 */
	private long bytesSent = 0L;

    protected HttpRequestMachine httpClient;
    
	public MmsEntityUploader(HttpRequestMachine httpMachine){
	    this.context = ContextUtil.getContext();
	    assert context != null;
	    this.httpClient = httpMachine;
	}
	
	private void useBackupAction(){
		actionPath = "backup";
	}
	
	/**
	 * Returns false on a nonzero or unparseable reply; the parse error is logged. IOException from
	 * the post and validation exceptions reach the caller.
	 */
	public boolean uploadEntity(RequestMmsEntity rme) throws IOException{
		try {
			
			useBackupAction();
			validateEntity(rme);
	
			Charset charset = Charset.forName("UTF-8");
	        MultipartEntity multipartEntity =
	                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
	                        null,
	                        charset);
			
			// The JSON part is encoded in the platform default charset, while the multipart text
			// uses UTF-8.
			byte[] entityByes = rme.toJson().toString().getBytes(Charset.defaultCharset().name());
	    	ByteArrayBody jsonpayload = new ByteArrayBody(entityByes,"json");
	    	multipartEntity.addPart("json", jsonpayload);

	    	bytesSent += entityByes.length;
	    	
	    	File zip = new File(rme.getTmpFilepath());
	    	
	    	FileBody fileBody = new FileBody(zip, zip.getName(), "application/octet-stream", "UTF-8");
	    	multipartEntity.addPart("file", fileBody);
	    	
	    	// File.length gives 0 when the temp file is missing, so the total then counts only the
	    	// JSON.
	    	bytesSent += zip.length();
	    	
	    	LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
	    	HttpRequest2 uriHPT = new HttpRequest2(ServerAddresses.getMmsAddresses(), actionPath ,lenovoId, "contact.cloud.example");
	    	String  respString = httpClient.postEntityText(uriHPT, multipartEntity);
	    	
			JSONObject jsonResult = new JSONObject(respString);
			int result = jsonResult.optInt("result");// 0: Action Successed,  other : error
	        if(result == 0){
	            return true;
	        }

		} catch (JSONException e) {
			LogUtil2.logError(e);
		}
		return false;
	}
	
	/**
	 * Each failed check throws code 9. With no throws clause here, MmsResultException has to be
	 * unchecked, so it passes through uploadEntity's JSONException catch.
	 */
	private void validateEntity(RequestMmsEntity rme){
		if(StringUtil.isEmpty(rme.getAddress())){
			throw new MmsResultException(9,"address is empty");
		}
		
		if(rme.getDate() == 0){
			throw new MmsResultException(9,"date is 0");
		}
		
		if(StringUtil.isEmpty(rme.getTmpFilepath())){
			throw new MmsResultException(9,"tmpFIlepath is empty");
		}
	}
}
