package com.lenovo.leos.cloud.lcp.auth;

import com.lenovo.leos.cloud.lcp.http.Endpoint;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

/**
 * Where the object storage service is reached: the rdisk003 addresses.
 */
public class Config {
    public static final Config DEFAULT = new Config();

    private UriRoller iocosUri;

    public synchronized UriRoller getIocosUri() {
        if (iocosUri == null) {
            reload();
        }
        return iocosUri;
    }

    /**
     * Looks the addresses up again, e.g. after the account or the server setting changed.
     */
    public synchronized void reload() {
        iocosUri = new Endpoint(ServerAddresses.getDisk3Addresses());
    }
}
