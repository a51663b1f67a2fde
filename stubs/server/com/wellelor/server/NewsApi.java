/*
 * Part of the stand-in for the app's own server (see StandInServer): the news shown on the app's
 * home page.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * News items, for every user or for one account, each with the date it was published.
 */
public final class NewsApi {

    private static final class News {
        final int id;
        final int accountSsid;
        final String title, content, action, date;

        News(int id, int accountSsid, String title, String content, String action, String date) {
            this.id = id;
            this.accountSsid = accountSsid;
            this.title = title;
            this.content = content;
            this.action = action;
            this.date = date;
        }
    }

    private static final List<News> news = new ArrayList<>();
    private static int nextId = 1;

    private NewsApi() {
    }

    static void register() {
        StandInServer.route("/api/news/", NewsApi::news);
    }

    /**
     * Publishes a news item now.
     * @param accountSsid the account it is for, -1 for every user
     * @param action what opening it leads to (a web address), or ""
     * @return its id
     */
    public static synchronized int publish(int accountSsid, String title, String content, String action) {
        news.add(new News(nextId, accountSsid, title, content, action, Store.now()));
        return nextId++;
    }

    /** Forgets all news. */
    public static synchronized void reset() {
        news.clear();
        nextId = 1;
    }

    /**
     * GET ?last_date=&user_id=: object = the news for the session's account published at or after
     * last_date (all when it is missing or not a date), oldest first:
     * [{id, title, content, date, action, type: "news"}].
     */
    static Reply news(Request request) throws JSONException {
        Store.Account account = request.requireAccount();
        String lastDate = request.query.get("last_date");
        if (lastDate == null || !lastDate.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
            lastDate = "";
        }
        JSONArray array = new JSONArray();
        synchronized (NewsApi.class) {
            for (News item : news) {
                if ((item.accountSsid == -1 || item.accountSsid == account.ssid) && item.date.compareTo(lastDate) >= 0) {
                    array.put(new JSONObject().put("id", item.id).put("title", item.title).put("content", item.content)
                            .put("date", item.date).put("action", item.action).put("type", "news"));
                }
            }
        }
        return Reply.ok("success", array);
    }
}
