/*
 * Switch preference whose row shows the boolean saved under its key in the default shared
 * preferences. The switch widget itself is made unclickable, and the row is then tinted with the
 * app color.
 */
package com.wellelor;

import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

public class SettingsSwitchPreference extends SwitchPreference {

    /**
     * Context from the constructor, used for the preference read and for setAppColor.
     */
    private Context context;

    public SettingsSwitchPreference(Context context) {
        super(context);
        this.context = context;
    }

    public SettingsSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {

        // Any failure, such as a missing checkbox view or a widget that is not a SwitchCompat, is
        // logged, and binding goes on to the color step.
        try {
            super.onBindView(view);

            View checkbox = view.findViewById(android.R.id.checkbox);
            ((SwitchCompat) checkbox).setClickable(false);
            // Read from the shared preferences on every bind; a missing key shows the switch as
            // off.
            boolean checked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getKey(), false);
            ((SwitchCompat) checkbox).setChecked(checked);

        }
        catch (Exception e){
            ParseUtils.log(getContext(), e, getClass(), "caught exception at onBindView in SettingsSwitchPrefrence. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        Utils.setAppColor(context, view);

    }
}
