/*
 * Collects key/value arguments in a shared static table and, on sendLog, packs them with the event
 * id and a timestamp into one JSON string that it queues on WebLog. Arguments apply only to the
 * next sendLog call, since the table is cleared afterward.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSGameWebLog {
    public static final SSGameWebLog INSTANCE = new SSGameWebLog();
    /**
     * Hashtable refuses null keys and values, so addLogArgs with null throws.
     */
    private static final Hashtable<String, String> mapLogs = new Hashtable<>();

    private SSGameWebLog() {}

    public static final void addLogArgs(String k, String v) {
        mapLogs.put(k, v);
    }

    public static final void sendLog(String evtId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", evtId);
            WebLog.getInstance().sendUbidIfNeeded();
            jo.put("time", WebLog.Companion.getTimestamp());

            if (!mapLogs.isEmpty()) {
                for (Map.Entry<String, String> entry : mapLogs.entrySet()) {
                    // Put after event and time, so an argument named "event" or "time" replaces
                    // those fields.
                    jo.put(entry.getKey(), entry.getValue());
                }
            }
            WebLog.getInstance().enqueueLog(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSON failure, so pending arguments are never carried into a later
        // event.
        mapLogs.clear();
    }
}
