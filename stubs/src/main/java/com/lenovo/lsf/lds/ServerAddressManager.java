package com.lenovo.lsf.lds;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Stand-in for the maker's server directory SDK (not available): asks the cloud server stand-in,
 * named by the system property "lcp.server.url", for the addresses of a service id. Gives null
 * when the setting is absent or the server can't be reached.
 */
public final class ServerAddressManager {

    private ServerAddressManager() {
    }

    public static String[] getServerAddresses(Context context, String sid) {
        String server = System.getProperty("lcp.server.url");
        if (server == null) {
            return null;
        }
        try {
            InputStream in = new URL(server + "/lds/addresses?sid=" + URLEncoder.encode(sid, "UTF-8")).openStream();
            List<String> result = new ArrayList<String>();
            Scanner scanner = new Scanner(in, "UTF-8");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                if (line.length() > 0) {
                    result.add(line);
                }
            }
            in.close();
            return result.isEmpty() ? null : result.toArray(new String[result.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    public static String[] getServerAddresses(Context context, String sid, Locale locale) {
        return getServerAddresses(context, sid);
    }
}
