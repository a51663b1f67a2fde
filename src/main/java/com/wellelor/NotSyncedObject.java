package com.wellelor;

/**
 * A change that could not be sent to the server (no connection) and waits in the sync table to
 * be sent later: the request url, its JSON body, an optional file to upload with it and the kind
 * of object. Each new one gets a temporary negative ssid, which a new object takes so that it can
 * be stored locally until the server assigns its real ssid.
 */
public class NotSyncedObject {
    /**
     * The last temporary ssid handed out; they count down from below -1, which means "new".
     */
    private static int lastTemporarySsid = -1;

    private int id;
    private int ssid;
    private String url;
    private String json;
    private String path;
    private SyncEntity.Type type;
    private String date;

    /**
     * An empty object, to be filled from the sync table.
     */
    public NotSyncedObject() {
    }

    /**
     * @param url  the request url
     * @param json the request body
     * @param path the file to upload with the request, or null
     * @param type the kind of object changed
     */
    public NotSyncedObject(String url, String json, String path, SyncEntity.Type type) {
        this.url = url;
        this.json = json;
        this.path = path;
        this.type = type;
        this.ssid = newTemporarySsid();
        this.date = DateUtil.getDate(0);
    }

    /**
     * Temporary ssids come from the clock (in tenths of a second), so they also differ from those
     * handed out before a restart, and are never repeated within a run.
     */
    private static synchronized int newTemporarySsid() {
        int ssid = -2 - (int) ((System.currentTimeMillis() / 100) % 1000000000L);
        if (ssid >= lastTemporarySsid)
            ssid = lastTemporarySsid - 1;
        lastTemporarySsid = ssid;
        return ssid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSsid() {
        return ssid;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public SyncEntity.Type getType() {
        return type;
    }

    public void setType(SyncEntity.Type type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
