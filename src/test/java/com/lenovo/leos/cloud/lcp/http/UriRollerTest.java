package com.lenovo.leos.cloud.lcp.http;

import static org.junit.Assert.assertEquals;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriRollerTest {

    @Test
    public void failedHostIsSkippedAndRequestRerouted() {
        UriRoller roller = new UriRoller.RollingUriRoller("http://a.test/x", "http://b.test/x", "bad uri");
        assertEquals("http://b.test/x", roller.rollUri(null).toString());

        HttpGet get = new HttpGet("http://b.test/x");
        roller.rerouteRequest(get, new java.io.IOException("down"));
        assertEquals("http://a.test/x", get.getURI().toString());
        assertEquals(get.getURI(), CurrentUriHolder.getCurrentUri());
        // b.test stays faulty for every roller
        UriRoller other = new UriRoller.RollingUriRoller("http://b.test/x", "http://c.test/x");
        assertEquals("http://c.test/x", other.rollUri(null).toString());
    }
}
