/*
 * Serves as the home screen by hosting a NotificationFragment and passing radio-button filters,
 * help requests and content refreshes on to it. The stored notification count is removed from
 * shared preferences both when the screen is created and whenever it is paused. The reminders
 * filter appears only for patients whose reminder has not been deleted.
 */
package com.wellelor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

public class HomePageActivity extends BaseActivity {
    private NotificationFragment notificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        // Removing the key on create and again in onPause resets the stored counter whenever this
        // screen is opened or left.
        getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .remove(getString(R.string.key_notification_count)).apply();

        menuDrawer = NavigationMenu.setup(this);

        if (LoginActivity.getRole() == User.Role.PATIENT && !Reminder.isDeleted())
            findViewById(R.id.radio_reminders).setVisibility(View.VISIBLE);

        notificationFragment = new NotificationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, notificationFragment);
        transaction.commit();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshing on restart reloads the list when the user returns from another activity.
        if (notificationFragment != null)
            notificationFragment.refreshNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .remove(getString(R.string.key_notification_count)).apply();
    }

    public void onRadioButtonClicked(View view) {
        // An unchecked button, or an id not in the switch, passes a null type to
        // filterNotifications.
        boolean checked = ((RadioButton)view).isChecked();

        NewsItem.Type type = null;
        if (checked) {
            switch(view.getId()) {
                case R.id.radio_news:
                    type = NewsItem.Type.news;
                    break;
                case R.id.radio_assessments:
                    type = NewsItem.Type.diagnosis;
                    break;
                case R.id.radio_reminders:
                    type = NewsItem.Type.reminder;
                    break;
            }
        }

        if (notificationFragment != null)
            notificationFragment.filterNotifications(type);
    }

    /**
     * Opens the navigation drawer from its start edge, for a button in the layout.
     */
    public void openMenu(View view){
        ((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
    }

    @Override
    protected void showHelp() {
        // Each override checks for null because the fragment exists only after onCreate has run.
        if (notificationFragment != null)
            notificationFragment.showHelp();
    }

    @Override
    protected void updateContent() {
        if (notificationFragment != null)
            notificationFragment.refreshNotifications();
    }
}
