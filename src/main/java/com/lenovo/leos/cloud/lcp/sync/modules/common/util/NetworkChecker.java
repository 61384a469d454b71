/*
 * Probes the PIM server with a checknetwork request and reports whether it answered. A 200 reply
 * counts only when its body is empty or contains pimapiok in any letter case. A
 * ClientErrorException also counts as reachable, while host, socket and other I/O failures give
 * false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.exception.ClientErrorException;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;

public final class NetworkChecker {
    public static boolean isServerReachable() {
        boolean ok = false;
        try{
            LogUtil2.logDebug("NetWorkUtil", "start checknetwork");
            HttpRequestMachine requestMachine = new HttpRequestMachine();
            HttpRequest2 request = new HttpRequest2(ServerAddresses.getPimAddresses(), "checknetwork");
            HttpResponse response = requestMachine.sendGet(request);
            if (response != null && response.getStatusLine().getStatusCode() == 200) { // an empty body also counts as reachable
                String body = IoUtil.readString2(AndroidHttpClient.getUngzippedContent(response.getEntity()));
                // Lower-casing with Locale.ENGLISH keeps the match independent of the device
                // locale, so a body containing PimApiOK still matches.
                if(TextUtils.isEmpty(body) || body.toLowerCase(Locale.ENGLISH).contains("pimapiok")) {
                    ok = true;
                }
            } else {
                // Any other status leaves ok false; the response text is still read through the
                // request machine.
                HttpRequestMachine.readResponseText(response);
            }
        }catch (ClientErrorException e) {
            // the server answered, so it is reachable
            ok = true;
        } catch (UnknownHostException e) {
        } catch (SocketException e) {
        }catch (IOException e) {
        }
        // Runtime exceptions are not caught and reach the caller.
        return ok;
    }
}
