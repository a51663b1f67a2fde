/*
 * Shows freshly captured images for the user to confirm before the capture flow continues. Images
 * arrive as a Gson JSON string in the fragment arguments and are restored in onCreate.
 * onCreateView places the top image, and sometimes a second one, in AnnotationViews and wires the
 * buttons. In the submission app with spot type 0, confirming leads to a lesion-tap step and then
 * to imagesConfirmed with the annotation bitmap; otherwise confirming calls imagesConfirmed(null)
 * directly. The host activity must implement ConfirmationInteractionListener, and onAttach
 * enforces this.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DermTechConfirmationFragment extends Fragment
{
    private static final String ARG_IMAGES = "images";

    private ArrayList<CapturedImage> images;
    private boolean isImageBlurry;
    private View layout;
    private int spotType;
    /**
     * -1 means no image type was given.
     */
    private int imageType = -1;
    private AnnotationView topAnnotationView;
    private ConfirmationInteractionListener mListener;

    public DermTechConfirmationFragment(){}

    /**
     * newInstance also stores imageType in the arguments; an instance built with the empty
     * constructor and no such argument keeps -1.
     */
    public DermTechConfirmationFragment(int imageType) { this.imageType = imageType; }

    /**
     * The list is stored as a JSON string because the Bundle holds it as a String; onCreate
     * reverses this with a TypeToken for ArrayList<CapturedImage>.
     */
    public static DermTechConfirmationFragment newInstance(ArrayList<CapturedImage> images, boolean isImageBlurry, int imageType)
    {
        DermTechConfirmationFragment fragment = new DermTechConfirmationFragment(imageType);
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_IMAGES, gson.toJson(images));
        args.putBoolean("imageblurry", isImageBlurry);
        args.putInt("imagetype", imageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            Type imageType = new TypeToken<ArrayList<CapturedImage>>(){}.getType();
            images = new Gson().fromJson(getArguments().getString(ARG_IMAGES), imageType);
            isImageBlurry = getArguments().getBoolean("imageblurry");
            // The argument value wins, and the constructor value is only the fallback when the key
            // is absent.
            this.imageType = getArguments().getInt("imagetype", this.imageType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_derm_tech_confirmation, container, false);
        FrameLayout topContainer = layout.findViewById(R.id.top_image_container);
        FrameLayout bottomContainer = layout.findViewById(R.id.bottom_image_container);

        // Top image
        CapturedImage topImage = (WelleLorApplication.isWelleLorApp() && images.size() > 1) ? images.get(1) : images.get(0);
        String topPath = topImage.path;

        topAnnotationView = new AnnotationView(getActivity(), topPath);
        topContainer.addView(topAnnotationView);

        // Bottom image
        if (images.size() > 1 && !WelleLorApplication.isWelleLorApp())
        {
            String bottomPath = images.get(1).path;
            AnnotationView bottomAnnotationView = new AnnotationView(getActivity(), bottomPath);
            bottomContainer.addView(bottomAnnotationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        else
        {
            bottomContainer.setVisibility(View.GONE);
        }

        // Retake does nothing once the listener has been cleared by onDetach.
        layout.findViewById(R.id.button_retake).setOnClickListener(v -> {
            if (mListener != null)
            {
                mListener.retakeImage();
                MixpanelUtil.imageRetakeSelected(isImageBlurry, imageType);
                MarketoUtil.recaptureImage();
            }
        });

        // The spot type is read from the host activity's intent; -1 when absent.
        spotType = getActivity().getIntent().getIntExtra(getString(R.string.intent_spot_type), -1);

        // Only this mode shows the separate next button and lesion selection; all others confirm
        // straight away.
        if (WelleLorApplication.isSubmissionApp() && spotType == 0)
        {
            layout.findViewById(R.id.button_image_not_blur).setOnClickListener(v -> imageNotBlur());
            layout.findViewById(R.id.button_next).setOnClickListener(view -> next());
        } else
        {
            layout.findViewById(R.id.button_image_not_blur).setOnClickListener(v -> next_skin_app(v));
        }

        // For blurry images the warning text is chosen by image type, and the button backgrounds
        // are swapped so retake gets the filled style.
        if(isImageBlurry) {
            int text = R.string.images_look_blurry;
            if(WelleLorApplication.isWelleLorApp() && imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
                text = R.string.images_look_blurry_dermoscopic;
            }else if(WelleLorApplication.isWelleLorApp() && imageType == GalleryImage.Type.CLINICAL.ordinal()) {
                text = R.string.images_look_blurry_overview;
            }
            ((TextView) layout.findViewById(R.id.confirmation_text_view)).setText(text);
            layout.findViewById(R.id.button_image_not_blur).setBackgroundResource(R.drawable.button_background_border);
            layout.findViewById(R.id.button_retake).setBackgroundResource(R.drawable.button_background);
        }

        Utils.setAppColor(getContext(), layout);
        return layout;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A host without the interface fails at attach time rather than at the first button tap.
        if (context instanceof ConfirmationInteractionListener)
        {
            mListener = (ConfirmationInteractionListener) context;
        } else
        {
            throw new RuntimeException(
                    context.toString() + " must implement ConfirmationInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mListener = null;
    }

    /**
     * Next is shown but disabled until a lesion is tapped; a translucent overlay dims the bottom
     * image and the not-blur button is hidden.
     */
    private void imageNotBlur()
    {
        MixpanelUtil.imageQualityConfirmed(isImageBlurry, imageType);
        MarketoUtil.verifyImageQuality();

        Button nextButton = layout.findViewById(R.id.button_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);

        View topOverlay = new View(getContext());
        topOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_transparent));
        ((FrameLayout)layout.findViewById(R.id.bottom_image_container)).addView(topOverlay);
        layout.findViewById(R.id.button_image_not_blur).setVisibility(View.GONE);

        TextView tv = layout.findViewById(R.id.confirmation_text_view);
        tv.setText(R.string.tap_on_lesion_of_interest);

        topAnnotationView.startLesionSelection();
        topAnnotationView.setOnLesionSelectedListener(() -> nextButton.setEnabled(true));
    }

    /**
     * Disabling next first prevents a second tap from submitting the annotation twice.
     */
    private void next()
    {
        layout.findViewById(R.id.button_next).setEnabled(false);
        MixpanelUtil.imageAnnotated();
        MarketoUtil.circleLesion();

        showSpinner(true);
        mListener.imagesConfirmed(topAnnotationView.getAnnotationBitmap());
    }

    /**
     * No annotation is made in this flow, so null is passed.
     */
    private void next_skin_app(View v)
    {
        MixpanelUtil.imageQualityConfirmed(isImageBlurry, imageType);
        showSpinner(true, v);

        mListener.imagesConfirmed(null);
    }

    void showSpinner(boolean show)
    {
        showSpinner(show, null);
    }

    /**
     * When a dependent view is given, the spinner is aligned to its edges and the view is made
     * invisible; calling again with show false hides the spinner but does not restore that view.
     */
    void showSpinner(boolean show, View dependentView)
    {
        View spinner = layout.findViewById(R.id.spinner);

        if (dependentView != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_START, dependentView.getId());
            params.addRule(RelativeLayout.ALIGN_END, dependentView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, dependentView.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, dependentView.getId());
            spinner.setLayoutParams(params);
            dependentView.setVisibility(View.INVISIBLE);
        }

        spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        Utils.setAppColor(getContext(), layout);
    }

    /**
     * Implemented by the host activity: retakeImage discards the capture, and imagesConfirmed
     * receives the annotation bitmap or null.
     */
    interface ConfirmationInteractionListener
    {
        void retakeImage();

        void imagesConfirmed(Bitmap annotationBitmap);
    }
}
