/*
 * Parses the server's checksum reply and walks its "server_modify" and "client_modify" id arrays
 * through a caller-supplied Visitor, which can stop the walk early; getResult reads the status
 * code.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse extends JsonPayload {

    JSONObject response = null;

    public ChecksumResponse(String checkSumResponse) throws JSONException {
        response = new JSONObject(checkSumResponse);
    }

    /**
     * Each element is read with optLong, so a non-numeric entry reaches the visitor as 0; a false
     * return from visit ends the loop.
     */
    public void visitServerModified(Visitor visitor) {
        JSONArray serverModifyData = response.optJSONArray("server_modify");
        int len = serverModifyData.length();
        if (len!=0) {
            for(int i=0;i<len;i++){
                Long sid = serverModifyData.optLong(i);
                if(!visitor.visit(sid)){
                    break;
                }
            }
        }
    }

    public void visitClientModified(Visitor visitor) {
        JSONArray clientModifyData = response.optJSONArray("client_modify");
        int len = clientModifyData.length();
        if (len!=0) {
            for(int i=0;i<len;i++){
                Long sid = clientModifyData.optLong(i);
                if(!visitor.visit(sid)){
                    break;
                }
            }
        }
    }

    public int getResult() {
        // Falls back to 2 when "result" is absent.
        return response.optInt("result", 2);
    }

    @Override
    protected Object getJson() {
        return response;
    }
    
    public interface Visitor{
        boolean visit(Long sid);
    }

}
