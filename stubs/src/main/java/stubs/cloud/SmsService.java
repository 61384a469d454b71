package stubs.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's SMS and call-history cloud service (/smsapi/, not available): per user
 * it keeps the messages and calls that devices back up. The checksum calls sum both sides per
 * month and number (count, sum of times, locked times) and answer which months and numbers only
 * the device has (c_add), only the server has (s_add) or both hold differently (diff); backup
 * stores what is new and updates what it already holds, and revert lists what the device asks
 * for by month and number.
 */
public class SmsService implements CloudServer.Service {

    static class UserData {
        final List<JSONObject> sms = new ArrayList<JSONObject>();
        final List<JSONObject> calls = new ArrayList<JSONObject>();
    }

    private final Map<String, UserData> users = new HashMap<String, UserData>();

    private UserData user(String name) {
        return users.computeIfAbsent(name, k -> new UserData());
    }

    /** The messages the user holds, in the order they were backed up. */
    public synchronized List<JSONObject> messages(String user) {
        return new ArrayList<JSONObject>(user(user).sms);
    }

    /** The calls the user holds, in the order they were backed up. */
    public synchronized List<JSONObject> calls(String user) {
        return new ArrayList<JSONObject>(user(user).calls);
    }

    @Override
    public void handle(CloudServer.Call call) throws Exception {
        String name = call.requireUser();
        JSONObject reply;
        synchronized (this) {
            UserData u = user(name);
            String p = call.path;
            if (p.equals("pcs/v3/checksum")) {
                JSONObject req = new JSONObject(call.text());
                Set<String> phones = "phone".equals(req.optString("type")) ? strings(req.optJSONArray("phonelist")) : null;
                reply = checksum(req, summary(u.sms, "address", "date", true), phones);
            } else if (p.equals("pcs/v3/backup")) {
                reply = backupSms(u, new JSONObject(call.text()));
            } else if (p.equals("pcs/v3/checkdelete")) {
                // whether messages were deleted since that backup: this server deletes none
                reply = ok().put("delete", false);
            } else if (p.equals("pcs/v3/phonelist")) {
                reply = ok().put("data", conversations(u));
            } else if (p.equals("pcs/v3/paging/revert")) {
                JSONObject req = new JSONObject(call.text());
                reply = page(select(u.sms, "address", "date", req.optJSONArray("data")), req);
            } else if (p.equals("pcs/v3/nearsmslist")) {
                reply = near(u, new JSONObject(call.text()));
            } else if (p.equals("callhistory/api/v2/checksum")) {
                reply = checksum(new JSONObject(call.text()), summary(u.calls, "number", "duration", false), null);
            } else if (p.equals("callhistory/api/v2/backup")) {
                reply = backupCalls(u, new JSONObject(call.text()));
            } else if (p.equals("callhistory/api/v2/revert")) {
                JSONObject req = new JSONObject(call.text());
                reply = ok().put("data", new JSONArray(select(u.calls, "number", "date", req.optJSONArray("data"))));
            } else {
                throw new CloudServer.HttpError(404, p);
            }
        }
        call.reply(200, reply.toString());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", 0);
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }

    private static String month(long time) {
        return new SimpleDateFormat("yyyyMM").format(new Date(time));
    }

    /**
     * The stored entries summed per month and number, as the device sums its own: count, sum of
     * the summed field, and (for messages) the times of the locked ones.
     */
    private static Map<String, JSONObject> summary(List<JSONObject> items, String phoneKey, String sumKey,
            boolean seconds) throws Exception {
        Map<String, JSONObject> sums = new HashMap<String, JSONObject>();
        for (JSONObject item : items) {
            long date = item.getLong("date");
            String key = month(date) + "|" + item.optString(phoneKey);
            JSONObject sum = sums.get(key);
            if (sum == null) {
                sum = new JSONObject().put("nums", 0).put("timesum", 0L).put("locked", new JSONArray());
                sums.put(key, sum);
            }
            long value = item.optLong(sumKey);
            long time = seconds ? value / 1000 * 1000 : value;
            sum.put("nums", sum.getInt("nums") + 1).put("timesum", sum.getLong("timesum") + time);
            if (item.optInt("locked") == 1) {
                sum.getJSONArray("locked").put(time);
            }
        }
        return sums;
    }

