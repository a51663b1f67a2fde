/*
 * Dialog that shows one radio button per entry of a list preference and reports the chosen one to
 * SettingsFragment. newInstance packs the preference key, the title and the ids of the entries and
 * entry-values arrays into the arguments, together with the current value. onCreateView reads them
 * back, builds the buttons and checks the one whose value matches. Picking a button passes its
 * label and value to the SettingsFragment in R.id.content, logs the change and dismisses, while
 * Cancel dismisses with no change.
 */
package com.wellelor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class SettingsListFragment extends DialogFragment {

    private static final String PREFERENCE = "preference";
    private static final String TITLE = "title";
    private static final String ENTRIES = "entries";
    private static final String ENTRY_VALUES = "entryValues";
    private static final String CURRENT_VALUE = "currentValue";

    /**
     * Every int parameter is a resource id: preference is also passed to getResourceName when
     * logging, title is a string, and entries and entryValues are string arrays in matching order.
     */
    public static SettingsListFragment newInstance(int preference, int title, int entries, int entryValues, String currentValue) {
        SettingsListFragment fragment = new SettingsListFragment();
        // The retained instance keeps its arguments across configuration changes.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putInt(PREFERENCE, preference);
        args.putInt(TITLE, title);
        args.putInt(ENTRIES, entries);
        args.putInt(ENTRY_VALUES, entryValues);
        args.putString(CURRENT_VALUE, currentValue);
        fragment.setArguments(args);

        return fragment;
    }

    public SettingsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's own title bar; the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_settings_list_preference, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RadioGroup radioGroup = rootView.findViewById(R.id.radioGroup);
        final int preferenceKey = getArguments().getInt(PREFERENCE);
        int preferenceTitle = getArguments().getInt(TITLE);
        ((TextView) rootView.findViewById(R.id.title)).setText(getString(preferenceTitle));
        ((TextView) rootView.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgrey));
        int entries = getArguments().getInt(ENTRIES);
        int entryValues = getArguments().getInt(ENTRY_VALUES);
        String currentValue = getArguments().getString(CURRENT_VALUE);
        // A missing current value becomes 0; with entries Small and Large valued 0 and 1, Small is
        // then checked.
        if (currentValue == null) {
            currentValue = "0";
        }
        String[] entriesArray = getResources().getStringArray(entries);
        // entryValuesArray needs at least as many items as entriesArray, because the loop indexes
        // both by the entries' positions.
        String[] entryValuesArray = getResources().getStringArray(entryValues);

        int paddingValue = (int) getResources().getDimension(R.dimen.text_margin);

        for (int i = 0; i < entriesArray.length; i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(entriesArray[i]);
            // The value is kept in the tag, so the change listener can read it back next to the
            // visible label.
            radioButton.setTag(entryValuesArray[i]);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
            radioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgrey));
            // If no value matches, the dialog opens with no button checked.
            if (currentValue.equals(entryValuesArray[i])) {
                radioButton.setChecked(true);
            }
            radioButton.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
            radioGroup.addView(radioButton);
        }
        // Attached after the initial setChecked, so checking the current value in advance does not
        // fire it and close the dialog.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                String summary = radioButton.getText().toString();
                String value = radioButton.getTag().toString();
                // Expects the fragment in R.id.content to be a SettingsFragment; any other
                // fragment there fails the cast.
                SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.content);
                settingsFragment.setListPreferenceChanged(preferenceKey, summary, value);
                ParseUtils.log(SettingsListFragment.this.getActivity(), "settings list preference changed: {" + getResources().getResourceName(preferenceKey) + ": " + summary + "}",
                        ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "success", ParseUtils.Level.information);
                dismiss();
            }
        });

        rootView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Utils.setAppColor(getActivity(), rootView);

        return rootView;
    }
}
