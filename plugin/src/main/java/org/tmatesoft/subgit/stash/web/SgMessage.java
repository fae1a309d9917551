/*
 * Immutable-style message carrying a request kind, status, repository settings, a log path and
 * free-form string payload, converted to and from JSON. fromJson parses incoming objects and
 * asJson serializes them. The set* and noAuthorsMapping methods return new instances that copy the
 * payload entries, so the original stays unchanged.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SgMessage {
    private final Request request;
    private final SgRepositorySettings settings;
    private final SgStatus status;
    private final String logPath;

    private final Map<String, String> payload;

    /**
     * The "request" value is upper-cased before the enum lookup, and an absent value becomes
     * UNKNWON. A missing "status" is replaced by SgStatus.NULL. "settings" may stay null, and
     * "log" is null when absent.
     */
    public static SgMessage fromJson(JSONObject json) throws JSONException {
        final Request request = Request.valueOf(json.optString("request", Request.UNKNWON.toString()).toUpperCase());
        final SgStatus status = SgStatus.fromJson(json.optJSONObject("status"));
        final SgRepositorySettings settings = SgRepositorySettings.fromJson(json.optJSONObject("settings"));
        final String logPath = json.optString("log", null);

        return new SgMessage(request == null ? Request.UNKNWON : request, status == null ? SgStatus.NULL : status, settings, logPath);
    }

    public static enum Request {
        TEST, IMPORT, INSTALL, CANCEL, RESET, STATUS, UNKNWON, AUTHORS, STORE, UNINSTALL, LICENSE
    }

    public SgMessage(Request request, SgStatus status, SgRepositorySettings settings, String logPath) {
        this.request = request;
        this.status = status;
        this.settings = settings;
        this.logPath = logPath;
        this.payload = new HashMap<String, String>();
    }

    public Request getRequest() {
        return request;
    }

    public SgRepositorySettings getSettings() {
        return settings;
    }

    public SgStatus getStatus() {
        return status;
    }

    public String getLogPath() {
        return logPath;
    }

    /**
     * Null keys or values are dropped silently, so the payload never holds nulls.
     */
    public void putPayload(String key, String value) {
        if (key == null || value == null) return;
        payload.put(key, value);
    }

    /**
     * Payload entries are added after the fixed fields. A payload key such as "log" or "status"
     * therefore overwrites that field in the output. For example, putPayload("log", "x") makes
     * "log" serialize as "x".
     */
    public JSONObject asJson() {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("request", request);
        if (status != null) map.put("status", this.status.asJson());
        if (settings != null) map.put("settings", this.settings.asJson());
        if (logPath != null) map.put("log", this.logPath);
        if (payload != null) {
            for (String key : payload.keySet()) {
                map.put(key, payload.get(key));
            }
        }

        return new JSONObject(map);
    }

    /**
     * Copies every field except settings, which is replaced by the result of
     * settings.noAuthorsMapping(). The payload entries are copied into the new message's own map.
     */
    public SgMessage noAuthorsMapping() {
        final SgMessage result = new SgMessage(request, status, settings.noAuthorsMapping(), logPath);
        result.payload.putAll(payload);
        return result;
    }

    /**
     * Like the other set* methods, returns a copy with one field replaced instead of mutating this
     * message. Callers must use the returned value.
     */
    public SgMessage setRequest(Request request) {
        final SgMessage result = new SgMessage(request, status, settings, logPath);
        result.payload.putAll(payload);
        return result;
    }

    public SgMessage setStatus(SgStatus status) {
        final SgMessage result = new SgMessage(request, status, settings, logPath);
        result.payload.putAll(payload);
        return result;
    }

    public SgMessage setLogPath(String expandedLogPath) {
        final SgMessage result = new SgMessage(request, status, settings, expandedLogPath);
        result.payload.putAll(payload);
        return result;
    }
}
