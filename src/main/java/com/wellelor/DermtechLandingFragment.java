/*
 * Landing screen with login, register and guest choices. Inside LoginActivity, login and register
 * swap in that activity's fragments and set the current user to -1. The guest path resets the
 * guest data, protects the placeholder encryption key with a fresh random password, and starts the
 * full submission flow.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.security.SecureRandom;

public class DermtechLandingFragment extends Fragment {

    public DermtechLandingFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dermtech_landing, container, false);
        Activity activity = getActivity();
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        // Login and register are wired only when the host is LoginActivity; otherwise those
        // buttons do nothing.
        if (activity instanceof LoginActivity) {
            final LoginActivity loginActivity = (LoginActivity) activity;
            view.findViewById(R.id.dermtech_login).setOnClickListener(v -> {
                loginActivity.setFragment(loginActivity.loginFragment);
                prefs.edit().putInt(activity.getString(R.string.key_current_user), -1).commit();
            });
            view.findViewById(R.id.dermtech_register).setOnClickListener(v -> {
                // Server, Google and Facebook sessions are all ended before the registration
                // fragment appears, so registration starts with no account signed in.
                HttpRequest.logout(activity);
                LoginGoogleFragment.logout(activity);
                LoginFacebookFragment.logout(activity, true);
                loginActivity.setFragment(loginActivity.dermtechRegisterFragment);
                prefs.edit().putInt(activity.getString(R.string.key_current_user), -1).commit();
            });
        }

        // The guest button is hidden, so its handler runs only if the view is made visible again.
        view.findViewById(R.id.dermtech_guest).setVisibility(View.GONE);
        view.findViewById(R.id.dermtech_guest).setOnClickListener(v -> {
            PageChangeClickListener.Current.setGuest(activity);
            // The key is cleared and then changed to the placeholder before the guest data is
            // reset. The stored encrypted key written below is the placeholder encrypted with the
            // new password.
            UserDatabaseUtil.setEncryptionKey(activity, null);
            UserDatabaseUtil.changeEncryptionKey(activity, SyncEntity.getUuidPlaceholder());
            PageChangeClickListener.Current.setPatient(activity, null);
            SyncDatabaseHandler.getInstance(activity).resetGuest(activity);
            new PatientDatabaseHandler(activity).resetGuest();
            // The password is hashed for later checks and also used to encrypt the placeholder key
            // stored under key_encryption.
            String password = generateSecurePassword();
            UserDatabaseUtil.PasswordHash.createHash(getActivity(), password);
            String encryptedEncryptionKey = UserDatabaseUtil.encrypt(password, SyncEntity.getUuidPlaceholder());
            prefs.edit().putString(getString(R.string.key_encryption), encryptedEncryptionKey).apply();

            MixpanelUtil.continueAsGuest();
            SubmissionUtils.startSubmissionFull(activity);
        });
        return view;
    }

    /**
     * Builds a 20-character password. Each character first picks one of three groups with equal
     * chance: letters (52), digits (10) or specials (8). It then picks uniformly within that
     * group, so a given special has a 1/24 chance per position and a given letter 1/156. No group
     * is guaranteed to appear.
     */
    private String generateSecurePassword() {
        SecureRandom random = new SecureRandom();

        StringBuilder password = new StringBuilder();

        final String LOWER = "abcdefghijklmnopqrstuvwxyz";

        final String UPPER = LOWER.toUpperCase();

        final String DIGITS = "1234567890";

        final String SPECIAL = "!@#$%&*?";

        final int NUM_CHARACTERS = 20;

        for (int i = 0; i < NUM_CHARACTERS; i++) {
            final int category = random.nextInt(3);
            final String choices;

            switch (category) {
                case 0:
                    choices = UPPER + LOWER;
                    password.append(choices.charAt(random.nextInt(choices.length())));
                    break;
                case 1:
                    choices = DIGITS;
                    password.append(choices.charAt(random.nextInt(choices.length())));
                    break;
                case 2:
                    choices = SPECIAL;
                    password.append(choices.charAt(random.nextInt(choices.length())));
                    break;
            }
        }

        return password.toString();
    }
}
