/*
 * Grid of a mole's images under a body-map thumbnail, with a continue button that calls back into
 * the host. The host must implement DermTechSubmissionListListener, or onAttach throws. Images
 * come from the camera list or from images after lastModified, chosen by an intent flag. Deleting
 * the last image disables continue and reopens the camera. updateContent reloads both the mole and
 * the list from the database.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DermtechSubmissionList extends Fragment {

    /**
     * Same key that DermTechSubmissionActivity uses when it sends the mole JSON to
     * SubmissionActivity.
     */
    private static final String ARG_MOLE = "mole";

    private Wound mole;
    private String lastModified;
    private DermTechSubmissionListListener mListener;
    private ArrayList<Image> images;
    private View layout;
    private ImageAdapter imageAdapter;
    /**
     * Set only by newInstance; when it is null, onCreate leaves fromCamera false.
     */
    private Activity context;
    private boolean fromCamera;

    public DermtechSubmissionList() {
        // Required empty public constructor
    }

    /**
     * The mole travels as JSON in the arguments. lastModified is stored under a key read from
     * string resources, so a context is needed to build them.
     */
    public static DermtechSubmissionList newInstance(Activity context, Wound mole, String lastModified) {
        DermtechSubmissionList fragment = new DermtechSubmissionList();
        fragment.context = context;
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_MOLE, gson.toJson(mole));
        args.putString(context.getString(R.string.last_modified), lastModified);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // Images are loaded here, before onCreateView, so setupView already has a list to bind.
        if (getArguments() != null) {
            mole = gson.fromJson(getArguments().getString(ARG_MOLE), Wound.class);
            lastModified = getArguments().getString(getString(R.string.last_modified));
            if (context != null && context.getIntent() != null) {
                fromCamera = context.getIntent().getBooleanExtra(context.getString(R.string.intent_from_camera), false);
                ParseUtils.log(context, "Showing images from camera: " + fromCamera);
            }
            updateImageList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_dermtech_submission_list, container, false);
        setupView(getActivity());
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails right away, not later on the continue
        // click.
        if (context instanceof DermTechSubmissionListListener) {
            mListener = (DermTechSubmissionListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The scale is screen width over the body-map width dimension; for example, a 1080 px screen
     * and a 360 px dimension give 3.0. The adapter gets the same list object held in images.
     */
    private void setupView(Activity context) {
        ImageView bodyMapView = (ImageView) layout.findViewById(R.id.body_map_view);
        int imageHeight = (int) getResources().getDimension(R.dimen.header_layout_size);
        int imageWidth = (int) getResources().getDimension(R.dimen.bodymap_width);
        // Scale the image to fit the device screen
        float scale = 1.0f * getResources().getDisplayMetrics().widthPixels / imageWidth;
        bodyMapView.setImageBitmap(BodyMapUtils.getBodymapThumbnail(context, mole, imageWidth, imageHeight, scale));

        imageAdapter = new ImageAdapter(images);
        GridView imagesGrid = (GridView) layout.findViewById(R.id.images_grid);
        imagesGrid.setAdapter(imageAdapter);

        layout.findViewById(R.id.continue_with_submission).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.continueWithSubmission();
            }
        });
    }

    /**
     * The mole is re-read from the database before the images are queried. The continue button is
     * enabled when images exist but is not disabled here when the list is empty.
     */
    protected void updateContent() {
        mole = WoundDatabaseHandler.getInstance(context).getMole(mole);
        updateImageList();
        imageAdapter.imageList = images;
        imageAdapter.notifyDataSetChanged();
        if (!images.isEmpty()) {
            layout.findViewById(R.id.continue_with_submission).setEnabled(true);
        }
    }

    /**
     * fromCamera selects the camera query; otherwise only images after lastModified are taken.
     */
    private void updateImageList() {
        if (fromCamera) {
            images = (ArrayList<Image>) ImageDatabaseHandler.getInstance(context).getImageListFromCamera(mole);
        } else {
            images = (ArrayList<Image>) ImageDatabaseHandler.getInstance(getContext()).getImageListAfterDate(mole, lastModified);
        }
    }

    interface DermTechSubmissionListListener {
        void continueWithSubmission();
    }

    private class ImageAdapter extends BaseAdapter {

        private ArrayList<Image> imageList;

        ImageAdapter(ArrayList<Image> imageList) {
            this.imageList = imageList;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled rows reuse the holder stored as the view tag; only new rows are inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_derm_tech_images, null);
                ViewHolder holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.image_view);
                holder.closeButton = (ImageButton) view.findViewById(R.id.close_button);
                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            final Image image = imageList.get(position);
            holder.imageView.setImageBitmap(ImageUtils.getImageFullsizeBitmap(context, image));
            holder.closeButton.setOnClickListener( v-> {

                // The adapter's list is the same object as the fragment's images, so this removal
                // shows there too. The server delete runs separately from this local update.
                imageList.remove(image);
                HttpRequest.connectServer(getActivity(), (new DeleteListener(getActivity(), image, true)).new DeleteTask());
                notifyDataSetChanged();
                MixpanelUtil.imageDeleted();

                // Once no images are left, continue is disabled and a single-image capture for the
                // same mole opens.
                if (imageList.isEmpty()) {
                    layout.findViewById(R.id.continue_with_submission).setEnabled(false);
                    Intent intent = new Intent(getActivity(), CameraXActivity.class);
                    intent.putExtra(getString(R.string.mole_id), mole.getSsid());
                    intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
                    intent.putExtra(getString(R.string.type), CameraXActivity.TASK.DERMTECH_SINGLE_IMAGE);
                    startActivity(intent);
                }
            });
            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageButton closeButton;
        }
    }
}
