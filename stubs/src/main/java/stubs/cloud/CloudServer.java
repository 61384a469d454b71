package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the sync SDK's cloud servers (the maker's, not available): one HTTP server on
 * 127.0.0.1 with a path prefix per service, as ServerAddresses names them. It answers the
 * directory lookup of the sign-in stand-in (/lds/addresses?sid=), issues and checks service
 * tickets (/lenovoid/st), and serves the core endpoints: /pimapi/checknetwork,
 * /active/v2/terminalconfig, /netdisk/v2/queryspace and the object store (/v2/...). Later modules
 * add their own prefix with {@link #addService}. start() points the system property
 * "lcp.server.url", and the tracker's probe addresses ("lcp.probe.*"), at it.
 */
public class CloudServer {

    /** One service under a prefix. */
    public interface Service {
        void handle(Call call) throws Exception;
    }

    /** Thrown by a service to answer with an HTTP error status. */
    public static class HttpError extends Exception {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Map<String, String> PREFIXES = new HashMap<String, String>();

    static {
        String[][] sids = { { "rpim001", "/pimapi/" }, { "rpms001", "/smsapi/" }, { "rmms001", "/mmsapi/" },
                { "rpca001", "/appapi/" }, { "rpcp001", "/photoapi/" }, { "rpdo001", "/docapi/" },
                { "rpat001", "/active/" }, { "rpng001", "/netdisk/" }, { "rpcf001", "/fileapi/" },
                { "rpcd002", "/calapi/" }, { "rpco001", "/appconfig/" }, { "rdisk001", "" },
                { "rdisk002", "" }, { "rdisk003", "" } };
        for (String[] s : sids) {
            PREFIXES.put(s[0], s[1]);
        }
    }

    private final HttpServer http;
    private final String url;
    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> autoConfig = new TreeMap<String, JSONObject>();
    /** Bytes each user may store. */
    public volatile long quota = 5L << 30;
    final ObjectStore store = new ObjectStore(this);
    /** The calendar service (/calapi/): events, birthdays and reminders per user. */
    public final CalendarService calendar = new CalendarService();
    /** The contact service (/pimapi/v4/, /pimapi/v5/): contacts, groups and their photos per user. */
    public final ContactService contacts = new ContactService();
    /** The SMS and call-history service (/smsapi/): messages and calls per user. */
    public final SmsService sms = new SmsService();
    /** The MMS service (/mmsapi/): messages and their parts per user. */
    public final MmsService mms = new MmsService();
    /** The profile service (/appconfig/): settings and Wi-Fi profiles per user. */
    public final AppConfigService appConfig = new AppConfigService(this);
    /** The app backup service (/appapi/): apks once, and each user's backed-up apps. */
    public final AppService apps = new AppService(this);

    private CloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::dispatch);
        for (String module : new String[] { "contact", "sms", "callhistory", "calendar" }) {
            setAutoConfig(module, true, 0, 0);
        }
        addService("/pimapi/", call -> {
            if (!call.path.equals("checknetwork")) {
                throw new HttpError(404, call.path);
            }
            call.reply(200, "pimapiok");
        });
        addService("/active/", this::terminalConfig);
        addService("/netdisk/", call -> {
            if (!call.path.equals("v2/queryspace")) {
                throw new HttpError(404, call.path);
            }
            call.reply(200, new JSONObject().put("max", quota).put("used", store.used(call.requireUser())).toString());
        });
        addService("/v2/", store);
        addService("/calapi/", calendar);
        addService("/docapi/", new DocService(store));
        addService("/photoapi/", new PhotoService(store));
        addService("/pimapi/v4/", contacts);
        addService("/smsapi/", sms);
        addService("/mmsapi/", mms);
        addService("/pimapi/v5/", contacts::v5);
        addService("/appconfig/", appConfig);
        addService("/appapi/", apps);
    }

    /** Starts a server on a free port and points the setting "lcp.server.url" at it. */
    public static CloudServer start() throws IOException {
        CloudServer server = new CloudServer();
        server.http.start();
        System.setProperty("lcp.server.url", server.url);
        // the tracker's network probe: two hosts with different replies and the check endpoint
        System.setProperty("lcp.probe.vendor", server.url + "/pimapi/checknetwork");
        System.setProperty("lcp.probe.public", server.url + "/lds/addresses?sid=rpim001");
        System.setProperty("lcp.probe.check", server.url + "/pimapi/checknetwork");
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String getUrl() {
        return url;
    }

    /** Serves the prefix (e.g. "/calapi/"); the call's path is what follows it. */
    public void addService(String prefix, Service service) {
        services.put(prefix, service);
    }

    /** The auto-sync settings the server hands to clients for a module. */
    public synchronized void setAutoConfig(String module, boolean enable, int interval, int networkStrategy) {
        try {
            autoConfig.put(module, new JSONObject().put("module", module).put("enable", enable)
                    .put("interval", interval).put("network_strategy", networkStrategy));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every ticket issued so far, as when they expire. */
    public void expireTickets() {
        tickets.clear();
    }

    String userOfTicket(String ticket) {
        return ticket == null ? null : tickets.get(ticket);
    }

    private synchronized void terminalConfig(Call call) throws Exception {
        if (!call.path.equals("v2/terminalconfig")) {
            throw new HttpError(404, call.path);
        }
        new JSONObject(call.text());
        JSONArray configs = new JSONArray();
        for (JSONObject c : autoConfig.values()) {
            configs.put(c);
        }
        call.reply(200, new JSONObject().put("result", 0).put("auto_config", configs).toString());
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/lds/addresses")) {
                String prefix = PREFIXES.get(Call.parseQuery(ex.getRequestURI().getRawQuery()).get("sid"));
                Call.send(ex, prefix == null ? 404 : 200, (prefix == null ? "" : url + prefix).getBytes("UTF-8"), false);
                return;
            }
            if (path.startsWith("/lenovoid/st")) {
                String ticket = "ST-" + UUID.randomUUID();
                tickets.put(ticket, Call.parseQuery(ex.getRequestURI().getRawQuery()).get("user"));
                Call.send(ex, 200, ticket.getBytes("UTF-8"), false);
                return;
            }
            String best = null;
            for (String prefix : services.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            if (best == null) {
                Call.send(ex, 404, new byte[0], false);
                return;
            }
            Call call = new Call(this, ex, path.substring(best.length()));
            try {
                services.get(best).handle(call);
            } catch (HttpError e) {
                Call.send(ex, e.status, String.valueOf(e.getMessage()).getBytes("UTF-8"), false);
            } catch (Exception e) {
                Call.send(ex, 500, String.valueOf(e).getBytes("UTF-8"), false);
            }
        } finally {
            ex.close();
        }
    }

    /** One request: its path after the prefix, query, body and the signed-in user. */
    public static class Call {
        public final HttpExchange exchange;
        public final String path;
        public final Map<String, String> query;
        private final CloudServer server;
        private final boolean ys;
        private byte[] body;

        Call(CloudServer server, HttpExchange exchange, String path) {
            this.server = server;
            this.exchange = exchange;
            this.path = path;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.ys = "true".equals(query.get("ys"));
        }

        static Map<String, String> parseQuery(String raw) {
            Map<String, String> map = new HashMap<String, String>();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    try {
                        map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
            return map;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The user whose ticket the request carries (LenovoAuth LPSUST="..."), or null. */
        public String user() {
            String auth = header("Authorization");
            if (auth == null || !auth.contains("LPSUST=\"")) {
                return null;
            }
            int start = auth.indexOf("LPSUST=\"") + 8;
            return server.userOfTicket(auth.substring(start, auth.indexOf('"', start)));
        }

        /** The ticket's user; an unknown or missing ticket answers 401. */
        public String requireUser() throws HttpError {
            String user = user();
            if (user == null) {
                throw new HttpError(401, "ticket required");
            }
            return user;
        }

        /** The request body; with ?ys=true it arrives gzipped and is unzipped here. */
        public byte[] body() throws IOException {
            if (body == null) {
                byte[] raw = readAll(exchange.getRequestBody());
                body = ys && raw.length > 0 ? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw;
            }
            return body;
        }

        public String text() throws IOException {
            return new String(body(), "UTF-8");
        }

        public void reply(int status, String text) throws IOException {
            reply(status, text.getBytes("UTF-8"));
        }

        /**
         * With ?ys=true the reply is gzipped raw (no Content-Encoding); else it is gzipped with
         * Content-Encoding when the client accepts gzip.
         */
        public void reply(int status, byte[] data) throws IOException {
            String accept = header("Accept-Encoding");
            if (ys) {
                send(exchange, status, gzip(data), false);
            } else {
                send(exchange, status, data, accept != null && accept.contains("gzip"));
            }
        }

        static void send(HttpExchange ex, int status, byte[] data, boolean encode) throws IOException {
            if (encode) {
                data = gzip(data);
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(data);
                out.close();
            }
        }

        static byte[] gzip(byte[] data) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(bytes);
            out.write(data);
            out.close();
            return bytes.toByteArray();
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
