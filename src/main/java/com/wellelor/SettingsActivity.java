package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * The settings screen. It shows SettingsFragment in R.id.content, where the settings dialogs
 * (SettingsListFragment, PaymentCardFragment) find it.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.menu_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // the framework fragment is restored by itself after a recreation
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Shows the app in a language from then on. The settings screen is rebuilt in the new language;
     * other screens show it when they are next created.
     * @param localeName a language code, with an optional region: "fr", "pt_BR", "pt-BR" or
     *                   "pt-rBR"
     */
    public static void setLocale(Context context, String localeName) {
        String[] parts = localeName.replace("-r", "_").replace('-', '_').split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        boolean changed = !locale.equals(Locale.getDefault());
        Locale.setDefault(locale);
        updateConfiguration(context.getResources(), locale);
        if (context.getApplicationContext() != null && context.getApplicationContext() != context) {
            updateConfiguration(context.getApplicationContext().getResources(), locale);
        }
        if (changed && context instanceof SettingsActivity) {
            ((Activity) context).recreate();
        }
    }

    private static void updateConfiguration(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
