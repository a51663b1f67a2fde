/*
 * Lets the user pick a condition from a server-supplied list, or type their own, and then either
 * returns the choice to the caller or opens the body map. ConditionListTask fills two parallel
 * lists of keys and display values. Its onPostExecute either forwards straight to next(), when the
 * list is empty or a previous key was supplied, or shows the grid. Grid taps and the free-text row
 * both write selectedKey and selectedCondition, which next() packs into the outgoing intent.
 * toggleBackground keeps a single highlighted row through lastView.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionSelectionActivity extends BaseActivity {

    /**
     * When the launching intent carries this value under request_data, next() hands the selection
     * back with setResult instead of starting the body map.
     */
    public static final int CONDITION_REQUEST_CODE = 102;
    public class ConditionListTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        public ConditionListTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = WelleLorApplication.BASE_URL
                    + getString(R.string.url_condition_list);

            JSONObject jsonResponse;
            boolean success = false;
            try {
                jsonResponse = HttpRequest.get(context, url);
                if (jsonResponse != null) {
                    // The "object" array holds two-element arrays, key first and display value
                    // second, so index i in both lists describes the same condition. The lists are
                    // cleared first so a rerun does not duplicate entries. They are filled on the
                    // worker thread and read later on the UI thread.
                    JSONArray jsonArrayCondition = jsonResponse.getJSONArray("object");
                    conditionsListKey.clear();
                    conditionsListValue.clear();
                    for (int i = 0; i < jsonArrayCondition.length(); i++) {
                        JSONArray array = jsonArrayCondition.getJSONArray(i);
                        conditionsListKey.add(array.optString(0));
                        conditionsListValue.add(array.optString(1));
                    }
                    success = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), false);
            // A key from the caller that exists in the list is preselected, and its display value
            // is taken from the same index.
            previousSelectedKey = getIntent().getStringExtra(getString(R.string.selectedConditionKey));

            if (previousSelectedKey != null && conditionsListKey.contains(previousSelectedKey)) {
                selectedKey = previousSelectedKey;
                int index = conditionsListKey.indexOf(selectedKey);
                selectedCondition = conditionsListValue.get(index);
            }

            // With no conditions, or with any previous key (even one not in the list, which leaves
            // selectedKey as ""), next() forwards at once and the activity finishes without
            // showing its grid. On a first run, a null response leaves the lists empty, so this
            // branch is taken.
            if(conditionsListKey.size() == 0 || previousSelectedKey != null) {
                next();
                finish();
                return;
            }

            toolbar.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);

            // When parsing throws, the grid is left without an adapter.
            if (success) {
                conditionsAdapter = new ConditionsAdapter(context);
                gridView.setAdapter(conditionsAdapter);
            }
        }
    }

    ViewGroup layout;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condition_selection);
        layout = (ViewGroup) findViewById(R.id.layout);

        // Set toolbar and enable back navigation.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ConditionListTask conditionListTask = new ConditionListTask(this);
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks rather than queuing it on
        // the default serial executor.
        conditionListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        gridView = (GridView) findViewById(R.id.conditionsGridView);
        nextButton = (Button) findViewById(R.id.nextActivityButton);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                toggleBackground(view,lastView);

                // A regular row is selected only while the "other" field is empty. Once text has
                // been typed, a tap on any row selects that text under the key "other".
                if (!conditionsListKey.get(position).equalsIgnoreCase("other") &&
                        conditionsAdapter.otherText.equalsIgnoreCase(""))
                {
                    selectedCondition = conditionsListValue.get(position);
                    selectedKey = conditionsListKey.get(position);
                }
                else
                {
                    selectedCondition = conditionsAdapter.otherText;
                    selectedKey = "other";
                }

                nextButton.setEnabled(true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

    }
    private void next() {
        boolean isRequestCode = false;
        // request_data defaults to 0 when absent, so only an explicit 102 switches to result mode.
        if (getIntent() != null && getIntent().getIntExtra(getString(R.string.request_data), 0) == CONDITION_REQUEST_CODE) {
            isRequestCode = true;
        }
        // In result mode, a bare Intent carries the extras back to the caller. Otherwise the
        // intent targets BodyMapActivity.
        Intent intent = isRequestCode ? new Intent() : new Intent(this, BodyMapActivity.class);

        setSpotTypeSelection(selectedCondition, intent);
        intent.putExtra(getString(R.string.selectedConditionKey), selectedKey);
        intent.putExtra(getString(R.string.selectedConditionValue), selectedCondition);
        // The previous key is added only when the caller supplied one.
        if(previousSelectedKey != null){
            intent.putExtra(getString(R.string.previous), previousSelectedKey);
        }
        MixpanelUtil.skinConditionSelected();

        if (isRequestCode) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            SubmissionUtils.startBodyMap(ConditionSelectionActivity.this, intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Maps condition text to a spot type. Text containing "Skin Growth" (case-sensitive) gives 0,
     * and exactly "Hair Loss" ignoring case gives 1. Anything else, including typed text, gives 2.
     * Example: "Skin Growth (moles)" gives 0, and "hair loss" gives 1.
     */
    public void setSpotTypeSelection(String condition, Intent intent) {
        if (condition.contains("Skin Growth"))
            intent.putExtra(getString(R.string.intent_spot_type), 0);
        else if (condition.equalsIgnoreCase("Hair Loss"))
            intent.putExtra(getString(R.string.intent_spot_type), 1);
        else
            intent.putExtra(getString(R.string.intent_spot_type), 2);
    }

    public class ConditionsAdapter extends BaseAdapter {
        private Context context;
        EditText conditionEditText;
        TextView conditionTextView;
        String otherText = "";

        public ConditionsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return conditionsListKey.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

                // Row views are recycled, so a reused view keeps its old visibility, text and
                // watcher. Each branch below therefore sets visibility and content again.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.each_condition_selection_item_layout,
                            null);
                }

                // These fields always point at the views of the row bound most recently.
                conditionEditText = (EditText) convertView.findViewById(R.id.conditionEditText);
                conditionTextView = (TextView) convertView.findViewById(R.id.conditionTextView);

                if (!conditionsListKey.get(position).equalsIgnoreCase("other"))
                {
                    conditionEditText.setVisibility(View.GONE);
                    conditionTextView.setVisibility(View.VISIBLE);
                    // Moves any parenthesised part onto its own line. For example, "Eczema (rash)"
                    // becomes "Eczema " with "(rash)" on the next line.
                    String value = conditionsListValue.get(position).replace("(", "\n" + "(");
                    conditionTextView.setText(value);

                    // selectedKey starts as "", so no row is highlighted until a tap or a
                    // preselection sets it.
                    if(selectedKey.equals(conditionsListKey.get(position)))
                    {
                        toggleBackground(convertView, lastView);
                    }
                    else {
                        Utils.setAppColorBorder(context, conditionTextView);
                        conditionTextView.setTextColor(getResources().getColor(R.color.black_transparent));
                    }
                }
                else
                {
                    conditionTextView.setVisibility(View.GONE);
                    conditionEditText.setVisibility(View.VISIBLE);
                    // The server's label shows as a hint until the user types. After that, the
                    // typed text is put back so that re-binding the row does not lose it.
                    if (otherText.equalsIgnoreCase("")) {
                        conditionEditText.setHint(conditionsListValue.get(position));
                        conditionEditText.setHintTextColor(context.getResources().getColor(R.color.black_transparent));
                    }
                    else
                    {
                        conditionEditText.setText(otherText);
                    }

                    Utils.setAppColorBorder(context, conditionEditText);
                }

            final TextView rowTextView = conditionTextView;
            // The active watcher is kept in a tag on the EditText, keyed by its id. A recycled
            // view can then drop its old watcher before a new one is added; without this, watchers
            // pile up and every keystroke runs all of them.
            TextWatcher previousWatcher = (TextWatcher) conditionEditText.getTag(R.id.conditionEditText);
            if (previousWatcher != null) {
                conditionEditText.removeTextChangedListener(previousWatcher);
            }
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Highlights the row as soon as typing starts, so editing visibly selects the
                    // free-text entry.
                    toggleBackground(rowTextView, lastView);
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    otherText = conditionEditText.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Typing makes the typed text the selection, under the field_option_other key.
                    // Next stays enabled only while that text is non-empty.
                    otherText = editable.toString();
                    selectedCondition = otherText;
                    selectedKey = getString(R.string.field_option_other);
                    nextButton.setEnabled(!editable.toString().isEmpty());
                }
            };
            conditionEditText.addTextChangedListener(textWatcher);
            conditionEditText.setTag(R.id.conditionEditText, textWatcher);

            return convertView;
        }

    }

    GridView gridView;
    /**
     * Both start as "" rather than null so that the equals and contains calls work before anything
     * is chosen.
     */
    String selectedCondition = "";
    String selectedKey = "";

    Button nextButton;
    ConditionsAdapter conditionsAdapter;

    List<String> conditionsListKey = new ArrayList<>();
    List<String> conditionsListValue = new ArrayList<>();
    /**
     * Holds the currently highlighted row. toggleBackground removes the old entry before adding a
     * new one, so it holds at most one view.
     */
    List<View> lastView = new ArrayList<>();
    String previousSelectedKey;

    /**
     * Restores the previously highlighted row to the bordered style with translucent black text.
     * It then gives the given row the button background and white text, records it as highlighted,
     * and applies the app colour. The given view must contain a conditionTextView.
     */
    public void toggleBackground (View view, List<View> lastView) {
        if(lastView.size() > 0)
        {

            Utils.setAppColorBorder(this, lastView.get(0).findViewById(R.id.conditionTextView));

            ((TextView)lastView.get(0).findViewById(R.id.conditionTextView)).
                    setTextColor(getApplicationContext().getResources().getColor(R.color.black_transparent));
            lastView.remove(0);
        }
        view.findViewById(R.id.conditionTextView).setBackgroundResource(R.drawable.button_background);
        ((TextView)view.findViewById(R.id.conditionTextView))
                .setTextColor(getApplicationContext().getResources().getColor(R.color.white));
        lastView.add(view);

        Utils.setAppColor(this, view);
    }
}
