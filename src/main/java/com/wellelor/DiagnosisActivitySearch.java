/*
 * Lets the user pick a diagnosis type from a searchable list and hands the choice back to the
 * calling screen. The list starts from the locally stored types, and each edit of the search field
 * re-filters it. When the text has at least two characters and does not merely extend the previous
 * query, a DiagnosisTypeListTask fetches matches from the server, merges them into
 * diagnosisTypeList and re-filters. Tapping an item, the keyboard done action and the done button
 * all end in setDiagnosis, which returns name, id and the caller's type extra with RESULT_OK and
 * finishes.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisActivitySearch extends BaseActivity implements View.OnClickListener {

    /**
     * Master list: local types plus the caller's prefill and any server results merged in;
     * reloaded from the database whenever the field is emptied.
     */
    private List<DiagnosisType> diagnosisTypeList;
    private ArrayAdapter<DiagnosisType> adapter;
    private ListView diagnosisListView;
    private EditText searchField;
    /**
     * Last filter of two or more characters passed to updateSearchList, or null after a shorter
     * one; lets the text listener skip server requests while the user only extends the query.
     */
    private String previousSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information_search_country);
        diagnosisListView = (ListView) findViewById(R.id.listView);
        diagnosisTypeList = DiagnosisDatabaseHandler.getInstance(this).getDiagnosisTypeList();
        setAdapter(diagnosisTypeList);
        diagnosisListView.setAdapter(adapter);

        diagnosisListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the tapped item as is, with whatever id it carries.
                setDiagnosis(adapter.getItem(position));
            }
        });

        searchField = (EditText) findViewById(R.id.searchField);
        searchField.setHint(R.string.addDiagnosis);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers a hardware Enter key. Typed text starts with id -1 and takes the
                // stored name and id when the master list holds an equal entry under
                // DiagnosisType's own equality; otherwise the free text goes back with id -1.
                // Returning true consumes every editor action, including ones not handled here.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    DiagnosisType diagnosis = new DiagnosisType();
                    diagnosis.setName(searchField.getText().toString());
                    diagnosis.setId(-1);
                    if(diagnosisTypeList.contains(diagnosis)){
                        DiagnosisType type = diagnosisTypeList.get(diagnosisTypeList.indexOf(diagnosis));
                        diagnosis.setName(type.getName());
                        diagnosis.setId(type.getId());
                    }
                    setDiagnosis(diagnosis);
                }
                return true;
            }
        });

        // first try to get caller's diagnosis information
        String diagnosisName = getIntent().getStringExtra(getString(R.string.diagnosis_type_name));
        int diagnosisId = getIntent().getIntExtra(getString(R.string.diagnosis_type_id),-1);
        // The caller's diagnosis is used only with a positive id and a name that is not null,
        // empty or the literal "null"; it is appended to the master list and shown as the only
        // row.
        if(diagnosisId > 0 && diagnosisName != null && !diagnosisName.equals("") && !diagnosisName.equals("null")){
            DiagnosisType diagnosis = new DiagnosisType();
            diagnosis.setName(diagnosisName);
            diagnosis.setId(diagnosisId);
            searchField.setText(diagnosisName);

            // show the "clear" button
            findViewById(R.id.search_cancel_button).setVisibility(View.VISIBLE);

            diagnosisTypeList.add(diagnosis);
            List<DiagnosisType> prefillList = new ArrayList<>();
            prefillList.add(diagnosis);
            setAdapter(prefillList);
            diagnosisListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Registered after the prefill setText, so filling in the caller's name neither starts a
        // server search nor re-filters the single-row list.
        searchField.addTextChangedListener(searchListener);

        Button searchDone = (Button) findViewById(R.id.done_button);
        Button searchBack = (Button) findViewById(R.id.back_button);
        ImageButton searchCancel = (ImageButton) findViewById(R.id.search_cancel_button);

        searchDone.setOnClickListener(this);
        searchBack.setOnClickListener(this);
        searchCancel.setOnClickListener(this);
    }

    private TextWatcher searchListener = new TextWatcher() {

        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

        public void onTextChanged(CharSequence cs, int start, int before, int count) {
            String filter = searchField.getText().toString();

            // do not search again if user is just narrowing the search
            if (previousSearch == null || !filter.contains(previousSearch)) {
                // send a request to search through all diagnosis types
                if(filter.length() >= 2) {
                    new DiagnosisTypeListTask(filter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Emptying the field reloads diagnosisTypeList from the database, which drops server
            // results and the prefill, then shows the full list.
            if (filter.isEmpty()) {
                // clear the search list
                adapter.clear();
                adapter.notifyDataSetChanged();

                // show all available diagnoses types
                diagnosisTypeList = DiagnosisDatabaseHandler.getInstance(DiagnosisActivitySearch.this).getDiagnosisTypeList();
                updateSearchList(filter);

                // remove the "clear" button
                findViewById(R.id.search_cancel_button).setVisibility(View.GONE);
            } else {
                updateSearchList(filter);

                // show the "clear" button
                findViewById(R.id.search_cancel_button).setVisibility(View.VISIBLE);
            }
        }

        public void afterTextChanged(Editable s) {}
    };

    /**
     * Example: filter "ne" while the adapter shows a server-only type "Nevus"; it is copied into
     * baseSearch, kept because it contains "ne" ignoring case, and shown in a fresh adapter.
     * Filters under two characters skip the merge and set previousSearch to null, so the next
     * two-character text fetches again.
     */
    public void updateSearchList(String filter) {
        // merge the adapter's current results with the master list to allow for incremental search
        List<DiagnosisType> baseSearch = new ArrayList<>();
        baseSearch.addAll(diagnosisTypeList);

        if (filter.length() >= 2) {
            for (int i = 0; i < adapter.getCount(); i++) {
                DiagnosisType d = adapter.getItem(i);

                if (!baseSearch.contains(d)) {
                    baseSearch.add(d);
                }
            }

            previousSearch = filter;

            // now that the previously retrieved results are saved, clear the list
            // If the list wasn't cleared here, the new search query results would be added on
            adapter.clear();
        } else {
            previousSearch = null;
        }

        // generate a new context-sensitive search result
        List<DiagnosisType> diagnosisTypeListCopy = new ArrayList<>();
        for (DiagnosisType diagnosisType : baseSearch) {
            // search
            if (filter.length() <= diagnosisType.getName().length() && diagnosisType.getName().toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US))) {
                diagnosisTypeListCopy.add(diagnosisType);
            }
        }

        // A new adapter is built over the filtered copy on every call rather than refilling the
        // old one, so it has to be attached to the ListView again.
        setAdapter(diagnosisTypeListCopy);
        diagnosisListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setAdapter(List<DiagnosisType> list){
        adapter = new ArrayAdapter<DiagnosisType>(
                this, android.R.layout.simple_list_item_1, list) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // Reads from the list the adapter was built with and shows getName, so the row
                // text does not depend on DiagnosisType.toString.
                DiagnosisType diagnosisType =list.get(position);
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(diagnosisType.getName());
                return textView;
            }
        };
    }

    private void setDiagnosis(DiagnosisType diagnosis) {
        // hide any keyboard in case the user selects an item before pressing the done button
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        Intent result = new Intent();
        // The type extra echoes the value the caller sent, defaulting to R.id.primary, so the
        // caller gets back the type it asked for alongside the name and id.
        result.putExtra(getString(R.string.diagnosis_type_name), diagnosis.getName());
        result.putExtra(getString(R.string.diagnosis_type_id), diagnosis.getId());
        result.putExtra(getString(R.string.type), getIntent().getIntExtra(getString(R.string.type), R.id.primary));
        setResult(RESULT_OK, result);

        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.done_button) {
            // keep the caller's diagnosis if the search text is unchanged,
            // otherwise look the entered text up in the master list
            String diagnosisName = getIntent().getStringExtra(getString(R.string.diagnosis_type_name));
            int diagnosisId = getIntent().getIntExtra(getString(R.string.diagnosis_type_id),-1);
            DiagnosisType diagnosis = new DiagnosisType();
            // Example: caller sent id 12 "Nevus" and the field still reads "Nevus", so id 12 is
            // returned; if the field now reads "nevus" the text goes through the master-list
            // lookup instead.
            if(diagnosisId > 0 && diagnosisName != null && !diagnosisName.equals("") && !diagnosisName.equals("null") && diagnosisName.equals(searchField.getText().toString())){
                diagnosis.setName(diagnosisName);
                diagnosis.setId(diagnosisId);
            } else {
                diagnosis.setName(searchField.getText().toString());
                diagnosis.setId(-1);
                diagnosis = seacrhDiagnosis(diagnosis);
            }

            setDiagnosis(diagnosis);
        }
        else if(v.getId() == R.id.back_button) {
            // hide the keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            onBackPressed();
        }
        else if(v.getId() == R.id.search_cancel_button) {
            searchField.setText("");
        }
    }

    /**
     * Compares each master name, ignoring case, with the trimmed input; a match copies the stored
     * id and spelling, and a later match overwrites an earlier one. With no match, or a null list,
     * the untrimmed text comes back with id -1.
     */
    private DiagnosisType seacrhDiagnosis(DiagnosisType diagnosis){
        if(diagnosisTypeList != null) {
            for (DiagnosisType diagnosisType : diagnosisTypeList) {
                if (diagnosisType.getName().equalsIgnoreCase(diagnosis.getName().trim())) {
                    diagnosis.setId(diagnosisType.getId());
                    diagnosis.setName(diagnosisType.getName());
                }
            }
        }
        return diagnosis;
    }

    public class DiagnosisTypeListTask extends AsyncTask<Void, Void, Boolean> {

        private String searchText;
        private final List<DiagnosisType> results = new ArrayList<>();

        public DiagnosisTypeListTask(String searchStr){
            this.searchText = searchStr;
        }

        @Override
        protected void onPreExecute () {
            // Show progress indicator
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean isDataSaved = false;

            String url = WelleLorApplication.BASE_URL
                    + getString(R.string.url_diagnosis_search);

            // The query is URI-encoded, so spaces and symbols in the search text arrive as a
            // single q parameter.
            String requestUrl = url + "?q=" + Uri.encode(searchText);

            JSONObject response = HttpRequest.get(DiagnosisActivitySearch.this, requestUrl);
            try {
                if(response != null) {
                    // Items sit in an array under the key held by the object string resource;
                    // optString and optInt yield an empty string and 0 for missing fields.
                    JSONArray resultArray = response.getJSONArray(getString(R.string.object));
                    for(int j=0; j < resultArray.length(); j++) {
                        JSONObject jsonObj = resultArray.getJSONObject(j);
                        DiagnosisType diagnoses = new DiagnosisType();
                        diagnoses.setName(jsonObj.optString(getString(R.string.diagnosis_type_name)));
                        diagnoses.setId(jsonObj.optInt(getString(R.string.diagnosis_type_id)));
                        diagnoses.setCategory(jsonObj.optInt(getString(R.string.diagnosis_type_category)));

                        results.add(diagnoses);
                    }

                    // True only when a response arrived and every item parsed; a JSONException
                    // keeps the items added before it, and results are merged either way.
                    isDataSaved = true;
                }
            } catch (JSONException e) {
            }
            return isDataSaved;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            // Runs on the UI thread. Several tasks can be in flight through the thread pool and
            // finish in any order; each adds only types not already in diagnosisTypeList, and the
            // Boolean result is not consulted.
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), false);
            for (DiagnosisType d : results) {
                if(!diagnosisTypeList.contains(d))
                    diagnosisTypeList.add(d);
            }
            adapter.notifyDataSetChanged();
            // Re-filters with the field's current text and records it as previousSearch.
            updateSearchList(searchField.getText().toString());
        }

    }
}
