/*
 * Base for the JSON request and response types: subclasses supply getJson, and toString and
 * toBytes serialize it, giving "" when getJson returns null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import java.io.UnsupportedEncodingException;

public abstract class JsonPayload {

    @Override
    public String toString() {
        String json = getJson()==null?"":getJson().toString();
        return json;
    }

    public byte[] toBytes(){
        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes= val.getBytes();
        } 
        return bytes;
    }

    protected abstract Object getJson();

}
