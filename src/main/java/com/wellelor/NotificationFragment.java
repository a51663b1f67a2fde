/*
 * Shows the notification entries stored by NewsItemDatabaseHandler in a list and keeps them
 * current from the server. onCreateView wires the adapter to the shared items list, shows the
 * stored entries at once, then starts a NewsTask through HttpRequest.connectServer. The task
 * fetches news (and, for patients, reminder entries) in the background, then reloads the list on
 * the main thread. The chosen kind is kept in filter and applied again on every reload, so a
 * refresh never drops it.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications list: news from the server, diagnoses that came in, and (for patients with
 * reminders on) the reminders due around now. The list shows what is stored locally and is
 * brought up to date from the server on pull-down and through refreshNotifications. It can be
 * narrowed to one kind of notification.
 * <p>
 * Tapping a news item with a web address opens it; tapping a diagnosis opens it.
 * </p>
 */
public class NotificationFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private View placeholder;
    private ArrayAdapter<NewsItem> adapter;
    /**
     * Backing list of the adapter; showNotifications clears and refills this same instance, so the
     * adapter never needs a new list.
     */
    private final List<NewsItem> items = new ArrayList<>();
    /**
     * Null shows every kind.
     */
    private NewsItem.Type filter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        listView = view.findViewById(R.id.list);
        placeholder = view.findViewById(R.id.placeholder_text);

        adapter = new ArrayAdapter<NewsItem>(requireContext(), R.layout.list_item_notification, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses a recycled row when the ListView offers one, so every field below must be
                // set each time.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item_notification, parent, false);
                NewsItem item = items.get(position);
                ((TextView) row.findViewById(R.id.list_name)).setText(item.getTitle());
                ((TextView) row.findViewById(R.id.list_subtitle)).setText(item.getContent());
                ((TextView) row.findViewById(R.id.list_date)).setText(DateUtil.getDate(item.getDate()));
                // A null or empty image yields a null bitmap, which clears any thumbnail a
                // recycled row still shows.
                byte[] image = item.getImage();
                ((ImageView) row.findViewById(R.id.list_thumbnail)).setImageBitmap(image != null && image.length > 0
                        ? BitmapFactory.decodeByteArray(image, 0, image.length) : null);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> open(items.get(position)));
        swipeRefreshLayout.setOnRefreshListener(this::refreshNotifications);

        // Stored entries appear right away, so the list is not empty while the server request
        // runs.
        showNotifications();
        refreshNotifications();
        return view;
    }

    /**
     * Brings the notifications up to date from the server, then shows them.
     */
    public void refreshNotifications() {
        Activity activity = getActivity();
        // A null swipeRefreshLayout means the view is not created yet, and NewsTask needs it for
        // its progress indicator.
        if (activity == null || swipeRefreshLayout == null) {
            return;
        }
        HttpRequest.connectServer(activity, new NewsTask(activity));
    }

    /**
     * Shows only one kind of notification.
     * @param type the kind, null for all
     */
    public void filterNotifications(NewsItem.Type type) {
        filter = type;
        showNotifications();
    }

    /**
     * Explains the list.
     */
    public void showHelp() {
        if (getActivity() != null && listView != null) {
            GuideActivity.getHelpPrompt(getActivity(), getString(R.string.help_notifications), listView,
                    GuideActivity.ArrowPosition.center);
        }
    }

    /**
     * Fills the list from the local database, newest first, keeping the chosen kind.
     */
    private void showNotifications() {
        if (getActivity() == null || adapter == null) {
            return;
        }
        NewsItemDatabaseHandler db = new NewsItemDatabaseHandler(getActivity());
        items.clear();
        for (NewsItem item : db.getNewsList()) {
            // String.valueOf turns a null type into "null", which matches no constant, so untyped
            // entries appear only when no filter is set.
            if (filter == null || filter.name().equals(String.valueOf(item.getType()))) {
                items.add(item);
            }
        }
        // Sorts newest first by parsed time rather than by date text. An entry whose date does not
        // parse counts as 0 and goes to the end.
        items.sort((a, b) -> Long.compare(getTime(b), getTime(a)));
        adapter.notifyDataSetChanged();
        // The placeholder shows whenever the filter or the database leaves nothing to list.
        placeholder.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static long getTime(NewsItem item) {
        java.util.Date date = DateUtil.parse(item.getDate());
        return date == null ? 0 : date.getTime();
    }

    private void open(NewsItem item) {
        Activity activity = getActivity();
        String action = item.getAction();
        // Entries without an action do nothing when tapped.
        if (activity == null || action == null || action.isEmpty()) {
            return;
        }
        // For a diagnosis, the action holds its ssid. A non-numeric action or an unknown ssid
        // makes the tap do nothing.
        if (NewsItem.Type.diagnosis.name().equals(String.valueOf(item.getType()))) {
            int ssid;
            try {
                ssid = Integer.parseInt(action);
            } catch (NumberFormatException e) {
                return;
            }
            Diagnosis diagnosis = DiagnosisDatabaseHandler.getInstance(activity).getDiagnosis(ssid);
            if (diagnosis != null) {
                // The diagnosis is made current before the screen starts, because screens read the
                // current item back from PageChangeClickListener.Current.
                PageChangeClickListener.Current.setDiagnosis(activity, diagnosis);
                startActivity(new Intent(activity, PreviousDiagnosesActivity.class));
            }
        } else if (action.startsWith("http://") || action.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        }
    }

    /**
     * Downloads the news since the last update and works out the reminder notifications.
     */
    private class NewsTask extends AsyncTask<Void, Void, Void> {

        private final Activity activity;

        NewsTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(swipeRefreshLayout, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            NewsItemDatabaseHandler db = new NewsItemDatabaseHandler(activity);
            // The request asks only for news after DateUtil.getLastDate for the stored user id,
            // which is -1 when nobody is logged in.
            String url = WelleLorApplication.BASE_URL + activity.getString(R.string.url_news)
                    + "?last_date=" + DateUtil.getLastDate(activity)
                    + "&user_id=" + PageChangeClickListener.Current.getUserId(activity);
            JSONObject response = HttpRequest.get(activity, url);
            NotificationUtils.getNewsList(activity, response, db);
            // Reminder entries are worked out only for the patient role.
            if (LoginActivity.getRole() == User.Role.PATIENT) {
                NotificationUtils.getReminderNews(activity, db);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the work, so the list is changed only there. The list
            // is reloaded from the database, not from the response.
            HttpRequest.showProgress(swipeRefreshLayout, false);
            showNotifications();
        }
    }
}
