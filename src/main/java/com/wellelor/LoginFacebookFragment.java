package com.wellelor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * The "with Facebook" button of the login and sign-up screens: Facebook's login dialog gives an
 * access token (its result goes through LoginActivity's CallbackManager), the user's email comes
 * from Facebook's "me" request, and the token signs in on the app's server
 * (LoginSocialFragment.signIn).
 */
public class LoginFacebookFragment extends Fragment {

    static final String PROVIDER = "Facebook";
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
        button.setOnClickListener(v -> {
            if (getActivity() instanceof LoginActivity) {
                start((LoginActivity) getActivity());
            }
        });
        return button;
    }

    /** Opens Facebook's login dialog for the login screen. */
    static void start(final LoginActivity activity) {
        LoginManager.getInstance().registerCallback(activity.getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), (me, response) ->
                        LoginSocialFragment.signIn(activity, PROVIDER, result.getAccessToken().getToken(),
                                me == null ? null : me.optString(activity.getString(R.string.email), null)));
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                ParseUtils.log(activity, "Facebook sign-in cancelled", ParseUtils.ActionType.login, SyncEntity.Type.OTHER,
                        ParseUtils.Level.information, "none");
            }

            @Override
            public void onError(FacebookException error) {
                ParseUtils.log(activity, "Facebook sign-in failed: " + error.getMessage(), ParseUtils.ActionType.login,
                        SyncEntity.Type.OTHER, ParseUtils.Level.warning, "failure");
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Ends the user's Facebook session; the app's own session ends through HttpRequest.logout.
     * @param userRequested true when the user logs out or starts a new registration, false after
     *                      a failed login or a cancelled social registration
     */
    public static void logout(Context context, boolean userRequested) {
        LoginManager.getInstance().logOut();
    }
}
