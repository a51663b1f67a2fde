/*
 * Hosts a CameraX preview for taking skin images and hands the results back to the host through
 * OnCameraInteractionListener. Attaching the fragment initializes CameraX and binds a preview and
 * two ImageCapture use cases to the chosen lens. Touches on the preview become a delayed capture
 * request to CameraXActivity, pinch zoom or tap-to-focus. capture starts a chain in
 * captureDermTechImages that saves one or two files and sends in-memory frames to analyzeImage.
 * RotateImagesTask then rotates the saved files off the main thread before ImagesCaptured delivers
 * them. The capture callbacks and that task share the lists capturedImages and welleLorImages and
 * the zoom field.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * CameraX framework implementation. A simple {@link Fragment} subclass. Use the {@link
 * CameraXFragment#newInstance} factory method to create an instance of this fragment.
 */
public class CameraXFragment extends Fragment {
  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  @ Class
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  enum Task {
    /**
     * DERMTECH_TASK makes captureDermTechImages take two pictures in a row, storing the first as
     * TWO_X_IMAGE and the second as ONE_X_IMAGE; the other values store a single ONE_X_IMAGE.
     */
    DERMTECH_TASK,
    DERMTECH_TASK_SINGLE, // The 1x is only taken
    DERMTECH_TASK_CARD
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  @ Constants
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  private static final String ARG_TASK = "task";
  private static final String ARG_TORCH_MODE = "torch_mode";

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  @ Fields
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  private OnCameraInteractionListener mListener;

  private PreviewView previewView;
  private ImageCapture imageCaptureUseCase;
  /**
   * A second ImageCapture with a YUV_420_888 buffer that writes no file; its in-memory frames go
   * to the listener's analyzeImage alongside each saved picture.
   */
  private ImageCapture imageAnalysisUseCase;
  /**
   * Null until startCamera's provider callback has bound a camera, and setTorch reports false
   * while it is null.
   */
  private CameraControl cameraControl;

  /**
   * Picks the lens startCamera binds; onCreate resets it to REAR and flipCamera toggles it.
   */
  private CameraXActivity.LENS_MODE lensMode;
  private Task task;
  private CameraXActivity.TORCH_MODE torchMode;
  private ImageView capturedImageView;
  private RelativeLayout progressView;
  private TextView progressViewText;

  /**
   * Zoom ratio last applied through setZoom, stamped onto each CapturedImage when its file is
   * saved; pinch zoom changes the camera without updating it.
   */
  private float zoom = 1.0f;

  /**
   * Pictures of the current capture; capture clears it, and the last saved picture hands a copy of
   * it to RotateImagesTask.
   */
  private ArrayList<CapturedImage> capturedImages;
  /**
   * Receives each capture's 1x image and is never cleared in this class, so in submission mode the
   * listener gets every 1x image taken since onCreate.
   */
  private ArrayList<CapturedImage> welleLorImages;

  /**
   * Switches RotateImagesTask to skip the thumbnail and to report welleLorImages instead of the
   * current capture.
   */
  private boolean taskWelleLorSubmission;

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  @ Construction
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  /** Default constructor. */
  public CameraXFragment() {
    // Required empty public constructor
  }

  /** Use this factory method to create a new instance of this fragment. */
  public static CameraXFragment newInstance(Task task, CameraXActivity.TORCH_MODE torchMode) {
    CameraXFragment fragment = new CameraXFragment();
    // Task and torch mode travel in the argument Bundle as Serializable values, so onCreate can
    // read them back when the system recreates the fragment.
    Bundle args = new Bundle();
    args.putSerializable(ARG_TASK, task);
    args.putSerializable(ARG_TORCH_MODE, torchMode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without arguments task and torchMode stay null, so no task-specific branch is taken and the
    // torch starts off.
    if (getArguments() != null) {
      task = (Task) getArguments().getSerializable(ARG_TASK);
      torchMode = (CameraXActivity.TORCH_MODE) getArguments().getSerializable(ARG_TORCH_MODE);
    }

    // Every new fragment instance starts on the rear lens; flipCamera is the only switch.
    lensMode = CameraXActivity.LENS_MODE.REAR;
    capturedImages = new ArrayList<>();
    welleLorImages = new ArrayList<>();

    if (WelleLorApplication.isWelleLorApp()) {
      Activity activity = getActivity();
      if (activity != null && activity.getIntent() != null) {
        Intent intent = activity.getIntent();
        // Set only in the WelleLor app when the launching intent carries the submission flag.
        if (intent.getBooleanExtra(getString(R.string.wellelor_submission_image), false)) {
          taskWelleLorSubmission = true;
        }
      }
    }
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  @ Public methods
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view;
    // The card task wins over the host check, and only a non-submission app hosted outside
    // CameraXActivity gets the full-screen layout.
    if (task == Task.DERMTECH_TASK_CARD) {
      // Inflate the layout for this fragment
      view = inflater.inflate(R.layout.fragment_card_camera_x, container, false);
    } else if (WelleLorApplication.isSubmissionApp() || getActivity() instanceof CameraXActivity) {
      // Inflate the layout for this fragment
      view = inflater.inflate(R.layout.fragment_camera_x, container, false);
    } else {
      view = inflater.inflate(R.layout.fragment_camera_x_full, container, false);
    }

    capturedImageView = view.findViewById(R.id.captured_image_view);
    progressView = view.findViewById(R.id.progress_view);
    progressViewText = view.findViewById(R.id.message);
    previewView = view.findViewById(R.id.preview_view);

    // The single-shot task takes no 2x picture, so its 2x label is hidden; the layout chosen above
    // must contain a view with id text_view_2x.
    if (task == Task.DERMTECH_TASK_SINGLE) {
      View imageViewText = view.findViewById(R.id.text_view_2x);
      imageViewText.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    // The host context must implement the listener; otherwise attaching throws before any camera
    // work starts.
    if (context instanceof OnCameraInteractionListener) {
      mListener = (OnCameraInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnCameraInteractionListener");
    }

    // onAttach runs before onCreate and onCreateView, so camera setup begins before the view
    // fields exist; the binding itself runs later in a callback posted to the main executor.
    initializeCamera(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared on detach so capture callbacks finishing afterwards skip their null-guarded listener
    // calls.
    mListener = null;
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
   @ Private methods
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  private void initializeCamera(Context context) {
    // If CameraX is not initialized it is shut down and initialized with the default Camera2
    // config, and startCamera runs on the main thread once that future completes; otherwise the
    // camera starts at once.
    if (!CameraX.isInitialized()) {
      CameraX.shutdown();
      ListenableFuture<Void> init = CameraX.initialize(context, Camera2Config.defaultConfig());
      init.addListener(() -> startCamera(context), ContextCompat.getMainExecutor(context));
    } else {
      startCamera(context);
    }
  }

  /**
   * Called on every startCamera, so each rebinding gets a fresh capture use case without the flash
   * mode set earlier through setFlash.
   */
  private void createImageCaptureUseCases() {
    imageCaptureUseCase =
      new ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .build();
  }

  /**
   * Rebuilds both capture use cases, then, once the process camera provider is ready, unbinds
   * everything and binds preview, analysis and capture to this fragment's lifecycle for the
   * current lens. flipCamera calls it again, which replaces the camera control, gesture detector
   * and touch listener.
   */
  private void startCamera(Context context) {
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // @ Use Cases
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    createImageCaptureUseCases();

    imageAnalysisUseCase =
      new ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .setBufferFormat(ImageFormat.YUV_420_888)
        .build();

    Executor executor = ContextCompat.getMainExecutor(context);
    ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
      ProcessCameraProvider.getInstance(context);

    cameraProviderFuture.addListener(
      () -> {
        try {
          ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
          // Unbinding first lets flipCamera rebind the same lifecycle owner to the other lens
          // without the old use cases still attached.
          cameraProvider.unbindAll();

          Preview preview = new Preview.Builder().build();
          int cameraFacing =
            (lensMode == CameraXActivity.LENS_MODE.REAR)
              ? CameraSelector.LENS_FACING_BACK
              : CameraSelector.LENS_FACING_FRONT;

          Camera camera =
            cameraProvider.bindToLifecycle(
              this,
              new CameraSelector.Builder().requireLensFacing(cameraFacing).build(),
              preview,
              imageAnalysisUseCase,
              imageCaptureUseCase
            );

          // Get the CameraControl for control operations
          cameraControl = camera.getCameraControl();
          // Torch state is read from the torchMode field, so a mode stored by setTorch before
          // binding is applied here.
          camera.getCameraControl().enableTorch(torchMode == CameraXActivity.TORCH_MODE.ON);
          // In the submission app the two-shot task starts at 2x, so its first picture is the 2x
          // image; captureDermTechImages drops back to 1x before the second shot.
          if (WelleLorApplication.isSubmissionApp() && task == Task.DERMTECH_TASK) {
            setZoom(camera.getCameraControl(), 2.0f);
          }

          ScaleGestureDetector detector =
            new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
              @Override
              public boolean onScale(ScaleGestureDetector scaleDetector) {
                ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                // Zoom state may not be published yet; returning false ignores this scale step.
                if (zoomState == null) {
                  return false;
                }
                // Keep the pinch zoom within the range the camera supports
                float newZoomRatio =
                  Math.min(
                    Math.max(zoomState.getZoomRatio() * scaleDetector.getScaleFactor(),
                      zoomState.getMinZoomRatio()),
                    zoomState.getMaxZoomRatio());
                // Example: at ratio 2.0 a scale factor of 1.25 gives 2.5; at 7.0 with a maximum of
                // 8.0 the same factor gives 8.75, clamped to 8.0.
                camera.getCameraControl().setZoomRatio(newZoomRatio);
                return true;
              }

              @Override
              public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
                // Returning true lets the detector keep calling onScale for the rest of the
                // gesture.
                return true;
              }

              @Override
              public void onScaleEnd(ScaleGestureDetector scaleDetector) {
              }
            });

          // Each binding gets its own main-looper handler, used only for the pending press
          // capture, so clearing its queue cancels just that request.
          final Handler handler = new Handler(Looper.getMainLooper());

          previewView.setOnTouchListener(
            (view, event) -> {
              // While CameraXActivity reports itself disabled, touches are not consumed, so no
              // capture, zoom or focus happens.
              if (getActivity() instanceof CameraXActivity
                  && !((CameraXActivity) getActivity()).isEnabled()) {
                return false;
              }

              // Holding one finger down schedules CameraXActivity.captureImage after the
              // capture_image_threshold delay in milliseconds; lifting, cancelling or adding a
              // second finger before then removes it.
              if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                handler.postDelayed(
                  () -> {
                    if (getActivity() instanceof CameraXActivity) {
                      ((CameraXActivity) getActivity()).captureImage();
                    }
                  },
                  getActivity().getResources().getInteger(R.integer.capture_image_threshold)
                );
              } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                         || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                         || event.getPointerCount() > 1) {
                handler.removeCallbacksAndMessages(null);
              }

              // Every event reaches the scale detector, including one that just cancelled a
              // pending capture, so a pinch both cancels the capture and zooms.
              detector.onTouchEvent(event);

              // Lifting any finger refocuses and meters at the lift position, mapped through a
              // factory sized to the preview's current width and height.
              if (event.getActionMasked() == MotionEvent.ACTION_UP
                  || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                MeteringPoint point =
                  new SurfaceOrientedMeteringPointFactory(
                    previewView.getWidth(), previewView.getHeight())
                    .createPoint(event.getX(), event.getY());

                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                cameraControl.startFocusAndMetering(action);
              }
              // Returning true consumes the gesture so later move and up events keep arriving
              // here.
              return true;
            });

          // Connect the preview to receive the surface the camera outputs the frames to.
          preview.setSurfaceProvider(previewView.getSurfaceProvider());

        } catch (InterruptedException | ExecutionException e) {
          // A failed provider future is logged and nothing is bound; cameraControl keeps whatever
          // value it had before.
          ParseUtils.log(
            context,
            e,
            getClass(),
            "Caught exception while creating camera instance.",
            -1,
            "",
            ParseUtils.ActionType.none,
            SyncEntity.Type.OTHER);
        }
      },
      executor
    );

    // Runs right away, before the provider callback; it hides a previous capture's thumbnail on
    // restart and does nothing on the first call from onAttach, where the view is not yet
    // inflated.
    if (capturedImageView != null) {
      capturedImageView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Saves picture number imageNumber into a new file for imageType while the analysis use case
   * grabs a matching in-memory frame. For DERMTECH_TASK the save callback of picture 1 calls this
   * method again with 2, so the shots run one after the other, and the last saved picture starts
   * RotateImagesTask.
   */
  private void captureDermTechImages(Context context, int imageType, int imageNumber) {
    // With no context nothing is captured and the progress view is left as it is.
    if (context == null) {
      return;
    }
    Executor mainExecutor = ContextCompat.getMainExecutor(context);

    File file = ImageUtils.createImageFile(context, imageType, false);
    // The stored path drops the first character of the absolute path, so "/a/b.jpg" becomes
    // "a/b.jpg".
    final String filePath = file.getAbsolutePath().substring(1);

    ImageCapture.OutputFileOptions outputFileOptions =
      new ImageCapture.OutputFileOptions.Builder(file).build();

    // Capture rotation is fixed to ROTATION_90 whatever the device orientation; RotateImagesTask
    // later rotates the saved files according to their lens.
    imageCaptureUseCase.setTargetRotation(Surface.ROTATION_90);

    // In the submission app the second shot is the 1x image, so zoom returns to 1.0 first; setZoom
    // also updates the zoom field that picture 2's CapturedImage records.
    if (WelleLorApplication.isSubmissionApp() && imageNumber == 2) {
      // Return to default zoom level
      setZoom(cameraControl, 1.0f);
    }

    imageCaptureUseCase.takePicture(
      outputFileOptions,
      mainExecutor,
      new ImageCapture.OnImageSavedCallback() {

        @Override
        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
          ParseUtils.log(context, "DermTech image " + imageNumber + " saved");

          // Trace for DERMTECH_TASK in the submission app: picture 1 is stored as TWO_X_IMAGE with
          // zoom 2.0 and triggers picture 2, stored as ONE_X_IMAGE with zoom 1.0, which then
          // starts rotation of both.
          if (task == Task.DERMTECH_TASK && imageNumber == 1) {
            capturedImages.add(
              new CapturedImage(
                filePath, CapturedImage.IMAGE_TYPE.TWO_X_IMAGE, lensMode, zoom));
            captureDermTechImages(context, imageType, 2);
          } else {
            capturedImages.add(
              new CapturedImage(
                filePath, CapturedImage.IMAGE_TYPE.ONE_X_IMAGE, lensMode, zoom));
            // The element just appended is the 1x image, and only it goes to welleLorImages.
            welleLorImages.add(capturedImages.get(capturedImages.size() - 1));
            // The task copies the list in its constructor, so the background loop works on its own
            // snapshot.
            new RotateImagesTask(capturedImages)
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        }

        @Override
        public void onError(@NonNull ImageCaptureException exception) {
          ParseUtils.log(
            context,
            exception,
            getClass(),
            "Error capturing DermTech image " + imageNumber + ": " + exception.getMessage(),
            "",
            ParseUtils.ActionType.none,
            "",
            "");

          // A failed shot puts the two-shot task back at 2x in the submission app, so a retry
          // starts with the 2x image again.
          if (WelleLorApplication.isSubmissionApp() && task == Task.DERMTECH_TASK) {
            setZoom(cameraControl, 2.0f);
          }

          showProgressView(false);

          // Inside CameraXActivity the user sees a retry message and the activity closes; other
          // hosts only get the progress view hidden.
          if (context instanceof CameraXActivity) {
            Toast.makeText(context, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            ((CameraXActivity) context).finish();
          }
        }
      });

    // Started right after the file capture, so one analysis frame is requested per saved picture,
    // both with the same imageNumber.
    imageAnalysisUseCase.takePicture(
      mainExecutor,
      new ImageCapture.OnImageCapturedCallback() {

        @Override
        public void onCaptureSuccess(@NonNull ImageProxy image) {
          // Frames arriving after onDetach are dropped because the listener has been cleared.
          if (mListener != null) {
            mListener.analyzeImage(image, imageNumber);
          }

          super.onCaptureSuccess(image);
        }
      });
  }

  /**
   * Rotates each saved picture on the thread pool, showing progress before and delivering results
   * to the listener afterwards on the main thread.
   */
  private class RotateImagesTask extends AsyncTask<Void, Void, Boolean> {
    private final ArrayList<CapturedImage> images;

    RotateImagesTask(ArrayList<CapturedImage> images) {
      // Copying lets onPostExecute clear capturedImages without changing the list the background
      // loop iterates or the one passed to the listener.
      this.images = new ArrayList<>(images);
    }

    @Override
    protected void onPreExecute() {
      showProgressView(true, getString(R.string.processing));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      for (CapturedImage image : images) {
        // Each image's specs go to CameraXActivity before its file is rotated; other hosts skip
        // this step.
        if (getActivity() instanceof CameraXActivity) {
          ((CameraXActivity) getActivity()).setSpecs(image, false, null);
        }

        try {
          // Rotate the image
          ImageUtils.rotateImage(image.path, image.lensMode);
        } catch (OutOfMemoryError e) {
          // If rotation runs out of memory, the file is resized by ImageUtils and rotation is
          // tried once more.
          ImageUtils.resizeBitmap(getContext(), image.path);
          ImageUtils.rotateImage(image.path, image.lensMode);
        }
      }

      // The result is always true and onPostExecute does not read it.
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Outside submission mode the first picture of this capture is decoded at the view's width
      // and shown; for the two-shot task that is the 2x image.
      if (capturedImageView != null && !taskWelleLorSubmission) {
        byte[] imageBytes = ImageUtils.getImageBytes(getContext(), capturedImages.get(0).path, capturedImageView.getWidth());
        Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        capturedImageView.setImageDrawable(new BitmapDrawable(getResources(), bm));
        capturedImageView.setVisibility(View.VISIBLE);
      }

      if (mListener != null) {
        // Normal mode hands over this capture's snapshot and empties capturedImages for the next
        // one; submission mode passes the live welleLorImages list, which grows with each capture.
        if (!taskWelleLorSubmission) {
          mListener.ImagesCaptured(images);
          capturedImages.clear();
        } else {
          mListener.ImagesCaptured(welleLorImages);
        }
      }
    }
  }

  /**
   * Empties the previous capture, shows a message chosen by image type, hold steady for clinical
   * images, and starts picture 1; type is compared with an enum ordinal, so callers pass
   * GalleryImage.Type ordinals.
   */
  void capture(Context context, int type) {
    capturedImages.clear();

    showProgressView(true, context.getString(type == GalleryImage.Type.CLINICAL.ordinal() ?
      R.string.hold_phone_steady : R.string.capturing_the_image));

    captureDermTechImages(context, type, 1);
  }

  /**
   * Stores the mode even with no camera bound, so the next binding in startCamera applies it; the
   * return value tells whether it reached a live camera.
   */
  boolean setTorch(CameraXActivity.TORCH_MODE torchMode) {
    this.torchMode = torchMode;

    if (cameraControl != null) {
      cameraControl.enableTorch(torchMode == CameraXActivity.TORCH_MODE.ON);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Affects only the current capture use case; startCamera builds a new one, so the setting must
   * be repeated after a flip.
   */
  public boolean setFlash(boolean flashOn) {
    if (imageCaptureUseCase != null) {
      imageCaptureUseCase.setFlashMode(
        flashOn ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Toggles between REAR and FRONT and rebinds through startCamera; the new lens is returned
   * before the asynchronous rebinding has run.
   */
  CameraXActivity.LENS_MODE flipCamera(Context context) {
    lensMode =
      (lensMode == CameraXActivity.LENS_MODE.REAR)
        ? CameraXActivity.LENS_MODE.FRONT
        : CameraXActivity.LENS_MODE.REAR;

    startCamera(context);

    return lensMode;
  }

  /**
   * Unlike the two-argument form, this applies in every host and leaves the message text
   * unchanged.
   */
  void showProgressView(boolean show) {
    int visibility = show ? View.VISIBLE : View.GONE;
    progressView.setVisibility(visibility);
  }

  void showProgressView(boolean show, String message) {
    // Message and visibility change only in the submission app, inside CameraXActivity or for the
    // card task; elsewhere the call does nothing.
    if (WelleLorApplication.isSubmissionApp() || getActivity() instanceof CameraXActivity || task == Task.DERMTECH_TASK_CARD) {
      int visibility = show ? View.VISIBLE : View.GONE;

      if (progressViewText != null) {
        progressViewText.setText(message);
      }

      progressView.setVisibility(visibility);
    }
  }

  /**
   * The requested ratio is recorded at once, without waiting for the camera to apply it.
   */
  final void setZoom(CameraControl cameraControl, float zoomRatio) {
    cameraControl.setZoomRatio(zoomRatio);
    this.zoom = zoomRatio;
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
   @ Callback interface
  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

  public interface OnCameraInteractionListener {
    /**
     * analyzeImage receives the in-memory frame taken with picture imageNumber, 1 or 2;
     * ImagesCaptured receives the saved pictures once rotation has finished.
     */
    void analyzeImage(ImageProxy image, int imageNumber);
    void ImagesCaptured(ArrayList<CapturedImage> capturedImages);
  }
}
