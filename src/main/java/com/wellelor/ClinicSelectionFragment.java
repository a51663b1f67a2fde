package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Lets a user with several clinics pick the clinic to work in. The list shows each clinic's logo
 * and name with the current clinic marked; "always use" keeps the choice for later logins. Picking
 * a clinic saves it through SaveSelectedClinic, which reports to the activity (a
 * ClinicSelectionListener). Closing the dialog without a pick cancels the selection.
 * <p>
 * The current clinic is kept in the shared preferences under selected_clinic_id.
 * </p>
 */
public class ClinicSelectionFragment extends DialogFragment {

    private static final String ARG_USER_ID = "user_id";

    private int userId;
    private ArrayList<Clinic> clinics = new ArrayList<>();
    private ArrayAdapter<Clinic> adapter;
    private boolean picked;

    /**
     * Needed to recreate the fragment; the user comes from the arguments then.
     */
    public ClinicSelectionFragment() {
    }

    /**
     * @param userId ssid of the user whose clinics are listed
     */
    public ClinicSelectionFragment(int userId) {
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        setArguments(args);
    }

    /**
     * @return the ssid of the user's current clinic: the selected one if it is still one of the
     * user's clinics, or if the user has none left (so SyncPushService tells that the current
     * clinic was archived), otherwise the user's first clinic; -1 when nothing was selected and
     * the user has no clinic
     */
    public static int getCurrentClinicId(Context context, int userId) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int selected = preferences.getInt(context.getString(R.string.selected_clinic_id), -1);
        ClinicDatabaseHandler clinicDB = new ClinicDatabaseHandler(context);
        ArrayList<Clinic> list = clinicDB.getClinicList(userId);
        if (selected > 0 && (list.isEmpty() || clinicDB.getClinic(userId, selected) != null)) {
            return selected;
        }
        return list.isEmpty() ? -1 : list.get(0).getClinicId();
    }

    /**
     * @return the user's current clinic (see getCurrentClinicId), null when the user has none
     */
    public static Clinic getCurrentClinic(Context context, int userId) {
        int clinicId = getCurrentClinicId(context, userId);
        return clinicId > 0 ? new ClinicDatabaseHandler(context).getClinic(userId, clinicId) : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinic_selection, container, false);
        userId = getArguments() != null ? getArguments().getInt(ARG_USER_ID, -1) : -1;
        final FragmentActivity activity = requireActivity();

        clinics = new ClinicDatabaseHandler(activity).getClinicList(userId);
        final int currentClinicId = getCurrentClinicId(activity, userId);

        final CheckBox alwaysUse = view.findViewById(R.id.checkbox);
        Doctor doctor = new DoctorDatabaseHandler(activity).getDoctor(userId);
        alwaysUse.setChecked(doctor != null && doctor.isAlwaysUseSameClinic());

        adapter = new ArrayAdapter<Clinic>(activity, R.layout.list_item_clinic, clinics) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item_clinic, parent, false);
                Clinic clinic = clinics.get(position);
                ((TextView) row.findViewById(R.id.list_name)).setText(clinic.getName());
                ((RadioButton) row.findViewById(R.id.list_choice_select)).setChecked(clinic.getClinicId() == currentClinicId);
                ImageView logo = row.findViewById(R.id.list_thumbnail);
                byte[] thumbnail = clinic.getLogoThumbnail();
                Bitmap bitmap = thumbnail != null && thumbnail.length > 0
                        ? BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length) : null;
                logo.setImageBitmap(bitmap);
                return row;
            }
        };
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, itemView, position, id) -> {
            picked = true;
            Clinic clinic = clinics.get(position);
            HttpRequest.connectServer(activity, new SaveSelectedClinic(activity, getListener(), clinic, userId,
                    alwaysUse.isChecked(), false));
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(v -> {
            dismiss();
            if (getListener() != null) {
                getListener().cancelClinicSelection();
            }
        });

        // logos not downloaded yet come in through updateClinicThumbnail
        ClinicDatabaseHandler clinicDB = new ClinicDatabaseHandler(activity);
        for (Clinic clinic : clinics) {
            if (clinic.getLogoUrl() != null && !clinic.getLogoUrl().isEmpty()) {
                clinicDB.setLogoThumbnail(activity, clinic);
            }
        }
        return view;
    }

    private ClinicSelectionListener getListener() {
        return getActivity() instanceof ClinicSelectionListener ? (ClinicSelectionListener) getActivity() : null;
    }

    /**
     * Back or a tap outside closes the picker without a pick.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (!picked && getListener() != null) {
            getListener().cancelClinicSelection();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setClinicSelectionInProgress(false);
        }
    }

    /**
     * Shows a clinic logo that was downloaded after the list was built.
     */
    public void updateClinicThumbnail(int clinicId, byte[] thumbnail) {
        if (thumbnail == null || adapter == null) {
            return;
        }
        for (Clinic clinic : clinics) {
            if (clinic.getClinicId() == clinicId) {
                clinic.setLogoThumbnail(thumbnail);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
