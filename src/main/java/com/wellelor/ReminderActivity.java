/*
 * Edits the reminder of the wound currently selected in PageChangeClickListener.Current. onCreate
 * loads that reminder, or a placeholder with id -1, then highlights the button for its stored
 * frequency code and sets the switch. The switch enables or dims the frequency layout, and
 * setFrequency acts only while that layout is enabled. save writes the reminder with the selected
 * frequency, or opens settings instead when the reminder is deleted or calendar write permission
 * is missing.
 */
package com.wellelor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

public class ReminderActivity extends BaseActivity {
	
	private LinearLayout reminderLayout;
	private ReminderDatabaseHandler reminderDB;
	private Reminder reminder;
	private SwitchCompat switchButton;
	private TextView nextDateText;
	private String next;
	private Button previous;
	private boolean hasCalendarPermission;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


		new ReminderCalendar(this);

        // Permission is read once here, and this cached flag drives every later check. A grant
        // made while this screen is open is not seen until the activity is created again.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
        hasCalendarPermission = (result == PackageManager.PERMISSION_GRANTED);


		
		reminderLayout = (LinearLayout) findViewById(R.id.reminderLayout);
		
		// get reminder from database
		reminderDB = new ReminderDatabaseHandler(this);
		reminder = reminderDB.getReminder(PageChangeClickListener.Current.getWound(this));
		
		// With no stored reminder, a new one with id -1 is edited, and save later passes it to
		// addReminder.
		if (reminder == null) {
			reminder = new Reminder();
			reminder.setId(-1);
		}
		
		nextDateText = (TextView) findViewById(R.id.labelNext);
		next = getString(R.string.reminder_nextDate);
		

		
		View frequency = null;
		if (reminder != null) {
			// Stored frequency codes map to buttons, and getFrequency holds the inverse map, so
			// both must change together; an unknown code selects no button.
			switch (reminder.getFrequency()) {
				case 5:
					frequency = findViewById(R.id.button1week);
					break;
				case 6:
					frequency = findViewById(R.id.button2weeks);
					break;
				case 1:
					frequency = findViewById(R.id.button1month);
					break;
				case 2:
					frequency = findViewById(R.id.button3months);
					break;
				case 3:
					frequency = findViewById(R.id.button6months);
					break;
				case 4:
					frequency = findViewById(R.id.button1year);
					break;
			}
		}
		

		// This runs while the layout still has its default enabled state, so the stored frequency
		// gets highlighted; the date text it writes is replaced further down.
		setFrequency(frequency);
		
		switchButton = (SwitchCompat) findViewById(R.id.switchButton);
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchButton(buttonView);
			}
        });


        if (reminder != null) {
            switchButton.setChecked(reminder.isActive() && !reminder.isDeleted() && hasCalendarPermission);
        }


		// Called directly because setChecked fires the listener only on a change. A switch that
		// stays unchecked would otherwise never be dimmed.
		switchButton(switchButton);
		
		Button save = (Button) findViewById(R.id.buttonSave);
		if (reminder.isDeleted() || !hasCalendarPermission) {
			nextDateText.setText(getString(R.string.reminder_off) + "\n" + getString(R.string.reminder_settings));
			save.setText(getString(R.string.reminder_settings_go));
		}
		else {
			if(reminder.getFireDate() != null && !reminder.getFireDate().equals(""))
				nextDateText.setText(next + " " + 
						Reminder.getFormattedFireDate(this, reminder, false));
			else
				nextDateText.setText(next);
			save.setText(getString(R.string.reminder_save));
		}
		
	}
	
	
	public void switchButton(View view) {

        if (switchButton.isChecked()) {
			reminderLayout.setEnabled(true);
			reminderLayout.setAlpha(1f);

		} 
		
		else {
	        reminderLayout.setEnabled(false);
	        reminderLayout.setAlpha(0.4f);
            // While off, the switch is also locked if the reminder is deleted or permission is
            // missing, so it cannot be turned back on from here.
            if (reminder.isDeleted() || !hasCalendarPermission) {
                switchButton.setEnabled(false);
            }
            else {
                switchButton.setEnabled(true);
            }
		}
		
	}
	
	
	public void setFrequency(View view) {
		// Ignored while the layout is disabled. The previous button's look is reset before the new
		// one is marked, and the code is read back from the new button.
		if (reminderLayout.isEnabled()) {
			if(previous != null) {
				previous.setBackgroundResource(R.drawable.circle_empty);
				previous.setTextColor(ContextCompat.getColor(this, R.color.teal));
			}
            if (view instanceof Button) {
                Button button = (Button) view;
                button.setBackgroundResource(R.drawable.circle);
                button.setTextColor(Color.WHITE);
                previous = button;
                reminder.setFrequency(getFrequency());
                nextDateText.setText(next + " " + Reminder.getFormattedFireDate(this, reminder, true));
            }
		}
	}
	
	
	/**
	 * Returns -1 when no button is selected or the selected id is not one of the six frequency
	 * buttons.
	 */
	private int getFrequency() {
		int frequency;
		if(previous != null) {
			if(previous.getId() == R.id.button1week)
				frequency = 5;
			else if(previous.getId() == R.id.button2weeks)
				frequency = 6;
			else if(previous.getId() == R.id.button1month)
				frequency = 1;
			else if(previous.getId() == R.id.button3months)
				frequency = 2;
			else if(previous.getId() == R.id.button6months)
				frequency = 3;
			else if(previous.getId() == R.id.button1year)
				frequency = 4;
			else
				frequency = -1;
		}
		else
			frequency = -1;
		
		return frequency;
	}
	

	public void save(View view) {

        // In this state the button was relabelled to open settings, so nothing is saved; finish
        // runs in both branches.
        if (reminder.isDeleted() || !hasCalendarPermission) {
			Intent settings = new Intent(this, SettingsActivity.class);
			startActivity(settings);
		}
		else {
			reminder.setUser_id(-1);
			reminder.setMole_id(PageChangeClickListener.Current.getWound(this).getSsid());
            // A start date of DateUtil.getDate(0) is set only for an inactive reminder that has
            // none, so an existing start date is kept.
            if ((!reminder.isActive()) &&
					(reminder.getStartDate() == null || reminder.getStartDate().equals(""))) {
                reminder.setStartDate(DateUtil.getDate(0));
            }
			reminder.setActive(switchButton.isChecked());
			reminder.setType(1);
			reminder.setFrequency(getFrequency());
			reminder.setEventIdentifier(reminder.getEventIdentifier());
			reminder.setReminderIdentifier(reminder.getReminderIdentifier());
			// The fire date is computed after the active flag and frequency have been set on the
			// reminder it reads from.
			reminder.setFireDate(Reminder.getFireDate(this, reminder, -1));


			reminderDB.addReminder(reminder);
		}
		finish();
	}
}
