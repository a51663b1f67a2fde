package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Login screen for a returning user who last signed in with Google or Facebook: it greets them
 * and offers that sign-in again, or the email and password login. Also signs in on the app's
 * server with a provider's token (signIn), for the Google and Facebook buttons.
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
        social.setOnClickListener(v -> {
            if (LoginGoogleFragment.PROVIDER.equals(authSource)) {
                startActivityForResult(LoginGoogleFragment.signInIntent(requireContext()), LoginGoogleFragment.REQUEST_SIGN_IN);
            } else if (getActivity() instanceof LoginActivity) {
                LoginFacebookFragment.start((LoginActivity) getActivity());
            }
        });

        view.findViewById(R.id.password_login_button).setOnClickListener(v -> {
            if (getActivity() instanceof LoginActivity) {
                LoginActivity loginActivity = (LoginActivity) getActivity();
                loginActivity.setFragment(loginActivity.loginFragment);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LoginGoogleFragment.REQUEST_SIGN_IN) {
            LoginGoogleFragment.handleResult(getActivity(), data);
        }
    }

    /**
     * Signs in on the app's server with a provider's token: the login URL carries it (a GET), and
     * LoginFragment.UserLoginTask goes on as for a password login. A new user is asked to complete
     * the registration first (registration_required), and the task repeats the URL with the
     * country then (LoginActivity.onActivityResult). Does nothing while a login is running.
     */
    static void signIn(Activity activity, String provider, String token, String email) {
        if (!(activity instanceof LoginActivity) || token == null || email == null) {
            return;
        }
        LoginActivity login = (LoginActivity) activity;
        if (login.mAuthTask != null) {
            return;
        }
        String url = WelleLorApplication.BASE_URL + activity.getString(R.string.url_login_social, provider.toLowerCase(Locale.US))
                + "?" + activity.getString(R.string.token) + "=" + Uri.encode(token) + "&" + activity.getString(R.string.email) + "=" + Uri.encode(email);
        login.mAuthTask = login.loginFragment.new UserLoginTask(login, url, null, email, provider);
        HttpRequest.connectServer(login, login.mAuthTask);
    }
}
