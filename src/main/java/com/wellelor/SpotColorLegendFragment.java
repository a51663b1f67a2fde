package com.wellelor;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialog explaining the spot colours of the body map: the default colour and every custom colour
 * used on the current patient's spots, each with its label.
 */
public class SpotColorLegendFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // colour -> label, default colour first, then in the order of the spots
        Map<String, String> legend = new LinkedHashMap<>();
        legend.put(getString(R.string.color_spot_default), getString(R.string.spot_label_normal));
        Patient patient = PageChangeClickListener.Current.getPatient(requireContext());
        if (patient != null) {
            for (Wound wound : WoundDatabaseHandler.getInstance(requireContext()).getMoleList(patient)) {
                if (!UserDatabaseUtil.isMissing(wound.getColor()) && !legend.containsKey(wound.getColor()))
                    legend.put(wound.getColor(), UserDatabaseUtil.isMissing(wound.getColor_label()) ? "" : wound.getColor_label());
            }
        }

        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int margin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        list.setPadding(margin, margin, margin, 0);
        for (Map.Entry<String, String> entry : legend.entrySet())
            list.addView(createRow(entry.getKey(), entry.getValue(), margin));

        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setTitle(R.string.title_spot_color_legend)
                .setView(list)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * A row with a dot in the spot colour followed by its label.
     */
    private View createRow(String color, String label, int margin) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setSize(size, size);
        dot.setColor(parseColor(color));

        TextView row = new TextView(requireContext());
        row.setText(label);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
        row.setCompoundDrawablePadding(margin);
        row.setPadding(0, margin / 2, 0, margin / 2);
        return row;
    }

    /**
     * Spot colours are stored as colour strings such as "#E53935"; an unreadable one shows grey.
     */
    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }
}
