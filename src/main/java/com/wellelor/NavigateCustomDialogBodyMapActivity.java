/*
 * Shows a dialog with no title bar, built from a layout that holds an OK button. The dialog
 * listens for that button's clicks itself and closes when it is tapped. The button is tinted with
 * the app colour taken from the owning activity.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class NavigateCustomDialogBodyMapActivity extends Dialog implements View.OnClickListener{

    TextView ok_button;
    Activity context;

    public NavigateCustomDialogBodyMapActivity(Activity context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, because
        // Android rejects window features requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.navigate_dialog_bodymap_layout);
        ok_button = (TextView) findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        Utils.setAppColor(context, ok_button);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ok_button){
            dismiss();
        }
    }
}
