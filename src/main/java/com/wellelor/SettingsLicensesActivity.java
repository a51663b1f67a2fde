/*
 * Shows each file in the licenses asset folder, whose path comes from a string resource, as one
 * list row holding that file's full text.
 */
package com.wellelor;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SettingsLicensesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_licenses);

        setTitle(R.string.preference_summary_licenses);
        String licensesPath = getString(R.string.preference_licenses_file_path);

        List<String> licensesText = new ArrayList<>();
        AssetManager assets = getAssets();
        // Starts as an empty array, so a failed folder listing gives an empty list and the loop
        // does nothing.
        String[] fileNames = new String[0];
        try {
            fileNames = assets.list(licensesPath);
        } catch (IOException e) {
            ParseUtils.log(this, e, getClass(), "caught IOException in SettingsLicensesActivity while getting files from path: "
                    + licensesPath + ". Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
        }
        for (String fileName : fileNames) {
            try {
                InputStream input = assets.open(licensesPath + "/" + fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a newline back; a two-line
                    // file becomes both lines, each ending in a newline.
                    stringBuilder.append(line).append("\n");
                }
                licensesText.add(stringBuilder.toString());
                input.close();
            } catch (Exception e) {
                ParseUtils.log(this, e, getClass(), "caught IllegalStateException | IOException in SettingsLicensesActivity. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
        }

        // With this constructor ArrayAdapter needs list_item_licenses to be a layout whose root is
        // a TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_licenses, licensesText);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
    }

    public void cancel(View view) {
        finish();
    }
}
