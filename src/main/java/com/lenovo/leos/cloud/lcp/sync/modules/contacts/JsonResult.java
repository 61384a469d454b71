/*
 * Abstract base for results backed by a JSON object: subclasses fill the protected json, toBytes
 * encodes the toString text, and getResult reads its integer result key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class JsonResult {
    protected JSONObject json = new JSONObject();
    
    public byte[] toBytes() {
        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset, and a failure there too throws
            // IllegalStateException.
            try {
                bytes = val.getBytes(Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e1) {
                throw new IllegalStateException(e1);
            }
        }
        return bytes;
    }
    
    public int getResult(){
        return json.optInt("result");
    }
    
    public interface ResultCallback{
        boolean onResult(Bundle content);
    }

}
