package com.wellelor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The "with Facebook" button of the login and sign-up screens. Signing in with Facebook needs
 * Facebook's SDK and servers, which this build does not have: the button tells the user so, and
 * they sign in with their email and password instead.
 */
public class LoginFacebookFragment extends Fragment {

    private static final String PROVIDER = "Facebook";
    private static final String ARG_LABEL = "label";

    public LoginFacebookFragment() {
    }

    /**
     * @param label what the button does, e.g. "Sign in" or "Sign up"
     */
    public static LoginFacebookFragment newInstance(String label) {
        LoginFacebookFragment fragment = new LoginFacebookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = (Button) inflater.inflate(R.layout.fragment_login_social_button, container, false);
        String label = getArguments() != null ? getArguments().getString(ARG_LABEL, "") : "";
        button.setText(getString(R.string.social_sign_in, label, PROVIDER));
        button.setOnClickListener(v -> Toast.makeText(requireContext(),
                getString(R.string.error_social_sign_in_unavailable, PROVIDER), Toast.LENGTH_LONG).show());
        return button;
    }

    /**
     * Ends the user's Facebook session. On this build nobody signs in with Facebook, so there is
     * no such session and nothing to end; the app's own session ends through HttpRequest.logout.
     * @param userRequested true when the user logs out or starts a new registration, false after
     *                      a failed login or a cancelled social registration
     */
    public static void logout(Context context, boolean userRequested) {
    }
}
