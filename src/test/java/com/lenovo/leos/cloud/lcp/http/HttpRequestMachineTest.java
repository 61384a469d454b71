package com.lenovo.leos.cloud.lcp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.http.exception.ServerErrorException;
import com.lenovo.leos.cloud.lcp.http.exception.UnauthorizedException;
import com.lenovo.leos.cloud.lcp.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestMachineTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudTestEnv.start();
    }

    @Test
    public void retriesOnTheOtherAddressWhenOneIsDown() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/pimapi/";
        closed.close();
        // the roller starts from the last address
        HttpRequest2 request = new HttpRequest2(new String[] { server.getUrl() + "/pimapi/", dead }, "checknetwork");
        assertEquals("pimapiok", new HttpRequestMachine().getText(request));
    }

    @Test
    public void unauthorizedRefreshesTheTicketOnce() throws Exception {
        String[] netdisk = ServerAddresses.getNetdiskAddresses();
        assertTrue(netdisk[0].startsWith(server.getUrl()));
        HttpRequest2 request = new HttpRequest2(netdisk, "v2/queryspace", LcpCore.getInstance().getLenovoId(),
                "contact.cloud.example");
        server.expireTickets();
        JSONObject space = new JSONObject(new HttpRequestMachine().getText(request));
        assertEquals(server.quota, space.getLong("max"));

        // a fixed ticket can't be renewed: the 401 reaches the caller
        String ticket = LcpCore.getInstance().getLenovoId().getServiceTicket("contact.cloud.example");
        server.expireTickets();
        try {
            new HttpRequestMachine().getText(new HttpRequest2(netdisk, "v2/queryspace", ticket));
            fail();
        } catch (UnauthorizedException expected) {
        }
    }

    @Test
    public void serverErrorBecomesItsException() throws Exception {
        try {
            new HttpRequestMachine().postText(
                    new HttpRequest2(ServerAddresses.getActiveAddresses(), "v2/terminalconfig"), "not json");
            fail();
        } catch (ServerErrorException expected) {
            assertEquals(500, expected.getStatusCode());
        }
    }

    @Test
    public void gzipBodiesBothWays() throws Exception {
        // ?ys=true: raw gzip body out and back, no Content-Encoding
        byte[] reply = new HttpRequestMachine().postBinary(
                new HttpRequest2(ServerAddresses.getActiveAddresses(), "v2/terminalconfig?ys=true"),
                GzipUtil.gzip("{\"device_id\":\"d\"}".getBytes("UTF-8")));
        JSONObject config = new JSONObject(new String(GzipUtil.gunzipBytes(reply), "UTF-8"));
        assertEquals(0, config.getInt("result"));
        assertEquals(4, config.getJSONArray("auto_config").length());

        // Content-Encoding: gzip is undone by the machine
        HttpRequestMachine machine = new HttpRequestMachine();
        machine.setInterceptor(new HttpRequestMachine.RequestInterceptor() {
            @Override
            public boolean shouldRetry(HttpRequestBase request, Exception reason) {
                request.setHeader("Accept-Encoding", "gzip");
                return false;
            }

            @Override
            public void onResponse(HttpRequestBase request, HttpResponse response) {
                assertEquals("gzip", response.getFirstHeader("Content-Encoding").getValue());
            }
        });
        assertEquals("pimapiok", machine.getText(new HttpRequest2(ServerAddresses.getPimAddresses(), "checknetwork")));
    }
}
