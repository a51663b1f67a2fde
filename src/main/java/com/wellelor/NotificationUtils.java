/*
 * Builds news-feed entries from two sources and stores each one through NewsItemDatabaseHandler:
 * local reminders within a window from one month ago to one month ahead, and a JSON array from the
 * server. Reminder entries get a title and a PNG or JPEG image chosen by reminder type. Server
 * entries copy whichever known fields are present. Both methods write to the handler one item at a
 * time, so items already added stay stored if a later step fails. The JSON field names are read
 * from string resources rather than fixed in code.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {

    public static void getReminderNews(Activity activity, NewsItemDatabaseHandler newsHandler) {

        // When reminders are flagged deleted, nothing is built and the removal call at the end is
        // skipped as well.
        if (Reminder.isDeleted()) {
            return;
        }

        // Set the window for getting News from reminders, the first date is one month from now
        Calendar c = Calendar.getInstance();
        // beginDate is the later bound, one month ahead of now, and it is passed first to both
        // getReminderList and removeReminderNews.
        c.add(Calendar.MONTH, 1);
        String beginDate = DateUtil.getDate(c.getTimeInMillis());

        // The second date is one month ago
        c.add(Calendar.MONTH, -2);
        // Moving back two months from the already shifted calendar lands one month before now, so
        // the window covers about two months centred on today.
        String endDate = DateUtil.getDate(c.getTimeInMillis());

        // Get all the reminders in local
        List<Reminder> reminders = (new ReminderDatabaseHandler(activity)).getReminderList(beginDate, endDate);

        for (Reminder reminder : reminders) {
            NewsItem item = new NewsItem();
            // The reminder id also serves as the action, as a decimal string; for example, id 42
            // gives "42".
            item.setAction(reminder.getId() + "");
            item.setDate(reminder.getFireDate());
            item.setType(NewsItem.Type.reminder.name());
            item.setId(reminder.getId());
            item.setImage(new byte[0]);

            item.setPatient_id(PageChangeClickListener.Current.getUserId(activity));

            // Type 0 gets fixed title and description text plus a rendered icon. Any other type
            // takes its image and content from the linked mole, and only types 1 and 2 also get a
            // title.
            if (reminder.getType() == 0) {
                item.setImage(new byte[0]);
                String title = activity.getString(R.string.reminder_title_default);
                item.setTitle(title);
                String description = activity.getString(R.string.reminder_description_default);
                item.setContent(description);

                // Convert drawable to icon
                Drawable d = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_settings_bodymap, null);
                if (d != null) {
                    // The bitmap uses the drawable's intrinsic size and the bounds match it, so
                    // the icon is drawn unscaled before PNG encoding at quality 100.
                    Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    d.draw(canvas);

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    byte[] byteArray = output.toByteArray();
                    item.setImage(byteArray);
                }
            } else {
                // Get the mole linked to the reminder
                Wound mole = WoundDatabaseHandler.getInstance(activity).getMole(reminder.getMole_id());
                // When no mole matches the reminder's mole id, the item keeps its empty image and
                // has no content.
                if (mole != null) {
                    // getDimension returns pixels as a float, which the cast truncates; the same
                    // value is used for both sides of a square thumbnail.
                    int size = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
                    Bitmap bitmap = BodyMapUtils.getBodymapThumbnail(activity, mole, size, size, 1.0F);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    byte[] byteArray = output.toByteArray();
                    item.setImage(byteArray);
                    item.setContent(mole.getBody_site(activity));
                }

                // Reminder types other than 1 and 2 reach this point and get no title.
                if (reminder.getType() == 1) {
                    item.setTitle(activity.getString(R.string.reminder_title_moleSpecific));
                } else if (reminder.getType() == 2) {
                    item.setTitle(activity.getString(R.string.reminder_title_followUp));
                }
            }
            // Each item is stored as soon as it is built, before the next reminder is processed.
            newsHandler.addNews(item);
        }

        // Remove reminder news between the two dates
        newsHandler.removeReminderNews(beginDate, endDate);
    }

    /**
     * Transforms json data from server to NewsItem and saves it to the database.
     *
     * @param response json data.
     * @param db       NewsItemDatabaseHandler
     * @return news item list
     */
    public static List<NewsItem> getNewsList(Activity activity, JSONObject response, NewsItemDatabaseHandler db) {
        // Stays empty when the response is null or when the array key cannot be read.
        List<NewsItem> newsList = new ArrayList<>();
        if (response != null) {
            try {
                // A missing or non-array key throws JSONException, which is caught below; the
                // result is then empty and DateUtil.setLastDate is not reached.
                JSONArray array = response.getJSONArray(activity.getString(R.string.object));
                for (int i = 0; i < array.length(); i++) {
                    NewsItem item = new NewsItem();
                    JSONObject jsonObj = array.getJSONObject(i);

                    if (jsonObj.has(activity.getString(R.string.action))) {
                        item.setAction(jsonObj.getString(activity.getString(R.string.action)));
                    }

                    if (jsonObj.has(activity.getString(R.string.content))) {
                        item.setContent(jsonObj.getString(activity.getString(R.string.content)));
                    }

                    if (jsonObj.has(activity.getString(R.string.date))) {
                        item.setDate(jsonObj.getString(activity.getString(R.string.date)));
                    }

                    // Non-numeric ids become -1 through getInteger.
                    if (jsonObj.has(activity.getString(R.string.id))) {
                        String id = jsonObj.getString(activity.getString(R.string.id));
                        item.setId(getInteger(id));
                    }

                    if (jsonObj.has(activity.getString(R.string.title))) {
                        item.setTitle(jsonObj.getString(activity.getString(R.string.title)));
                    }

                    if (jsonObj.has(activity.getString(R.string.type))) {
                        item.setType(jsonObj.getString(activity.getString(R.string.type)));
                    }

                    newsList.add(item);
                    // Each item is stored right after parsing, so if a later element throws, the
                    // earlier ones remain in both the list and the database.
                    db.addNews(item);
                }
                // Reached only when every element parsed without a JSONException.
                DateUtil.setLastDate(activity);
            } catch (JSONException e) {
                // No news json data.
            }
        }
        return newsList;
    }

    /**
     * Parses a decimal id string; for example, "17" gives 17. "abc", "" and null all give -1,
     * because Integer.parseInt throws NumberFormatException for each of them.
     */
    private static int getInteger(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }
}
