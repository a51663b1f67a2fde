/*
 * Shows two stored images side by side so they can be compared, each with its date, and lets the
 * user pan, pinch-zoom and rotate each one on its own. setup reads two database ids and two ssids
 * from the launching intent and looks up each image by id, falling back to its ssid. If an image
 * has full-size bytes they are decoded at once; otherwise an ImageViewTask is started for it
 * instead. setImage later accepts an Image whose ssid matches one of the two shown, stores it and
 * draws it in the matching view. Each view gets its own touch listener, so gesture state is never
 * shared between the two images.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageCompareActivity extends BaseActivity {
	public static final String IMAGE_1_ID_EXTRA_KEY = "image_1_id";
    public static final String IMAGE_2_ID_EXTRA_KEY = "image_2_id";
    public static final String IMAGE_1_SSID_EXTRA_KEY = "image_1_ssid";
    public static final String IMAGE_2_SSID_EXTRA_KEY = "image_2_ssid";
	public static final int IMAGE_1 = 1;
	public static final int IMAGE_2 = 2;
	private Image image1;
	private Image image2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_compare);
		setup();
	}
	private void setup() {
		ImageView firstImage = (ImageView) findViewById(R.id.image_compare_1);
		ImageView secondImage = (ImageView) findViewById(R.id.image_compare_2);
		TextView dateFirstImage = (TextView) findViewById(R.id.image_compare_date_1);
		TextView dateSecondImage = (TextView) findViewById(R.id.image_compare_date_2);
		ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(this);
		// -1 is the value used when an extra is absent, so a missing id or ssid reaches the
		// database lookups as -1.
		int image_1_id = getIntent().getIntExtra(IMAGE_1_ID_EXTRA_KEY, -1);
		int image_2_id = getIntent().getIntExtra(IMAGE_2_ID_EXTRA_KEY, -1);
		int image_1_ssid = getIntent().getIntExtra(IMAGE_1_SSID_EXTRA_KEY, -1);
		int image_2_ssid = getIntent().getIntExtra(IMAGE_2_SSID_EXTRA_KEY, -1);
		image1 = imageDB.getImage(getString(R.string.id), String.valueOf(image_1_id));
		if(image1 == null)
			image1 = imageDB.getImage(image_1_ssid);
		image2 = imageDB.getImage(getString(R.string.id), String.valueOf(image_2_id));
		if(image2 == null)
			image2 = imageDB.getImage(image_2_ssid);
		// Both null and empty byte arrays count as "not loaded yet"; decoding an empty array would
		// give no bitmap to scale.
		if(image1.getFullsize() == null || image1.getFullsize().length == 0)
			new ImageViewTask(this, null, image1, null).execute();
		else
			setImageBitmap(firstImage, image1.getFullsize());
		
		if(image2.getFullsize() == null || image2.getFullsize().length == 0)
			new ImageViewTask(this, null, image2, null).execute();
		else
			setImageBitmap(secondImage, image2.getFullsize());
		
		dateFirstImage.setText(DateUtil.getDate(image1));
		dateSecondImage.setText(DateUtil.getDate(image2));
		
		setImageGestureListeners(firstImage);
		setImageGestureListeners(secondImage);
	}
	
	public void setImage(Image image) {
		// Matches on ssid rather than id, because either image may have been found through the
		// ssid fallback; an image matching neither is ignored.
		if(image.getSsid() == image1.getSsid()) {
			image1 = image;
			byte[] imageFullsize = image1.getFullsize();
			ImageView imageView = (ImageView) findViewById(R.id.image_compare_1);
			setImageBitmap(imageView, imageFullsize);
		} else if(image.getSsid() == image2.getSsid()) {
			image2 = image;
			byte[] imageFullsize = image2.getFullsize();
			ImageView imageView = (ImageView) findViewById(R.id.image_compare_2);
			setImageBitmap(imageView, imageFullsize);
		}
	}
	
	/**
	 * Decodes the bytes, shows the bitmap, then queues a scale step with post so the view's size
	 * is read on a later pass of the UI thread rather than during setup.
	 */
	private void setImageBitmap(ImageView imageView, byte[] imageBytes) {
        Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        final Bitmap bitmap = bm;
        imageView.setImageBitmap(bm);
        imageView.post(new Runnable() {
  	      @Override
  	      public void run() {
  	    	  Matrix matrix = imageView.getImageMatrix();
  	    	  float imageWidth = imageView.getWidth();
  	    	  float imageHeight = imageView.getHeight();
  	    	  float intrinsicWidth = bitmap.getWidth();
  	    	  float intrinsicHeight = bitmap.getHeight();
  	    	  
  	    	  float widthRatio = imageWidth / intrinsicWidth;
  	    	  float heightRatio = imageHeight / intrinsicHeight;
  	    	  
  	    	  // Compares the aspect ratios by cross-multiplying and takes the larger scale, so the
  	    	  // bitmap covers the whole view and overflows in the other direction. Example: a
  	    	  // 200x100 bitmap in a 100x100 view gives 20000 > 10000, so heightRatio 1.0 is used
  	    	  // over widthRatio 0.5, and the bitmap shows 200 wide.
  	    	  float ratio = (intrinsicWidth * imageHeight > intrinsicHeight * imageWidth) ? heightRatio : widthRatio;
  	    	  
  	    	  matrix.setScale(ratio, ratio);
  	    	  imageView.setImageMatrix(matrix);
  	      }
  	    });
	}
	private void setImageGestureListeners(ImageView imageView) {
		imageView.setOnTouchListener(new View.OnTouchListener() {

			// Set on a second finger down and cleared when a finger lifts; only its null-ness is
			// read, to decide whether ZOOM moves also rotate.
			float[] lastEvent = null;
			float initialAngle = 0f;
			float newAngle = 0f;
			private Matrix matrix = new Matrix();
			// savedMatrix holds the transform at gesture start so each move is rebuilt from it
			// instead of compounding; prevMatrix holds the last transform that passed the zoom
			// limits.
			private Matrix savedMatrix = new Matrix();
			private Matrix prevMatrix = new Matrix();

			// We can be in one of these 3 states
			private static final int NONE = 0;
			private static final int DRAG = 1;
			private static final int ZOOM = 2;
			private int mode = NONE;

			// Remember some things for zooming
			private PointF start = new PointF();
			private PointF mid = new PointF();
			float initialDist = 1f;
			float[] values = new float[9];
			// Total drag offset kept from earlier gestures, used to keep the image within half the
			// view size of its start in each direction.
			float delta_x = 0;
			float delta_y = 0;
			// Last accepted drag offset; kept when a move would leave the bounds
			float dx = 0;
			float dy = 0;

            @Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				float halfWidth = view.getWidth() / 2f;
				float negativeHalfWidth = view.getWidth() * -1 / 2f;
				float halfHeight = view.getHeight() / 2f;
				float negativeHalfHeight = view.getHeight() * -1 / 2f;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// first finger down only
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					prevMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					lastEvent = null;
					break;

				// second finger down
				case MotionEvent.ACTION_POINTER_DOWN:

					initialDist = spacing(event);
					// fingers are far enough apart to zoom
					if (initialDist > 10f) {
						savedMatrix.set(matrix);
						prevMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}

					lastEvent = new float[4];
					lastEvent[0] = event.getX(0);
					lastEvent[1] = event.getX(1);
					lastEvent[2] = event.getY(0);
					lastEvent[3] = event.getY(1);
					initialAngle = rotation(event);
					break;
					
				// Lifting either finger stops the gesture entirely; dragging resumes only after a
				// new first-finger ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					lastEvent = null;
					break;
					
				// Folds this gesture's accepted offset into the running totals so the next drag is
				// bounded from the new position.
				case MotionEvent.ACTION_UP:
					delta_y += dy;
					delta_x += dx;
					dx = 0;
					dy = 0;
					break;

				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						float moveX = event.getX() - start.x;
						float moveY = event.getY() - start.y;
						// Example: a 400 px wide view bounds the total to between -200 and 200;
						// with delta_x 150, a moveX of 60 sums to 210 and is rejected, keeping the
						// previous dx.
						if (delta_x + moveX > negativeHalfWidth
								&& delta_x + moveX < halfWidth)
							dx = moveX;
						if (delta_y + moveY > negativeHalfHeight
								&& delta_y + moveY < halfHeight)
							dy = moveY;
						matrix.postTranslate(dx, dy);
						prevMatrix.set(matrix);
					} else if (mode == ZOOM) {
						if (event.getPointerCount() == 2) {
							float dist = spacing(event);
							matrix.set(savedMatrix);
							if (dist > 10f) {
								float scale = dist / initialDist;
								matrix.postScale(scale, scale, mid.x, mid.y);
								matrix.getValues(values);
								// Takes the scale length from the first column of the matrix, so
								// the value stays correct after the image has been rotated.
								double currentScale = Math.sqrt(values[Matrix.MSCALE_X]
										* values[Matrix.MSCALE_X]
										+ values[Matrix.MSKEW_Y]
												* values[Matrix.MSKEW_Y]);
								// A scale is kept when it lies strictly between 0.9 and 3, or
								// outside that range only while moving back toward it; otherwise
								// the matrix reverts to the last accepted one. Example: at scale
								// 3.2 a pinch with scale 1.1 is undone, while one with scale 0.95
								// is kept.
								if (currentScale >= 3 && scale < 1)
									prevMatrix.set(matrix);
								else if (currentScale < 3
										&& currentScale > .9f)
									prevMatrix.set(matrix);
								else if (currentScale <= .9f && scale > 1)
									prevMatrix.set(matrix);
								else
									matrix.set(prevMatrix);

							}
							if (lastEvent != null) {
								newAngle = rotation(event);
								// Rotates about the view centre by the change in finger angle
								// since the second finger went down, applied on top of the zoom
								// just computed.
								matrix.postRotate(newAngle - initialAngle,
										view.getMeasuredWidth() / 2f,
										view.getMeasuredHeight() / 2f);
							}
						}
					}
					break;
				}

				view.setImageMatrix(matrix);
				return true;
			}

			/** Determine the angle between the first two fingers */
			private float rotation(MotionEvent event) {
				// atan2 yields -180 to 180 degrees, so a pair of fingers crossing that boundary
				// gives a jump of about 360 degrees in the difference.
				double delta_x = (event.getX(0) - event.getX(1));
				double delta_y = (event.getY(0) - event.getY(1));
				double radians = Math.atan2(delta_y, delta_x);
				return (float) Math.toDegrees(radians);
			}

			/** Determine the space between the first two fingers */
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(x * x + y * y);
			}

			/** Calculate the mid point of the first two fingers */
			private void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

		});
	}
}
