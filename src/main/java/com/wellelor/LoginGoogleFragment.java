package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * The "with Google" button of the login and sign-up screens: Google's sign-in sheet gives the
 * picked account and an ID token, which signs in on the app's server (LoginSocialFragment.signIn).
 */
public class LoginGoogleFragment extends Fragment {

    static final String PROVIDER = "Google";
    static final int REQUEST_SIGN_IN = 9001;
    private static final String ARG_LABEL = "label";

    public LoginGoogleFragment() {
    }

    /**
     * @param label what the button does, e.g. "Sign in" or "Sign up"
     */
    public static LoginGoogleFragment newInstance(String label) {
        LoginGoogleFragment fragment = new LoginGoogleFragment();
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
        button.setOnClickListener(v -> startActivityForResult(signInIntent(requireContext()), REQUEST_SIGN_IN));
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            handleResult(getActivity(), data);
        }
    }

    /** Google's sign-in sheet, asking for the email and an ID token for the app's server. */
    static Intent signInIntent(Context context) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.app_name))
                .build();
        return GoogleSignIn.getClient(context, options).getSignInIntent();
    }

    /** Signs in on the app's server with the account the sheet gave; a cancelled sheet does nothing. */
    static void handleResult(Activity activity, Intent data) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            LoginSocialFragment.signIn(activity, PROVIDER, account.getIdToken(), account.getEmail());
        } catch (ApiException e) {
            ParseUtils.log(activity, "Google sign-in not completed: " + e.getStatusCode(), ParseUtils.ActionType.login,
                    SyncEntity.Type.OTHER, ParseUtils.Level.information, "none");
        }
    }

    /**
     * Ends the user's Google session, so the next Google sign-in asks for the account again; the
     * app's own session ends through HttpRequest.logout.
     */
    public static void logout(Context context) {
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }
}
