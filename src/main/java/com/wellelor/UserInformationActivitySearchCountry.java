/*
 * Shows a searchable list of either country names or dial codes and returns the tapped entry to
 * the caller as an activity result. onCreate loads the static name-to-dial-code map from a bundled
 * JSON asset, builds and sorts the list for the requested type, and adds a text watcher that swaps
 * in a filtered adapter on every edit. The click handler reads from whichever adapter is current,
 * so it returns the filtered entry that was tapped. getCountryCode uses the same map and loads it
 * on first use when called before this activity has run.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInformationActivitySearchCountry extends BaseActivity
{
	public static final String COUNTRY_CODE_TYPE = "country_code_type";
	public static final int TYPE_COUNTRY = 0;
	public static final int TYPE_COUNTRY_CODE = 1;
	/**
	 * Country name to dial code, filled by setCountryCodeList; static so getCountryCode can be
	 * called from other classes.
	 */
	private static HashMap<String, String> countryCodes;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_information_search_country);
		setCountryCodeList(this);
		findViewById(R.id.back_button).setVisibility(View.GONE);
		findViewById(R.id.done_button).setVisibility(View.GONE);
		findViewById(R.id.search_cancel_button).setVisibility(View.GONE);
		Intent intent = getIntent();
		listType = intent.getIntExtra(getString(R.string.type), TYPE_COUNTRY);
		code_Type = intent.getIntExtra(COUNTRY_CODE_TYPE, -1);
		// Any type other than the dial-code list falls back to the country list.
		if (listType != TYPE_COUNTRY_CODE)
		{
			listType = TYPE_COUNTRY;
		}
		if(listType == TYPE_COUNTRY) {
			countries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.countries)));
		}
		else {
			countries = new ArrayList<>();
			// Several countries share a dial code, so the codes are de-duplicated before listing.
			HashSet<String> ccset = new HashSet<>(countryCodes.values());
			countries.addAll(ccset);
		}
		// Plain string order, so dial codes sort by character rather than by number: "+44" comes
		// before "+7".
		Collections.sort(countries);
		// In the skin app these five countries are moved to the top in a fixed order; each is
		// removed first so it isn't listed twice, and is added even if the array lacked it.
		if (WelleLorApplication.isSkin_app() && listType == TYPE_COUNTRY)
		{
			countries.remove(getString(R.string.country_australia));
			countries.remove(getString(R.string.country_new_zealand));
			countries.remove(getString(R.string.country_united_states));
			countries.remove(getString(R.string.country_united_kingdom));
			countries.remove(getString(R.string.country_canada));
			countries.add(0, getString(R.string.country_australia));
			countries.add(1, getString(R.string.country_new_zealand));
			countries.add(2, getString(R.string.country_united_states));
			countries.add(3, getString(R.string.country_united_kingdom));
			countries.add(4, getString(R.string.country_canada));
		}

		countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries);
		final ListView listView = findViewById(R.id.listView);
		listView.setAdapter(countryAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent data = new Intent();
				Object item = countryAdapter.getItem(position);
				String output = "";
				if (item != null)
				{
					output = item.toString();
				}
				// A country pick returns the name and its dial code, or "+0" when the name has no
				// entry; a code pick returns the code and echoes the caller's code type, -1 if
				// none was passed.
				if (listType == TYPE_COUNTRY)
				{
					data.putExtra(getString(R.string.country), output);
					data.putExtra(getString(R.string.country_code), getCountryCode(UserInformationActivitySearchCountry.this, output));
				} else if(listType == TYPE_COUNTRY_CODE) {
					data.putExtra(getString(R.string.country_code), output);
					data.putExtra(COUNTRY_CODE_TYPE, code_Type);
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});

		final EditText searchField = (EditText) findViewById(R.id.searchField);
		if(listType == TYPE_COUNTRY_CODE)
		{
			searchField.setHint(R.string.form_country_code_hint);
			searchField.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String searchText = searchField.getText().toString();

				// Each edit filters the full sorted list, not the previous result, so deleting
				// characters widens the list again; an empty query keeps every entry.
				int textLength = s.length();
				List<String> tempCountries = new ArrayList<>();
				for (String country : countries)
				{
					// Entries shorter than the query can't contain it, so they are skipped before
					// the case-insensitive substring test.
					if (textLength <= country.length())
					{
						if (country.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US)))
						{
							tempCountries.add(country);
						}
					}
				}
				countryAdapter = new ArrayAdapter<>(UserInformationActivitySearchCountry.this, android.R.layout.simple_list_item_1, tempCountries);
				listView.setAdapter(countryAdapter);
			}

			public void afterTextChanged(Editable s)
			{

			}
		});

	}

	public static void setCountryCodeList(Context context)
	{
		try
		{
			// The map is replaced before reading, so after any failure it is empty rather than
			// null and lookups fall back to "+0".
			countryCodes = new HashMap<>();
			InputStream inputStream = context.getAssets().open("country_codes.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder jsonBuilder = new StringBuilder();
			String line = null;
			try
			{
				while ((line = reader.readLine()) != null)
				{
					jsonBuilder.append(line);
					jsonBuilder.append("\n");
				}
			}
			catch (IOException e)
			{
				// A read error keeps the lines read so far, and they are still parsed below.
				String exceptionMessage = e.getMessage();
				ParseUtils.log(context, e, UserInformationActivitySearchCountry.class,
						"caught IOException at setCountryCodeList reading" +
						" the country_code.json in SetCountryCodeList. Exception is: " + exceptionMessage, -1, "",
						ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
			}
			finally
			{
				try
				{
					// Closed in finally so the asset stream is released whether or not reading
					// succeeded.
					inputStream.close();
				}
				catch (IOException e)
				{
					String exceptionMessage = e.getMessage();
					ParseUtils.log(context, e, UserInformationActivitySearchCountry.class,
							"caught IOException while closing InputStream instance" +
							" in SetCountryCodeList. Exception is: " + exceptionMessage, -1, "",
							ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
				}
			}

			try
			{
				JSONArray jsonArray = new JSONArray(jsonBuilder.toString());
				for (int i = 0; i < jsonArray.length(); i++)
				{

					try
					{
						// Entries missing "name" or "dial_code" are skipped one by one; a repeated
						// name keeps the last dial code read.
						JSONObject json = jsonArray.getJSONObject(i);
						String name = json.getString("name");
						String dialCode = json.getString("dial_code");
						countryCodes.put(name, dialCode);
					}
					catch (JSONException e)
					{
						// Entries without a name or dial code are skipped
					}
				}
			}
			catch (JSONException e)
			{
				String exceptionMessage = e.getLocalizedMessage();
				ParseUtils.log(context, e, UserInformationActivitySearchCountry.class,
						"caught JSONException while creating country " +
						"codes JSONArray at SetCountryCodeList. Exception is: " + exceptionMessage, -1, "",
						ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
			}
		}
		catch(IllegalStateException | IOException e)
		{
			String exceptionMessage = e.getLocalizedMessage();
			ParseUtils.log(context, e, UserInformationActivitySearchCountry.class,
					"caught IllegalStateException | IOException at " +
					"SetCountryCodeList in USerInformationActivitySearchCountry.java. Exception is: " +
					exceptionMessage, -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
		}
	}

	public static String getCountryCode(Context context, String countryName) {
		// Loads the map on first use when this is called before the activity has been created.
		if(countryCodes == null) {
			setCountryCodeList(context);
		}

		String countryCode = countryCodes.get(countryName);
		if(countryCode != null) {
			return countryCode;
		}
		else {
			return "+0";
		}

	}

	/**
	 * Full sorted list the search filters from; the adapter shows the current filtered copy.
	 */
	private List<String> countries;
	private int listType;
	/**
	 * Code type passed in by the caller and returned unchanged with a dial-code pick.
	 */
	private int code_Type;
	private ArrayAdapter countryAdapter;
}
