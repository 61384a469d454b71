package com.lenovo.leos.cloud.lcp.common.wificfg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.RecognitionException;

/**
 * A wpa_supplicant configuration: the top-level name=value lines, then the blocks (network={...}).
 * Blank lines and # comments are dropped.
 */
public class WifiConf {
    private final List<String[]> lineProps = new ArrayList<String[]>();
    private final List<WifiConfGroup> groups = new ArrayList<WifiConfGroup>();

    /** Parses the text; a line that is no name=value, or a block left open, is refused. */
    public static WifiConf fromStream(InputStream in) throws IOException, RecognitionException {
        WifiConf conf = new WifiConf();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        WifiConfGroup group = null;
        for (String line; (line = reader.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("}") && group != null) {
                conf.groups.add(group);
                group = null;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new RecognitionException();
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (value.equals("{") && group == null) {
                group = new WifiConfGroup(name);
            } else if (group != null) {
                group.put(name, value);
            } else {
                conf.lineProps.add(new String[] { name, value });
            }
        }
        if (group != null) {
            throw new RecognitionException();
        }
        return conf;
    }

    /** The blocks in file order; changes to the list change the configuration. */
    public List<WifiConfGroup> groups() {
        return groups;
    }

    /** The top-level lines as the file holds them, followed by a blank line. */
    public String lineProps2Str() {
        StringBuilder out = new StringBuilder();
        for (String[] p : lineProps) {
            out.append(p[0]).append('=').append(p[1]).append('\n');
        }
        return out.append('\n').toString();
    }
}