    /** Compares the device's sums with the server's; phones, when given, limit what only the server has. */
    private static JSONObject checksum(JSONObject req, Map<String, JSONObject> server, Set<String> phones)
            throws Exception {
        Map<String, List<String>> cAdd = new TreeMap<String, List<String>>();
        Map<String, List<String>> diff = new TreeMap<String, List<String>>();
        Map<String, List<String>> sAdd = new TreeMap<String, List<String>>();
        Set<String> seen = new HashSet<String>();
        JSONArray months = req.optJSONArray("data");
        for (int i = 0; months != null && i < months.length(); i++) {
            JSONObject m = months.getJSONObject(i);
            JSONArray entries = m.getJSONArray("data");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject e = entries.getJSONObject(j);
                String key = m.getString("month") + "|" + e.getString("phone");
                seen.add(key);
                JSONObject s = server.get(key);
                if (s == null) {
                    add(cAdd, key);
                } else if (s.getInt("nums") != e.getInt("nums") || s.getLong("timesum") != e.getLong("timesum")
                        || !strings(s.getJSONArray("locked")).equals(strings(e.optJSONArray("locked")))) {
                    add(diff, key);
                }
            }
        }
        for (String key : server.keySet()) {
            if (!seen.contains(key) && (phones == null || phones.contains(key.substring(key.indexOf('|') + 1)))) {
                add(sAdd, key);
            }
        }
        return ok().put("c_add", toJson(cAdd)).put("s_add", toJson(sAdd)).put("diff", toJson(diff));
    }

    private static void add(Map<String, List<String>> byMonth, String key) {
        String month = key.substring(0, key.indexOf('|'));
        List<String> list = byMonth.get(month);
        if (list == null) {
            list = new ArrayList<String>();
            byMonth.put(month, list);
        }
        list.add(key.substring(key.indexOf('|') + 1));
    }

    private static JSONArray toJson(Map<String, List<String>> byMonth) throws Exception {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, List<String>> e : byMonth.entrySet()) {
            array.put(new JSONObject().put("month", e.getKey()).put("phone", new JSONArray(e.getValue())));
        }
        return array;
    }

    /** The stored entries in the asked months whose number the month entry lists. */
    private static List<JSONObject> select(List<JSONObject> items, String phoneKey, String dateKey, JSONArray asked)
            throws Exception {
        Set<String> keys = new HashSet<String>();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject m = asked.getJSONObject(i);
            for (String phone : strings(m.optJSONArray("phone"))) {
                keys.add(m.getString("month") + "|" + phone);
            }
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : items) {
            if (keys.contains(month(item.getLong(dateKey)) + "|" + item.optString(phoneKey))) {
                list.add(item);
            }
        }
        return list;
    }

    private static JSONObject page(List<JSONObject> items, JSONObject req) throws Exception {
        int offset = req.optInt("offset");
        int end = Math.min(items.size(), offset + req.optInt("limit", items.size()));
        JSONArray data = new JSONArray();
        for (int i = offset; i < end; i++) {
            data.put(items.get(i));
        }
        return ok().put("continue", end < items.size()).put("data", data);
    }

    private JSONObject backupSms(UserData u, JSONObject req) throws Exception {
        int added = 0;
        int updated = 0;
        JSONArray data = req.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject sms = data.getJSONObject(i);
            JSONObject held = find(u.sms, sms, "address", "date", "type", "body");
            if (held == null) {
                sms.remove("client_id");
                sms.put("sid", u.sms.size() + 1);
                u.sms.add(sms);
                added++;
            } else {
                held.put("locked", sms.optInt("locked")).put("read", sms.optInt("read"));
                updated++;
            }
        }
        return ok().put("add_num", added).put("update_num", updated).put("update_time", System.currentTimeMillis());
    }

    private JSONObject backupCalls(UserData u, JSONObject req) throws Exception {
        int added = 0;
        JSONArray data = req.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject call = data.getJSONObject(i);
            if (find(u.calls, call, "number", "date", "type") == null) {
                call.remove("client_id");
                u.calls.add(call);
                added++;
            }
        }
        return ok().put("add_num", added);
    }

    private static JSONObject find(List<JSONObject> items, JSONObject like, String... keys) {
        for (JSONObject item : items) {
            boolean same = true;
            for (String key : keys) {
                same &= item.optString(key).equals(like.optString(key));
            }
            if (same) {
                return item;
            }
        }
        return null;
    }

    /** One entry per number: its message count and latest text. */
    private static JSONArray conversations(UserData u) throws Exception {
        Map<String, JSONObject> byPhone = new LinkedHashMap<String, JSONObject>();
        for (JSONObject sms : u.sms) {
            JSONObject c = byPhone.get(sms.optString("address"));
            if (c == null) {
                c = new JSONObject().put("address", sms.optString("address")).put("count", 0).put("date", 0L);
                byPhone.put(sms.optString("address"), c);
            }
            c.put("count", c.getInt("count") + 1);
            if (sms.getLong("date") >= c.getLong("date")) {
                c.put("date", sms.getLong("date")).put("body", sms.optString("body"));
            }
        }
        return new JSONArray(byPhone.values());
    }

    /** The messages in a time range and with a keyword, newest first, a page at a time. */
    private static JSONObject near(UserData u, JSONObject req) throws Exception {
        long start = req.optLong("stime");
        long end = req.optLong("etime");
        String keyword = req.optString("keyword");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject sms : u.sms) {
            long date = sms.getLong("date");
            if ((start == 0 || end == 0 || (date > start && date < end)) && sms.optString("body").contains(keyword)) {
                list.add(sms);
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return page(list, req);
    }
}
