/*
 * Shows a searchable list of the doctors the current user may refer to, and returns the picked
 * doctor's ssid and name, plus the ssids of any policies received, to the calling activity.
 * onCreate builds the list from the local doctor database, starts a DoctorListTask sync and shows
 * the local data straight away. A pull-to-refresh starts another sync. The task fetches the user's
 * network connections, then doctor details and policies for the connected ssids, and writes the
 * merged result to the database. onPostExecute rebuilds the visible list through showDoctorList,
 * which keeps only doctors for whom referral is allowed in both directions. Searching filters that
 * allowed list into a fresh adapter.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListActivity extends BaseActivity {

    /**
     * Intent extra key for the HashSet of policy ssids placed in the result.
     */
    public static final String UPDATED_POLICIES_SSIDS = "updatedPoliciesSsids";

    /**
     * Gathers the ssid field of every policy that setDoctorList receives during this activity's
     * life. It is sent back whole when a doctor is picked.
     */
    private HashSet<Integer> updatedPoliciesSsids;

    private DoctorDatabaseHandler doctorDB;
    /**
     * setup passes this list into the first adapter, and ArrayAdapter keeps the list as its
     * backing store, so adapter.clear and adapter.add change it. doInBackground later replaces the
     * field with the full local doctor list, which setDoctorList uses as its baseline.
     */
    private List<Doctor> list;
    /**
     * Filled only by showDoctorList with the doctors that pass both referral checks. The search
     * filter reads only this list.
     */
    private List<Doctor> listAllowedDoctors;
    /**
     * Replaced on each search keystroke. The click listener, showDoctorList and the sync task all
     * use whichever adapter the field holds at that moment.
     */
    private ArrayAdapter<Doctor> adapter;
    private EditText searchField;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by pull-to-refresh so doInBackground skips its early exit.
     */
    private boolean updateManual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);

        // setup must run first, because the sync task and showDoctorList both use the adapter,
        // doctorDB and listAllowedDoctors that it creates.
        setup();

        // The sync runs in the background. The next call shows local data in the meantime, and
        // onPostExecute shows the list again once the sync ends.
        HttpRequest.connectServer(DoctorListActivity.this, new DoctorListTask());

        showDoctorList();
    }

    private void setup() {

        updatedPoliciesSsids = new HashSet<>();

        doctorDB = new DoctorDatabaseHandler(this);
        list = doctorDB.getReferralDoctorList(-2);
        listAllowedDoctors = new ArrayList<>();

        setAdapter(list);

        final ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Takes the row from the current adapter, so after a search the position indexes
                // the filtered list and not the full one.
                Doctor doctor = adapter.getItem(position);

                Intent intent = new Intent();
                intent.putExtra(getString(R.string.referred_doctor_id), doctor.getSsid());
                intent.putExtra(getString(R.string.doctor_name), doctor.getName());
                // The set goes into the Intent as a Serializable. It holds every policy ssid
                // gathered so far, not only policies for the chosen doctor.
                intent.putExtra(UPDATED_POLICIES_SSIDS, updatedPoliciesSsids);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateManual = true;
                // A new task instance each time, because an AsyncTask can be executed only once.
                HttpRequest.connectServer(DoctorListActivity.this, new DoctorListTask());
            }
        });

        searchField = findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filter = searchField.getText().toString();
                int length = s.length();
                List<Doctor> searchList = new ArrayList<>();

                for (Doctor doctor : listAllowedDoctors) {
                    // && binds tighter than ||. A doctor matches when the query is no longer than
                    // the name and the name contains it, or when the email is non-null and
                    // contains it. Example: "ann" matches the name "Joanna" (3 ≤ 6), or any email
                    // containing "ann" whatever the name. An empty query matches every allowed
                    // doctor. Locale.US keeps lowercasing independent of the device locale.
                    if (length <= doctor.getName().length() && doctor.getName().toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US)) || doctor.getEmail() != null && doctor.getEmail().toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US))) {
                        searchList.add(doctor);
                    }
                }

                // Swapping in a new adapter rather than filtering the old one leaves the previous
                // adapter's list unchanged.
                setAdapter(searchList);
                listView.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Builds the adapter with a custom row: a TextView whose text is the name, followed by the
     * specialty, city and province, each on its own line at 0.8 size. The profile picture is drawn
     * as the background, at a square of doctor_profile_size, with a circle border as the left
     * compound drawable. The list parameter shadows the field, so getView reads the list this
     * adapter was built with.
     */
    private void setAdapter(final List<Doctor> list) {
        adapter = new ArrayAdapter<Doctor>(this, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Doctor doctor = list.get(position);
                final int imageSize = (int) getResources().getDimension(R.dimen.doctor_profile_size);
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setMinimumHeight(imageSize);
                SpannableStringBuilder stringSpannableBuilder = new SpannableStringBuilder(doctor.getName());
                // The literal string "null" counts as a missing value, the same as a Java null.
                // The same check is used for city and province.
                if (doctor.getSpecialty() != null && !doctor.getSpecialty().equals("null")) {
                    String[] specialtyNames = getResources().getStringArray(R.array.specialty_array);
                    String[] specialtyValues = getResources().getStringArray(R.array.specialty_array_values);
                    // specialty_array and specialty_array_values are walked together by index, so
                    // both must be in the same order. The stored value is matched
                    // case-insensitively, and the display name at the same index is appended.
                    for (int i = 0; i < specialtyNames.length; i++) {
                        if (doctor.getSpecialty().equalsIgnoreCase(specialtyValues[i])) {
                            SpannableString spannableString = new SpannableString("\n" + specialtyNames[i]);
                            spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            stringSpannableBuilder.append(spannableString);
                        }
                    }
                }
                if (doctor.getCity() != null && !doctor.getCity().equals("null")) {
                    SpannableString spannableString = new SpannableString("\n" + doctor.getCity());
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stringSpannableBuilder.append(spannableString);
                }
                if (doctor.getProvince() != null && !doctor.getProvince().equals("null")) {
                    SpannableString spannableString = new SpannableString("\n" + doctor.getProvince());
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stringSpannableBuilder.append(spannableString);
                }
                view.setText(stringSpannableBuilder);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
                view.setTextColor(ContextCompat.getColor(DoctorListActivity.this, R.color.darkgrey));

                Bitmap img;
                byte[] profile_picture = doctor.getProfile_picture();
                // A null or zero-length picture falls back to the bundled placeholder.
                if (profile_picture != null && profile_picture.length > 0) {
                    img = BitmapFactory.decodeByteArray(profile_picture, 0, profile_picture.length);
                } else {
                    img = BitmapFactory.decodeResource(getResources(), R.drawable.profile_placeholder);
                }
                Bitmap resized = Bitmap.createScaledBitmap(img, imageSize, imageSize, true);
                BitmapDrawable d = new BitmapDrawable(getResources(), resized);
                // With a gravity set, the BitmapDrawable is drawn at its own size at the start
                // edge instead of being stretched across the whole row.
                d.setGravity(Gravity.START);
                view.setBackground(d);

                Drawable border = ResourcesCompat.getDrawable(getResources(), R.drawable.circle_border, null);
                // setCompoundDrawables uses the drawable's bounds as they are. Giving the border
                // the same square as the picture makes the text start after the image plus
                // text_margin.
                if (border != null) border.setBounds(0, 0, imageSize, imageSize);
                view.setCompoundDrawables(border, null, null, null);
                view.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.text_margin));
                // Zero padding lines the compound border up with the background picture at the
                // row's edge.
                view.setPadding(0, 0, 0, 0);
                return view;
            }
        };
    }

    /**
     * Reloads doctors from the database and rebuilds both the allowed list and the adapter from
     * scratch. This also replaces rows the sync task added or removed mid-run.
     */
    private void showDoctorList() {
        List<Doctor> list = doctorDB.getReferralDoctorList(-2);
        listAllowedDoctors.clear();
        // Also clears the adapter's backing list.
        adapter.clear();

        DiagnosisDatabaseHandler checkupDb = DiagnosisDatabaseHandler.getInstance(DoctorListActivity.this);
        Checkup currentCheckup = PageChangeClickListener.Current.getCheckup(this);
        try {
            // Iterates over a copy of the list.
            for (Doctor doctor : new ArrayList<>(list)) {
                // Referral must be allowed from the user to the doctor and from the doctor to the
                // user, for the current checkup. Failing either direction hides the doctor.
                if (!checkupDb.checkReferralAllowed(PageChangeClickListener.Current.getUserId(this), doctor.getSsid(), currentCheckup) || !checkupDb.checkReferralAllowed(doctor.getSsid(), PageChangeClickListener.Current.getUserId(this), currentCheckup)) {
                    continue;
                }
                listAllowedDoctors.add(doctor);
                adapter.add(doctor);
            }
        } catch (Exception e) {
            // Any exception ends the loop early. Doctors added before it stay listed, and the
            // error is logged.
            ParseUtils.log(DoctorListActivity.this, e, getClass(), "doctor list exception adding to adapter: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.DOCTOR);
        }

    }

    @Override
    protected void updateContent() {
        // Rebuilds the list from the database whenever BaseActivity asks for a content update.
        showDoctorList();
    }

    /**
     * onPreExecute shows the refresh spinner and doInBackground does the network and database
     * work. onPostExecute hides the spinner and reloads the list on the UI thread. The background
     * steps change the adapter only through runOnUiThread.
     */
    public class DoctorListTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(swipeRefreshLayout, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DoctorListActivity context = DoctorListActivity.this;
            // Skips the network when rows are already shown, DateUtil says no automatic update is
            // due, and the refresh was not manual. This case still reports success.
            if (adapter.getCount() != 0 && !DateUtil.updateAuto(DateUtil.getLastDate(context)) && !updateManual)
                return true;
            // The full local doctor table, not just referral doctors, is the baseline that
            // setDoctorList merges into.
            list = doctorDB.getDoctorList();
            String url = WelleLorApplication.BASE_URL + getString(R.string.url_network);
            url += "?last_date=" + DateUtil.getLastDate(context);
            JSONObject objectAll = HttpRequest.get(context, url);
            // Null means the request or JSON parsing failed, and an empty array means no active
            // connections. Both end the sync here with true.
            JSONArray ssids = getReferralConnections(context, objectAll);
            if (ssids == null || ssids.length() == 0) {
                return true;
            }

            url = WelleLorApplication.BASE_URL + getString(R.string.url_doctor);
            url += "?user_id=" + PageChangeClickListener.Current.getUserId(context);
            // ssids is an array of objects, each holding an ssid, a last_modified and any other
            // fields left from the connection row. It is sent as its JSON text.
            url += "&ssids=" + ssids.toString();

            String policyUrl = WelleLorApplication.BASE_URL + getString(R.string.url_doctor_policy);
            policyUrl += "?user_id=" + PageChangeClickListener.Current.getUserId(context);
            policyUrl += "&ssids=" + ssids.toString();
            JSONObject objectIndividuals = HttpRequest.get(context, url);
            JSONObject doctorPolicies = HttpRequest.get(context, policyUrl);
            // The policy response may be null. setDoctorList then merges doctors without policies.
            return setDoctorList(objectIndividuals, doctorPolicies);
        }

        /**
         * Turns the connection rows into the objects the doctor request expects and drops ended
         * connections locally. Returns null if the response is null or any JSONException occurs.
         */
        private JSONArray getReferralConnections(final Context context, JSONObject objectAll) {
            JSONArray ssids = new JSONArray();
            if (objectAll == null) // Request failed
            {
                return null;
            }
            try {
                JSONArray array = objectAll.getJSONArray(getString(R.string.object));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject doctorConnectionJson = array.getJSONObject(i);

                    // optInt yields 0 when doctor_b is missing, and getDoctor then looks up ssid
                    // 0.
                    final Doctor doctor = doctorDB.getDoctor(doctorConnectionJson.optInt(getString(R.string.doctor_b)));
                    // Any status other than 1 counts as ended. The doctor is dropped from the
                    // adapter and skipped from the request.
                    if (doctorConnectionJson.optInt(getString(R.string.status)) != 1) // no longer referred
                    {
                        if (doctor != null) {
                            // The adapter notifies its ListView, so it is changed on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.remove(doctor);
                                }
                            });
                            // The user's own doctor record is kept in the database even when its
                            // connection ended.
                            if (doctor.getSsid() != PageChangeClickListener.Current.getUserId(context)) {
                                doctorDB.removeDoctor(doctor);
                            }
                        }
                        continue;
                    }
                    if (doctor != null) {
                        // Each entry carries the local last_modified of a known doctor, or
                        // DateUtil.getDate(1) for a doctor not yet stored.
                        doctorConnectionJson.put(getString(R.string.last_modified), doctor.getLast_modified());
                    } else {
                        doctorConnectionJson.put(getString(R.string.last_modified), DateUtil.getDate(1));
                    }
                    // doctor_b is renamed to ssid. getInt throws if the value is missing or not
                    // numeric, which makes the whole method return null.
                    doctorConnectionJson.put(getString(R.string.ssid), doctorConnectionJson.getInt(getString(R.string.doctor_b)));
                    doctorConnectionJson.remove(getString(R.string.doctor_b));
                    doctorConnectionJson.remove(getString(R.string.status));

                    ssids.put(doctorConnectionJson);
                }
            } catch (JSONException e) {
                return null;
            }
            return ssids;
        }

        private boolean setDoctorList(JSONObject object, JSONObject policyObject) {
            if (object == null || object.optJSONArray(getString(R.string.object)) == null) // Request failed
            {
                return false;
            }
            HashMap<Integer, Doctor> localDoctorMap = new HashMap<>();
            HashMap<Integer, JSONObject> policyMap = new HashMap<>();
            for (Doctor doctor : list) {
                localDoctorMap.put(doctor.getSsid(), doctor);
            }

            try {
                JSONArray array = object.getJSONArray(getString(R.string.object));

                JSONArray policies;
                if (policyObject != null) {
                    policies = policyObject.getJSONObject(getString(R.string.object)).
                            getJSONArray(getString(R.string.policies));
                } else {
                    policies = new JSONArray();
                }

                for (int i = 0; i < policies.length(); i++) {
                    JSONObject policyJson = policies.getJSONObject(i);
                    // Policies are keyed by their doctor_ssid for lookup while merging. The
                    // policy's own ssid field is what gets recorded for the caller.
                    policyMap.put(policyJson.optInt(getString(R.string.doctor_ssid)), policyJson);
                    updatedPoliciesSsids.add(policyJson.optInt(getString(R.string.ssid)));
                }

                // Only the element at this index passes true as setThumbnail's last argument.
                int lastUpdated = UserDatabaseUtil.getLastThumbnailUpdate(array);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject doctorJson = array.getJSONObject(i);
                    int ssid = UserDatabaseUtil.getInteger(doctorJson.getString(getString(R.string.ssid)));

                    // Any is_deleted value other than the string "false" counts as deleted, for
                    // example "true" or "1".
                    if (doctorJson.has(getString(R.string.is_deleted)) && !doctorJson.getString(getString(R.string.is_deleted)).equals("false")) {
                        localDoctorMap.remove(ssid);
                        // Only the ssid is set, and that is the key removeDoctor and the list and
                        // adapter removals are given.
                        final Doctor removeDoctor = new Doctor();
                        removeDoctor.setSsid(ssid);
                        if (doctorDB.removeDoctor(removeDoctor)) {
                            list.remove(removeDoctor);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.remove(removeDoctor);
                                }
                            });
                        }
                    } else if (localDoctorMap.containsKey(ssid)) {
                        // Updates the stored doctor object in place with the server fields.
                        Doctor doctor = localDoctorMap.get(ssid);

                        GetUserTask userTask = new GetUserTask(DoctorListActivity.this);
                        userTask.getUserInfo(doctor, doctorJson);
                        userTask.getDoctorInfo(doctor, doctorJson);

                        if (policyMap.containsKey(ssid)) {
                            JSONObject policyJson = policyMap.get(ssid);
                            // accumulate adds the doctor's JSON under the doctor key of the policy
                            // object, so the stored policy text embeds the doctor data.
                            policyJson.accumulate(getString(R.string.doctor), doctorJson);
                            doctor.setPolicy(policyJson.toString());
                        }

                        if (doctor.getProfile_picture_url() != null && doctor.getProfile_picture_url().length() > 0) {
                            // A thumbnail is fetched only when the profile picture URL is
                            // non-empty.
                            UserDatabaseUtil.setThumbnail(DoctorListActivity.this, doctorDB, doctor, i == lastUpdated);
                        }
                        doctorDB.addDoctor(doctor);
                        // Removing matched ssids leaves in the map only local doctors that the
                        // response did not mention.
                        localDoctorMap.remove(ssid);
                    } else {
                        final Doctor doctor = new Doctor();
                        doctor.setSsid(ssid);

                        GetUserTask userTask = new GetUserTask(DoctorListActivity.this);
                        userTask.getUserInfo(doctor, doctorJson);
                        userTask.getDoctorInfo(doctor, doctorJson);
                        if (policyMap.containsKey(ssid)) {
                            JSONObject policyJson = policyMap.get(ssid);
                            policyJson.accumulate(getString(R.string.doctor), doctorJson);
                            doctor.setPolicy(policyJson.toString());
                        }
                        if (doctor.getProfile_picture_url() != null && doctor.getProfile_picture_url().length() > 0) {
                            UserDatabaseUtil.setThumbnail(DoctorListActivity.this, doctorDB, doctor, i == lastUpdated);
                        }

                        // The new doctor is added to the adapter only when addDoctor returns true.
                        if (doctorDB.addDoctor(doctor)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.add(doctor);
                                }
                            });
                        }
                        localDoctorMap.remove(ssid);
                    }
                }
                // Local doctors missing from the response are saved again only if a policy arrived
                // for them. Their policy text has no embedded doctor JSON.
                for (Integer ssid : localDoctorMap.keySet()) {
                    Doctor doctor = localDoctorMap.get(ssid);
                    if (policyMap.containsKey(ssid)) {
                        JSONObject policyJson = policyMap.get(ssid);
                        doctor.setPolicy(policyJson.toString());
                        doctorDB.addDoctor(doctor);
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs whether the sync succeeded or not, so the list is always rebuilt from the
            // database.
            HttpRequest.showProgress(swipeRefreshLayout, false);
            showDoctorList();
        }
    }
}
