/*
 * An IOException subtype with an optional message, so code that catches IOException catches it
 * too.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

import java.io.IOException;

public class ServerException2 extends IOException {
    public ServerException2() {
    	super();
    }

    public ServerException2(String msg) {
        super(msg);
    }
}
