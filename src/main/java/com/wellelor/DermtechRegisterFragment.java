/*
 * Registration screen that logs out of the server as soon as its view is created. It embeds the
 * Facebook and Google signup fragments and offers a button that opens PatientInformationActivity
 * for a new patient.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DermtechRegisterFragment extends Fragment {

    public DermtechRegisterFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        HttpRequest.logout(getActivity());
        View view = inflater.inflate(R.layout.fragment_dermtech_register, container, false);
        // Read from the host intent; it shows the rationale text and is forwarded to patient
        // creation.
        boolean guestRegister = getActivity().getIntent().getBooleanExtra("guest_register_extra", false);
        view.findViewById(R.id.new_dtech_account).setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), PatientInformationActivity.class);
            i.putExtra(getString(R.string.intent_new_patient), true);

            // The button only works inside LoginActivity. Gender (default -1), insurance and
            // payment-card flags are copied from its intent. FLAG_ACTIVITY_FORWARD_RESULT passes
            // the new activity's result to whoever started LoginActivity, which then finishes.
            if (getActivity() instanceof LoginActivity) {
                LoginActivity activity = (LoginActivity) getActivity();
                i.putExtra("guest_register_extra", guestRegister);
                i.putExtra(getString(R.string.gender), activity.getIntent().getIntExtra(getString(R.string.gender), -1));
                i.putExtra("insurance_required_extra", activity.getIntent().getBooleanExtra("insurance_required_extra", false));
                i.putExtra("payment_card_required_extra", activity.getIntent().getBooleanExtra("payment_card_required_extra", false));
                i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(i);
                activity.finish();
            }
        });

        view.findViewById(R.id.text_rationale).setVisibility(guestRegister ? View.VISIBLE : View.GONE);

        // If the commits throw IllegalStateException, for example after the host's state is saved,
        // the failure is logged and the view is still returned.
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fb, LoginFacebookFragment.newInstance(getString(R.string.signup)))
                    .commit();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_google, LoginGoogleFragment.newInstance(getString(R.string.signup)))
                    .commit();
        } catch (IllegalStateException e) {
            ParseUtils.log(getActivity(), e, getClass(), "caught IllegalStateException while replacing google login fragment and facebook login fragment: " + e.getMessage(),
                    Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        return view;
    }
}
