package com.wellelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Login screen for a returning user who last signed in with Google or Facebook: it greets them
 * and offers that sign-in again, or the email and password login. Social sign-in is not available
 * on this build, so its button says so and the user goes on with the password login.
 */
public class LoginSocialFragment extends Fragment {

    private static final String ARG_USERNAME = "username";
    private static final String ARG_AUTH_SOURCE = "auth_source";

    public LoginSocialFragment() {
    }

    /**
     * @param username   the returning user
     * @param authSource how they signed in last: "Google" or "Facebook"
     */
    public LoginSocialFragment(String username, String authSource) {
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_AUTH_SOURCE, authSource);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_social, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String username = args.getString(ARG_USERNAME, "");
        final String authSource = args.getString(ARG_AUTH_SOURCE, "");

        ((TextView) view.findViewById(R.id.welcomeTextView)).setText(getString(R.string.welcome_back, username));

        Button social = view.findViewById(R.id.social_button);
        social.setText(getString(R.string.social_sign_in, getString(R.string.continue_notification), authSource));
        social.setOnClickListener(v -> Toast.makeText(requireContext(),
                getString(R.string.error_social_sign_in_unavailable, authSource), Toast.LENGTH_LONG).show());

        view.findViewById(R.id.password_login_button).setOnClickListener(v -> {
            if (getActivity() instanceof LoginActivity) {
                LoginActivity loginActivity = (LoginActivity) getActivity();
                loginActivity.setFragment(loginActivity.loginFragment);
            }
        });
        return view;
    }
}
