/*
 * Lets the user search for a drug allergy or a current medication, chosen by boolean intent
 * extras, and returns the tapped item to the calling activity as a result intent. Typing three or
 * more characters starts a background request whose results are merged into an in-memory cache for
 * the active mode. Each keystroke then filters that cache, plus the rows already shown, by
 * case-insensitive substring and rebuilds the list adapter. The cache lists are shared between the
 * UI thread and pool threads and are guarded by synchronizing on the list itself. Tapping a row
 * finishes the activity with either the item's identifiers or a duplicate flag, decided by
 * comparing names with the already selected items passed in.
 */
package com.wellelor;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPrescriptionSearchActivity extends BaseActivity {

    AutoCompleteTextView searchField;
    ListView suggestionListView;
    ImageButton searchCancelButton;
    /**
     * Both adapters are replaced rather than updated by setDrugAllergyAdapter and
     * setCurrentMedicationAdapter, so any reference kept elsewhere goes stale after the next
     * filter run.
     */
    ArrayAdapter<DrugAllergyItems> drugAllergyAdapter;
    ArrayAdapter<CurrentMedicationItems> currentMedicationAdapter;
    /**
     * Cache of every item fetched in drug-allergy mode, deduplicated through contains (so through
     * the item's equals). Background tasks write it and updateSearchList reads it, both while
     * holding a lock on the list itself.
     */
    private List<DrugAllergyItems> drugAllergyItemsList = new ArrayList<>();
    private List<CurrentMedicationItems> currentMedicationItemsList = new ArrayList<>();
    /**
     * Items the caller has already chosen, used only to detect duplicates on tap. onCreate
     * replaces it from the intent when the matching mode flag is set.
     */
    private List<DrugAllergyItems> selectedDrugAllergies = new ArrayList<>();
    /**
     * Names that decide whether a row shows the tick mark.
     */
    private List<String> selectedDrugAllergyNames = new ArrayList<>();
    private List<CurrentMedicationItems> selectedCurrentMedication = new ArrayList<>();
    private List<String> selectedCurrentMedicationNames = new ArrayList<>();
    /**
     * Query of the last filter run with at least three characters, or null after a shorter one.
     * onTextChanged skips a new request while the text still contains it.
     */
    String previousSearch;
    /**
     * If both flags are set, drug-allergy mode wins in every if/else branch. If neither is set, no
     * rows are listed and no result is returned.
     */
    boolean isDrugAllergies = false;
    boolean isCurrentMedication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_prescription_search);
        searchField = (AutoCompleteTextView) findViewById(R.id.autoCompleteSearchField);
        suggestionListView = (ListView) findViewById(R.id.listView);
        searchCancelButton = (ImageButton) findViewById(R.id.search_cancel_button);

        // Missing extras default to false, which leaves both modes off.
        isDrugAllergies = getIntent().getBooleanExtra("isDrugAllergies", false);
        isCurrentMedication = getIntent().getBooleanExtra("isCurrentMedication", false);

        if(isDrugAllergies) {
            // The passed lists replace the empty defaults, and the caller must supply them under
            // these keys.
            selectedDrugAllergies = (List<DrugAllergyItems>) getIntent().getSerializableExtra("drugAllergyList");
            selectedDrugAllergyNames = (List<String>) getIntent().getSerializableExtra("drugAllergyListNames");
        }
        if(isCurrentMedication){
            selectedCurrentMedicationNames = (List<String>) getIntent().getSerializableExtra("currentMedicationListNames");
            selectedCurrentMedication = (List<CurrentMedicationItems>) getIntent().getSerializableExtra("currentMedicationList");
        }
        // Empty adapters are created up front so the text watcher and the click handler can call
        // clear and getItem before any search has run.
        setDrugAllergyAdapter(new ArrayList<DrugAllergyItems>());
        setCurrentMedicationAdapter(new ArrayList<CurrentMedicationItems>());
        searchField.addTextChangedListener(searchListener);
        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // selected item
                if(isDrugAllergies) {
                    // The position is resolved against the adapter currently attached, which
                    // updateSearchList rebuilds on every filter run.
                    setDrugAllergy(drugAllergyAdapter.getItem(position));
                }else if(isCurrentMedication){
                    setCurrentMedication(currentMedicationAdapter.getItem(position));
                }
            }
        });
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with an empty string, which empties the
                // list and hides this button.
                searchField.setText("");
            }
        });
    }

    private TextWatcher searchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than s, so the request check and the filter below see
            // the same text.
            String s1 = searchField.getText().toString();
            // A request is sent only for three or more characters that do not extend the last
            // query. For example, after "asp", typing "aspi" reuses the cache, while "ibu" fetches
            // again. previousSearch is read here before updateSearchList below overwrites it.
            if ((previousSearch == null || !s1.contains(previousSearch)) && s1.length() >= 3) {
                // Runs on the thread pool, so several searches can be in flight at once. Each one
                // merges into the same cache and refilters with the field's text when it finishes.
                new EPrescriptionItemListTask(s1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (s1.isEmpty()) {
                findViewById(R.id.enter3Characters).setVisibility(View.VISIBLE);
                if(isDrugAllergies) {
                    drugAllergyAdapter.clear();
                    drugAllergyAdapter.notifyDataSetChanged();
                }else  if(isCurrentMedication){
                    currentMedicationAdapter.clear();
                    currentMedicationAdapter.notifyDataSetChanged();
                }
                searchCancelButton.setVisibility(View.GONE);
            } else {
                // Filtering runs even for one or two characters, over whatever is already cached.
                updateSearchList(s1);
                findViewById(R.id.enter3Characters).setVisibility(View.GONE);
                searchCancelButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Rebuilds the visible list for search from the cache of the active mode. With three or more
     * characters, the rows currently shown are merged in first, previousSearch is recorded and the
     * old adapter is cleared. With fewer, previousSearch is reset to null. Items are kept when
     * their name contains search ignoring case (US locale), and a new adapter over the kept items
     * is attached to the list view.
     */
    public void updateSearchList(String search) {

        if (isDrugAllergies) {
            List<DrugAllergyItems> itemsToFilter = new ArrayList<>();
            List<DrugAllergyItems> filtered = new ArrayList<>();
            // Copies the cache under its lock, so the background task can keep adding while this
            // thread filters the copy.
            synchronized (drugAllergyItemsList) {
                itemsToFilter.addAll(drugAllergyItemsList);
            }
            if (search.length() >= 3) {
                // Rows shown by the current adapter are added unless contains already finds them,
                // so they stay eligible even when they are not in the cache.
                for (int i = 0; i < drugAllergyAdapter.getCount(); ++i) {
                    DrugAllergyItems item1 = (DrugAllergyItems) drugAllergyAdapter.getItem(i);
                    if (!itemsToFilter.contains(item1)) {
                        itemsToFilter.add(item1);
                    }
                }
                previousSearch = search;
                // Clears the old adapter's backing list; the merged copy above still holds those
                // items.
                drugAllergyAdapter.clear();
            } else {
                previousSearch = null;
            }
            for (DrugAllergyItems item : itemsToFilter) {
                // With search "asp", "Aspirin" is kept because "aspirin" contains "asp", while
                // "Ibuprofen" is dropped. The length test rejects only names shorter than the
                // query, and those could not contain it anyway.
                if (search.length() <= item.getName().length() && item.getName().toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) {
                    filtered.add(item);
                }
            }
            // A fresh adapter is created here, so it has to be attached to the list view again
            // below.
            setDrugAllergyAdapter(filtered);

            suggestionListView.setAdapter(drugAllergyAdapter);
            drugAllergyAdapter.notifyDataSetChanged();
        } else if (isCurrentMedication) {
            // Same steps as the drug-allergy branch, applied to the medication cache and adapter.
            List<CurrentMedicationItems> itemsToFilter = new ArrayList<>();
            List<CurrentMedicationItems> filtered = new ArrayList<>();
            synchronized (currentMedicationItemsList) {
                itemsToFilter.addAll(currentMedicationItemsList);
            }
            if (search.length() >= 3) {
                for (int i = 0; i < currentMedicationAdapter.getCount(); ++i) {
                    CurrentMedicationItems item1 = currentMedicationAdapter.getItem(i);
                    if (!itemsToFilter.contains(item1)) {
                        itemsToFilter.add(item1);
                    }
                }
                previousSearch = search;
                currentMedicationAdapter.clear();
            } else {
                previousSearch = null;
            }
            for (CurrentMedicationItems item : itemsToFilter) {
                if (search.length() <= item.getName().length() && item.getName().toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) {
                    filtered.add(item);
                }
            }
            setCurrentMedicationAdapter(filtered);
            suggestionListView.setAdapter(currentMedicationAdapter);
            currentMedicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps list in an adapter whose rows customGetView draws from that same list, so one list
     * backs both the adapter's count and the row contents.
     */
    private void setDrugAllergyAdapter(final List<DrugAllergyItems> list) {
        drugAllergyAdapter = new ArrayAdapter<DrugAllergyItems>(this, R.layout.list_layout_selected_eprescriptions, R.id.selectedEPrescription, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return customGetView(position, convertView, parent, list);
            }
        };
    }

    private void setCurrentMedicationAdapter(final List<CurrentMedicationItems> list) {
        currentMedicationAdapter = new ArrayAdapter<CurrentMedicationItems>(this, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return customGetView(position, convertView, parent, list);
            }
        };
    }

    /**
     * Builds or reuses a row from list_layout_selected_eprescriptions and sets its text to the
     * item's name. It shows the tick mark when that name is among the selected names for the
     * active mode. maValues must be the list backing the calling adapter, because position indexes
     * it directly.
     */
    private View customGetView(int position, View convertView, ViewGroup parent, List<?> maValues) {
        View row;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_layout_selected_eprescriptions, null);
        } else {
            row = convertView;
        }
        TextView eprescriptionName = (TextView) row.findViewById(R.id.selectedEPrescription);
        ImageView isTicked = (ImageView) row.findViewById(R.id.tick_eprescription);
        // The cast relies on the mode flag matching the type of list passed in.
        if(isDrugAllergies) {
            eprescriptionName.setText(((DrugAllergyItems) maValues.get(position)).getName());
            for (int i = 0; i < selectedDrugAllergyNames.size(); i++) {
                if (selectedDrugAllergyNames.contains(((DrugAllergyItems) maValues.get(position)).getName())) {
                    isTicked.setVisibility(View.VISIBLE);
                } else {
                    isTicked.setVisibility(View.GONE);
                }
            }
        }else if(isCurrentMedication){
            eprescriptionName.setText(((CurrentMedicationItems) maValues.get(position)).getName());
            for (int i = 0; i < selectedCurrentMedicationNames.size(); i++) {
                if (selectedCurrentMedicationNames.contains(((CurrentMedicationItems) maValues.get(position)).getName())) {
                    isTicked.setVisibility(View.VISIBLE);
                } else {
                    isTicked.setVisibility(View.GONE);
                }
            }
        }
        Utils.setAppColor(this, row);
        return row;
    }

    /**
     * Returns the tapped allergy to the caller and closes the screen. A duplicate sends only the
     * duplicate flag, still with RESULT_OK, so the caller must check that flag before reading the
     * item extras.
     */
    public void setDrugAllergy(DrugAllergyItems drugAllergyItems) {
        Intent intent = new Intent();
        if(checkDuplicateDrugAllergy(drugAllergyItems)) {
            intent.putExtra(getString(R.string.duplicateERx), true);
        }else{
            intent.putExtra(getString(R.string.name_eprescription), drugAllergyItems.getName());
            intent.putExtra(getString(R.string.code_drug_allergy_name), drugAllergyItems.getCode());
            intent.putExtra(getString(R.string.code_type_drug_allergy_name), drugAllergyItems.getCodeType());
            intent.putExtra(getString(R.string.rxcui), drugAllergyItems.getRxCUI());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Matches by name ignoring case, so "Penicillin" and "PENICILLIN" count as the same allergy
     * even if their codes differ. An empty selection list returns false.
     */
    public boolean checkDuplicateDrugAllergy(DrugAllergyItems drugAllergyItems){
        for(int i = 0; i < selectedDrugAllergies.size(); i++){
            if(drugAllergyItems.getName().equalsIgnoreCase(selectedDrugAllergies.get(i).getName()))
                return true;
        }
        return false;
    }

    /**
     * Same result contract as setDrugAllergy, but the item extras are the medication's two drug
     * ids and rxcui.
     */
    public void setCurrentMedication(CurrentMedicationItems currentMedicationItems) {
        Intent intent = new Intent();
        if(checkDuplicateCurrentMedication(currentMedicationItems)) {
            intent.putExtra(getString(R.string.duplicateERx), true);
        }else{
            intent.putExtra(getString(R.string.name_eprescription), currentMedicationItems.getName());
            intent.putExtra(getString(R.string.lexiGenDrugId), currentMedicationItems.getLexiGenDrugId());
            intent.putExtra(getString(R.string.lextDrugSynId), currentMedicationItems.getLexiDrugSynId());
            intent.putExtra(getString(R.string.rxcui), currentMedicationItems.getRxCUI());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Compares names ignoring case, as for allergies; an empty selection returns false.
     */
    public boolean checkDuplicateCurrentMedication(CurrentMedicationItems currentMedicationItems){
        for(int i = 0; i < selectedCurrentMedication.size(); i++){
            if(currentMedicationItems.getName().equalsIgnoreCase(selectedCurrentMedication.get(i).getName()))
                return true;
        }
        return false;
    }

    /**
     * Fetches suggestions for one query and adds each new item to the cache for the current mode.
     * The list is then refiltered using the text currently in the field, unless the field is empty.
     */
    public class EPrescriptionItemListTask extends AsyncTask<Void, Void, Boolean> {

        private String searchText;

        public EPrescriptionItemListTask(String searchText) {
            this.searchText = searchText;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress indicator, and onPostExecute hides it again whatever the result.
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays empty when neither mode flag is set.
            String searchUrl = "";
            if(isDrugAllergies) {
                searchUrl = WelleLorApplication.BASE_URL + getString(R.string.url_eprescription_drug_allergy);
            }else if(isCurrentMedication){
                searchUrl = WelleLorApplication.BASE_URL + getString(R.string.url_eprescription_current_medication);
            }
            // The query is URL-encoded so spaces and symbols survive; for example "co amox" is
            // sent as "co%20amox".
            JSONObject searchResponse = HttpRequest.get(EPrescriptionSearchActivity.this, searchUrl + "?q=" + Uri.encode(searchText), true);
            JSONObject response;
            JSONArray jsonArray;
            
            // A null response means the request failed, and the task then reports false without
            // touching the caches.
            if (searchResponse != null) {
                try {
                    // Items are read from an array named Items inside the wrapper object. A
                    // missing wrapper or array ends the parse with false, but items added before
                    // the error stay cached.
                    response = searchResponse.getJSONObject(getString(R.string.object));
                    jsonArray = response.getJSONArray("Items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject eprescriptionObject;
                        eprescriptionObject = jsonArray.getJSONObject(i);
                        if(isDrugAllergies) {
                            DrugAllergyItems drugAllergyItems = new DrugAllergyItems();
                            // optString and optInt fill absent keys with empty strings or zero
                            // instead of throwing.
                            drugAllergyItems.setName(eprescriptionObject.optString(getString(R.string.name_eprescription)));
                            drugAllergyItems.setCode(eprescriptionObject.optString(getString(R.string.code_drug_allergy_name)));
                            drugAllergyItems.setCodeType(eprescriptionObject.optInt(getString(R.string.code_type_drug_allergy_name)));
                            drugAllergyItems.setRxCUI(eprescriptionObject.optString(getString(R.string.rxcui)));
                            // Locks the same list that updateSearchList copies under, and skips
                            // items that contains finds already cached.
                            synchronized (drugAllergyItemsList) {
                                if (!drugAllergyItemsList.contains(drugAllergyItems)) {
                                    drugAllergyItemsList.add(drugAllergyItems);
                                }
                            }
                        }else if(isCurrentMedication){
                            CurrentMedicationItems currentMedicationItems = new CurrentMedicationItems();
                            currentMedicationItems.setName(eprescriptionObject.optString(getString(R.string.name_eprescription)));
                            currentMedicationItems.setLexiGenDrugId(eprescriptionObject.optString(getString(R.string.lexiGenDrugId)));
                            currentMedicationItems.setLexiDrugSynId(eprescriptionObject.optString(getString(R.string.lextDrugSynId)));
                            currentMedicationItems.setRxCUI(eprescriptionObject.optString(getString(R.string.rxcui)));
                            synchronized (currentMedicationItemsList) {
                                if (!currentMedicationItemsList.contains(currentMedicationItems)) {
                                    currentMedicationItemsList.add(currentMedicationItems);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), false);
            // Refreshes the adapter that is currently attached; the filter run below then replaces
            // it with one built from the updated cache.
            if(isDrugAllergies) {
                drugAllergyAdapter.notifyDataSetChanged();
            }else if(isCurrentMedication){
                currentMedicationAdapter.notifyDataSetChanged();
            }
            // Uses the field's current text, not searchText, because the user may have typed on
            // while the request ran. An empty field is left empty.
            String currentText = searchField.getText().toString();
            if (!currentText.isEmpty()) {
                updateSearchList(currentText);
            }

        }
    }
}
