/*
 * Drives a four-step questionnaire over one mole image, labelled A to D, and saves the answers as
 * a self-exam. onCreate loads or creates the SelfExam for the current checkup and decodes the
 * image; setImageView then starts step A. For each step, nextStep stores the answer given for the
 * previous step and starts an ABCDTask. That task segments the image once, builds that step's
 * analyzed bitmap in the background, and then re-enables the answer panel. Advancing past D runs
 * SelfExamTask, which posts the answers to the server or queues them for later sync, stores them
 * locally and shows the result dialog.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.CvException;

/**
 * Step state lives in the step field, and checkPanel.isEnabled() doubles as the flag that the
 * current step's analysis has finished and an answer may be recorded.
 */
public class ABCDActivity extends BaseActivity {

	private ImageView imageView;
	private TextView questionView;
	private LinearLayout checkPanel;
	private ProgressBar progressBar;
	private ToggleButton yesButton;
	private ToggleButton noButton;
	private ToggleButton notSureButton;
	private TextView summary;
	private TextView labelNormal;
	private TextView labelAbnormal;
	private LinearLayout examplesNormal;
	private LinearLayout examplesAbnormal;
	private SwitchCompat showExamples;
	private TextView sign;
	
	/**
	 * Current step, 'A' to 'D'; it holds the char value 0 until the first nextStep call, so it
	 * compares lower than every step letter.
	 */
	private char step;
	/**
	 * True while a tap on the image has switched the view to the unprocessed bitmap instead of the
	 * current step's analyzed one.
	 */
	private boolean toggleOriginal;
	private Bitmap originalBitmap;
	/**
	 * Segmentation result, computed once per activity and reused as the source for every step
	 * bitmap; aBitmap to dBitmap cache each step's output so revisiting a step skips the work.
	 */
	private Bitmap segmentedBitmap;
	private Bitmap aBitmap;
	private Bitmap bBitmap;
	private Bitmap cBitmap;
	private Bitmap dBitmap;
	
	private SelfExam selfExam;
	private SelfExamDatabaseHandler selfExamDB;
	/**
	 * True until the first successful save, so the save sends ssid -1 and a fresh uuid only once
	 * and the local insert is done as a new row.
	 */
	private boolean isNewSelfExam;
	private int selectedColor;
	private int unselectedColor;
	private Checkup checkup;
	private Image image;
	private MolePacs molePacs;
	/**
	 * Only doctors or activated users see the analyzed bitmaps and the progress spinner; others
	 * still answer the questions over the original image.
	 */
	private boolean isABCDAllowed;
	/**
	 * Kept so stop() can tell whether a background analysis still uses the bitmaps before
	 * recycling them.
	 */
	private ABCDTask abcdTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_abcd);
		
		setup();
		
		User user = PageChangeClickListener.Current.getUser(this);
		
		// A null user still passes when the login role is DOCTOR.
		isABCDAllowed = LoginActivity.getRole() == User.Role.DOCTOR || (user != null && user.getIs_activated() == 1);
		
		checkup = PageChangeClickListener.Current.getCheckup(this);
		
		selfExamDB = SelfExamDatabaseHandler.getInstance(this);
		
		// The first stored exam of the checkup is reused; otherwise a new one starts with all four
		// answers at -1, which getStep checks elsewhere as unanswered.
		if (selfExamDB.getSelfExamList(checkup).size() > 0) {
			selfExam = selfExamDB.getSelfExamList(checkup).get(0);
		} else {
			isNewSelfExam = true;
			selfExam = new SelfExam();
			selfExam.setPatient_id(checkup.getPatient_id());
			selfExam.setCheckup_id(checkup.getSsid());
			selfExam.setDate(DateUtil.getDate(0));
			selfExam.setStep1(-1);
			selfExam.setStep2(-1);
			selfExam.setStep3(-1);
			selfExam.setStep4(-1);
		}
		
		// Stamped on every open, whether or not the exam is saved again.
		selfExam.setLast_modified(DateUtil.getDate(0));
		
		image = PageChangeClickListener.Current.getImage(this);
		
		// Without a live image there is nothing to analyze, so the activity closes.
		if (image != null && !image.getIs_deleted()) {
			setImageView(image);
    	    
    	    // Only a thumbnail is stored, so the full-size image is fetched and the ImageViewTask
    	    // is expected to call setImageView again once it arrives.
    	    if (image.getFullsize() == null || image.getFullsize().length == 0) {
    			HttpRequest.connectServer(this, new ImageViewTask(this, progressBar, image));
    	    }
		} else {
			finish();
		}
	}
	
	/**
	 * This method changes the activity's image view to the image that is given as parameter.
	 * 
	 * @param image	The image for the activity's image view.
	 */
	public void setImageView(Image image) {
		// Decodes the full-size image at half width and half height (a quarter of the pixels),
		// mutable and ARGB_8888, and then restarts the questionnaire at step A with a new
		// MolePacs. Without full-size bytes it only shows the thumbnail and starts no step. It is
		// called again from onRestart and updateContent, so each reload begins again at step A.
		boolean isBitmapSet = image.getFullsize() != null && image.getFullsize().length > 0;
	    
	    if (isBitmapSet) {
	    	findViewById(R.id.progressView).setBackgroundColor(Color.TRANSPARENT);
	    	byte[] byteArray = image.getFullsize();
	    	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			options.inSampleSize = 2;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			originalBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
			
			if (originalBitmap != null) {
				molePacs = new MolePacs();
		    	
		    	nextStep('A');
			}
	    } else {
	    	Bitmap displayImage = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
			imageView.setImageBitmap(displayImage);
	    }
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reloads checkup and image from the local databases because another screen may have
		// deleted or changed them while this one was stopped.
		checkup = CheckupDatabaseHandler.getInstance(this).getCheckup(checkup.getSsid());
		
		if (checkup == null || checkup.getIs_deleted()) {
			finish();
		}
		
		image = ImageDatabaseHandler.getInstance(this).getImage(image.getSsid());
		
		if (image != null && !image.getIs_deleted()) {
			setImageView(image);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
	}
	
	/**
	 * Releases the decoded bitmaps. Unchecking the switch first fires its listener, which recycles
	 * the example thumbnails too.
	 */
	private void stop() {
		if (showExamples.isChecked()) {
			showExamples.setChecked(false);
		}
		
		// A running ABCDTask still uses the bitmaps; they are released once it has ended.
		if (abcdTask != null && abcdTask.getStatus() != AsyncTask.Status.FINISHED) {
			// The task's onCancelled calls stop() again once it has ended, and the bitmaps are
			// recycled at that point.
			abcdTask.cancel(false);
			return;
		}
		
		// All six bitmaps belong to this activity alone; fields are nulled after recycling so
		// later code sees them as absent, not as recycled bitmaps.
		Bitmap[] images = {originalBitmap, segmentedBitmap, aBitmap, bBitmap, cBitmap, dBitmap};
		
		for (Bitmap bitmap : images) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		
		originalBitmap = null;
		segmentedBitmap = null;
		aBitmap = null;
		bBitmap = null;
		cBitmap = null;
		dBitmap = null;
		
		imageView.setImageBitmap(null);
		// Only a hint to the runtime to reclaim the released bitmap memory.
		System.gc();
	}
	
	/**
	 * Binds views and colours and leaves the answer panel disabled, so nothing is recorded before
	 * the first analysis finishes.
	 */
	private void setup() {
		menuDrawer = NavigationMenu.setup(this);
		
		selectedColor = ContextCompat.getColor(this, R.color.delete);
		unselectedColor = ContextCompat.getColor(this, R.color.greyTransparent);
		
		sign = (TextView) findViewById(R.id.flag);
		sign.setText(getResources().getString(R.string.flag));
		sign.setTypeface(MolePacs.getTypeface(this));
		summary = (TextView) findViewById(R.id.summary);
		
		showExamples = (SwitchCompat) findViewById(R.id.switchButton);
		showExamples.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchButton(buttonView);
			}
		});
		labelNormal = (TextView) findViewById(R.id.labelNormal);
		labelAbnormal = (TextView) findViewById(R.id.labelAbnormal);
		examplesNormal = (LinearLayout) findViewById(R.id.examplesNormal);
		examplesAbnormal = (LinearLayout) findViewById(R.id.examplesAbnormal);
		
		checkPanel = (LinearLayout) findViewById(R.id.checkPanel);
		questionView = (TextView) findViewById(R.id.questionView);
		yesButton = (ToggleButton) findViewById(R.id.yesButton);
		noButton = (ToggleButton) findViewById(R.id.noButton);
		notSureButton = (ToggleButton) findViewById(R.id.notSureButton);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		imageView = (ImageView) findViewById(R.id.imageView);
		// Sets the height to screen width minus both horizontal margins, which makes the
		// centre-cropped image square at full content width.
		imageView.getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels - 2 * getResources().getDimension(R.dimen.activity_horizontal_margin));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		aBitmap = null;
		bBitmap = null;
		cBitmap = null;
		dBitmap = null;
		
		setQuestionEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.abcd, menu);
		
	    addMenuButton(menu, R.drawable.progressbar_b, R.id.action_a, 'A');
	    addMenuButton(menu, R.drawable.progressbar_m, R.id.action_b, 'B');
	    addMenuButton(menu, R.drawable.progressbar_m, R.id.action_c, 'C');
	    addMenuButton(menu, R.drawable.progressbar_e, R.id.action_d, 'D');
		    
		return true;
	}

	/**
	 * This method adds buttons to the action bar. Every button represents one step of the ABCD analysis. 
	 * The given step determines the number of the button inside the action bar.
	 * @param menu			the action bar to which the button should be added.
	 * @param icon			the icon of the button.
	 * @param id			the id of the button.
	 * @param step			the number of the button.
	 */
	private void addMenuButton(Menu menu, int icon, int id, final char step) {
		Drawable drawable = ResourcesCompat.getDrawable(getResources(), icon, null);
		RelativeLayout relativeLayout = (RelativeLayout) menu.findItem(id).getActionView();
		
		// A step button is active if that step has been reached or already has a stored answer.
		// With step 'B' and no answer for C, the C button is greyed and disabled, while A and B
		// stay active.
		if (this.step >= step || selfExam.getStep(step) >= 0) {
			drawable.mutate().setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
			menu.findItem(id).setEnabled(true);
			
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumping is ignored while an analysis runs, because nextStep records the
					// current answer only when the panel is enabled.
					if (checkPanel.isEnabled()) {
						nextStep(step);
					}
				}
			});
		} else {
			drawable.mutate().setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
			menu.findItem(id).setEnabled(false);
		}
		
		TextView text = (TextView) relativeLayout.findViewById(R.id.text);
		text.setText(String.valueOf(step));
		((ImageView) relativeLayout.findViewById(R.id.image)).setImageDrawable(drawable);
		menu.findItem(id).setIcon(drawable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Let the navigation drawer handle the event first
		if (menuDrawer.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle action buttons
		int id = item.getItemId();
		
		if (id == R.id.action_a) {
			step = 'A';
			 invalidateOptionsMenu();
			return true;
		} else if (id == R.id.action_b) {
			step = 'B';
			invalidateOptionsMenu();
			return true;
		} else if (id == R.id.action_c) {
			step = 'C';
			invalidateOptionsMenu();
			return true;
		} else if (id == R.id.action_d) {
			step = 'D';
			invalidateOptionsMenu();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Click handler for the answer buttons, the examples label and the image. Any answer
	 * immediately advances: with step 'D', step + 1 is 'E', which falls outside A to D in nextStep
	 * and triggers the save.
	 */
	public void toggle(View view) {
		int id = view.getId();
		
		if (id == R.id.yesButton) {
			toggle(yesButton, noButton, notSureButton);
			nextStep((char) (step + 1));
		} else if (id == R.id.noButton) {
			toggle(noButton, yesButton, notSureButton);
			nextStep((char) (step + 1));
		} else if (id == R.id.notSureButton) {
			toggle(notSureButton, yesButton, noButton);
			nextStep((char) (step + 1));
		} else if (id == R.id.showExamplesText) {
			showExamples.toggle();
		} else if (id == R.id.imageView && isABCDAllowed) {
			// For allowed users, each tap alternates between the original and the current step's
			// analyzed bitmap; if that bitmap is absent, the image stays as it is.
			toggleOriginal = !toggleOriginal;
			
			if (toggleOriginal && originalBitmap != null) {
				imageView.setImageBitmap(originalBitmap);
			} else {
				Bitmap displayImage = null;
				
				switch (step) {
					case 'A':
						displayImage = aBitmap;
						break;
						
					case 'B':
						displayImage = bBitmap;
						break;
						
					case 'C':
						displayImage = cBitmap;
						break;
						
					case 'D':
						displayImage = dBitmap;
						break;
	
					default:
						break;
				}
				
				if (displayImage != null) {
					imageView.setImageBitmap(displayImage);
				}
			}
		}
	}
	
	@Override
	protected void toggle(ToggleButton toggle, ToggleButton off, ToggleButton off2) {
		super.toggle(toggle, off, off2);
		
		int id = toggle.getId();
		
		if (id == R.id.noButton) {
			sign.setTextColor(ContextCompat.getColor(this, R.color.color_no));
		} else if (id == R.id.notSureButton) {
			sign.setTextColor(ContextCompat.getColor(this, R.color.color_notSure));
		} else if (id == R.id.yesButton) {
			sign.setTextColor(ContextCompat.getColor(this, R.color.color_yes));
		} else {
			sign.setTextColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * This method is executed when the user answers the question for the current step of an ABCD analysis and 
	 * uses the result for the next step of the ABCD analysis.
	 * @param nextStep			the next step to be executed.
	 */
	private void nextStep(char nextStep) {
		// Records the answer for the step being left, but only once its analysis finished and
		// enabled the panel. The buttons are passed in no, not sure, yes order, which matches the
		// 0, 1, 2 colour mapping in setPreviousResult.
		if (checkPanel.isEnabled()) {
			switch (step) {
				case 'A':
					selfExam.setStep1(getToggled(noButton, notSureButton, yesButton));
					break;
					
				case 'B':
					selfExam.setStep2(getToggled(noButton, notSureButton, yesButton));
					break;
					
				case 'C':
					selfExam.setStep3(getToggled(noButton, notSureButton, yesButton));
					break;
					
				case 'D':
					selfExam.setStep4(getToggled(noButton, notSureButton, yesButton));
					break;
	
				default:
					break;
			}
		}
		
		// A step from A to D is shown and analyzed; any other char means the questionnaire is
		// complete and is saved.
		if (('A' <= nextStep) && (nextStep <= 'D')) {
			step = nextStep;
			
			// The panel stays disabled until ABCDTask.onPostExecute, so no answer can be recorded
			// against an unfinished step.
			setQuestionEnabled(false);
			
			invalidateOptionsMenu();
			
			showExamples.setChecked(false);
			// Called directly because setChecked(false) fires the listener only when the switch
			// was on; this way the example views are cleared in either case.
			switchButton(null);
	        
	        abcdTask = new ABCDTask();
	        abcdTask.execute();
	        
	        switch (step) {
				case 'A':
			        summary.setText(getString(R.string.stepA));
					break;
					
				case 'B':
			        summary.setText(getString(R.string.stepB));
					break;
					
				case 'C':
			        summary.setText(getString(R.string.stepC));
					break;
					
				case 'D':
			        summary.setText(getString(R.string.stepD));
					break;
	
				default:
					break;
			}
		} else {	
			// The panel stays disabled, so answers cannot change while the save runs.
			setQuestionEnabled(false);
			
			HttpRequest.connectServer(this, new SelfExamTask());
		}
    }
	
	/**
	 *  This method sets the question for the step of the ABCD analysis and sets the current result as previous
	 *  result.
	 */
	private void setPreviousResult() {
		// Shows the question for the current step and restores any stored answer into the buttons
		// and the sign colour; answers 0, 1 and 2 map to the no, not sure and yes colours.
		switch (step) {
			case 'A':
				questionView.setText(getString(R.string.questionA));
				break;
				
			case 'B':
				questionView.setText(getString(R.string.questionB));
				break;
				
			case 'C':
				questionView.setText(getString(R.string.questionC));
				break;
				
			case 'D':
				questionView.setText(getString(R.string.questionD));
				break;
	
			default:
				break;
		}
		
        if (selfExam.getStep(step) >= 0) {
        	setToggled(selfExam.getStep(step), noButton, notSureButton, yesButton);
        	
        	switch (selfExam.getStep(step)) {
				case 0:
					sign.setTextColor(ContextCompat.getColor(this, R.color.color_no));
					break;
	
				case 1:
					sign.setTextColor(ContextCompat.getColor(this, R.color.color_notSure));
					break;
					
				case 2:
					sign.setTextColor(ContextCompat.getColor(this, R.color.color_yes));
					break;
	
				default:
					sign.setTextColor(Color.TRANSPARENT);
					break;
			}
		} else {
			setToggled(-1, yesButton, noButton, notSureButton);
			sign.setTextColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * This method shows or removes the example images for the current step of the ABCD analysis,
	 * depending on the state of the examples switch.
	 * @param buttonView			the view that triggered the change.
	 */
	public void switchButton(View buttonView) {
		// When on, adds thumbnail views for the current step only if ExampleMoles returns exactly
		// two lists: index 0 goes to the normal row and index 1 to the abnormal row. When off, it
		// recycles each thumbnail's bitmap and removes the views, so examples are freshly loaded
		// every time they are shown.
		if (showExamples.isChecked()) {
			labelNormal.setVisibility(View.VISIBLE);
			labelAbnormal.setVisibility(View.VISIBLE);
			// Each thumbnail is a square of thumbnail_size with border_size padding on the left
			// and right.
			int border_size = (int) getResources().getDimension(R.dimen.border_size);
	        int image_size = (int) getResources().getDimension(R.dimen.thumbnail_size);
	        
	        List<List<Bitmap>> list = ExampleMoles.getExamples(this, step);
	        
	        if (list.size() == 2) {
	        	for (int index = 0; index < list.size(); index++) {
	        		for (Bitmap bm : list.get(index)) {
	        			ImageView moleView = new ImageView(this);
	        			moleView.setLayoutParams(new ViewGroup.LayoutParams(image_size, image_size));
	        			moleView.setPadding(border_size, 0, border_size, 0);
	        			moleView.setImageBitmap(bm);
	        			
	        			if (index == 0) {
	        				examplesNormal.addView(moleView);
	        			} else if (index == 1) {
	        				examplesAbnormal.addView(moleView);
	        			}
	        		}
				}
	        	
	        }
		} else {
			labelNormal.setVisibility(View.GONE);
			labelAbnormal.setVisibility(View.GONE);

			for (int i = 0; i < examplesNormal.getChildCount(); i++) {
				View child = examplesNormal.getChildAt(i);
				
				if (child instanceof ImageView) {
					ImageView imageView = ((ImageView) child);
					
					// Recycles only bitmaps backed by a BitmapDrawable; the view is then detached
					// from the bitmap before removeAllViews drops it.
					if (imageView.getDrawable() != null
							&& imageView.getDrawable() instanceof BitmapDrawable
							&& ((BitmapDrawable) imageView.getDrawable())
							.getBitmap() != null) {
						((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
					}
					
					imageView.setImageBitmap(null);
				}
			}

			examplesNormal.removeAllViews();
			
			for (int i = 0; i < examplesAbnormal.getChildCount(); i++) {
				View child = examplesAbnormal.getChildAt(i);

				if (child instanceof ImageView) {
					ImageView imageView = ((ImageView) child);
					if (imageView.getDrawable() != null
							&& imageView.getDrawable() instanceof BitmapDrawable
							&& ((BitmapDrawable) imageView.getDrawable())
							.getBitmap() != null) {
						((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
					}
					imageView.setImageBitmap(null);
				}
			}
			
			examplesAbnormal.removeAllViews();
		}
	}
	
	/**
	 * <strong>SelfExamTask</strong> is a subclass of <code>AsyncTask</code>.
	 * It is used for saving the current self-exam result of the ABCDE questionnaire in the server and the database.
	 */
	public class SelfExamTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Saves the completed answers. onPreExecute builds the JSON on the UI thread,
		 * doInBackground posts it, and onPostExecute stores the exam locally and shows the result.
		 */
		private String url_self_exam;
		private String json;
		private boolean success;
		
		@Override
		protected void onPreExecute() {
			HttpRequest.showProgress(progressBar, true);
			
			try {
				// Stays empty if building the JSON throws, and the empty string is then posted.
				json = "";
				JSONObject object = new JSONObject();
				
				if (isNewSelfExam) {
					// A new exam is sent with ssid -1 and gets a newly generated uuid; an existing
					// one is sent with its own ssid.
					object.accumulate(getString(R.string.ssid), -1);
					selfExam.setUuid(selfExam.newUuid());
				} else {
					object.accumulate(getString(R.string.ssid), selfExam.getSsid());
				}
				
				object.accumulate(getString(R.string.checkup_id), selfExam.getCheckup_id());
				object.accumulate(getString(R.string.date), selfExam.getDate());
				object.accumulate(getString(R.string.last_modified), selfExam.getLast_modified());
				object.accumulate(getString(R.string.step1), selfExam.getStep1());
				object.accumulate(getString(R.string.step2), selfExam.getStep2());
				object.accumulate(getString(R.string.step3), selfExam.getStep3());
				object.accumulate(getString(R.string.step4), selfExam.getStep4());
				// steps 5 to 9 are not asked here and are sent as unset
				selfExam.setStep5(-1);
				selfExam.setStep6(-1);
				selfExam.setStep7(-1);
				selfExam.setStep8(-1);
				selfExam.setStep9(-1);
				object.accumulate(getString(R.string.step5), selfExam.getStep5());
				object.accumulate(getString(R.string.step6), selfExam.getStep6());
				object.accumulate(getString(R.string.step7), selfExam.getStep7());
				object.accumulate(getString(R.string.step8), selfExam.getStep8());
				object.accumulate(getString(R.string.step9), selfExam.getStep9());
				object.accumulate(getString(R.string.user_id), PageChangeClickListener.Current.getUserId(ABCDActivity.this));
				object.accumulate(getString(R.string.uuid), selfExam.getUuid());
				
				json = object.toString();
			} catch (JSONException e) {
			}
			
			url_self_exam = WelleLorApplication.BASE_URL + getString(R.string.url_self_exam);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			ParseUtils.log(ABCDActivity.this, "SelfExamTask", json, url_self_exam, ParseUtils.ActionType.create, SyncEntity.Type.SELF_EXAM, ParseUtils.Level.information, "success", false);
			
			// A null result is treated as no server response: the request is queued as a
			// NotSyncedObject and still counts as success, and a new exam takes the queued
			// object's ssid until sync.
			String result = HttpRequest.post(ABCDActivity.this, url_self_exam, json, null);
			
			if (result == null) {
				success = true;
				NotSyncedObject object = new NotSyncedObject(url_self_exam, json, null, SyncEntity.Type.SELF_EXAM);
				
				if (isNewSelfExam) {
					selfExam.setSsid(object.getSsid());
				}
				
				SyncDatabaseHandler.getInstance(ABCDActivity.this).addObject(object);
			} else {
				try {
					// Otherwise success requires response.result to equal the success string, and
					// the server-assigned ssid is then adopted; a malformed reply leaves success
					// false.
					JSONObject object = (new JSONObject(result)).getJSONObject(getString(R.string.response));
					success = object.getString(getString(R.string.result)).equals(getString(R.string.success));
					if (success) {
						selfExam.setSsid(object.getInt(getString(R.string.ssid)));
					}
				} catch (JSONException e) {
				}
			}
				
			return success;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			HttpRequest.showProgress(progressBar, false);
			
			if (success) {
				// The database insert or update follows isNewSelfExam, which is then cleared so a
				// later save updates the same row.
				selfExamDB.addSelfExam(selfExam, isNewSelfExam);
				isNewSelfExam = false;
			}
			
			// The result dialog opens whether or not the save succeeded; dismissing it, or any
			// failure while building it, leads to WoundActivity.
			try {
				final ABCDActivity context = ABCDActivity.this;
			
				AlertDialog.Builder builder = new AlertDialog.Builder(ABCDActivity.this);
				View v = getLayoutInflater().inflate(R.layout.activity_abcd_result, null);
				((TextView) v.findViewById(R.id.resultMessage)).setText(String.format(getString(R.string.selfExam_result), "")); 
				TextView sign = ((TextView) v.findViewById(R.id.result)); 
				sign.setTypeface(MolePacs.getTypeface(context));
				sign.setText(selfExam.getStringResult(context));
				builder.setView(v);
				builder.setPositiveButton(android.R.string.ok, null);
				final AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent(ABCDActivity.this, WoundActivity.class);
						startActivity(intent);
					}
				});
				dialog.show();
			} catch (Exception e) {
				Intent intent = new Intent(ABCDActivity.this, WoundActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * <strong>ABCDTask</strong> is a subclass of <code>AsyncTask</code>.
	 * It segments the original image if needed and creates the analyzed image for the current step.
	 */
	public class ABCDTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Builds the analyzed bitmap for the current step off the UI thread and, on success,
		 * enables the answer panel for that step.
		 */
		@Override
		protected void onPreExecute() {
			// The original stays visible while the step is computed.
			imageView.setImageBitmap(originalBitmap);
			
			if (isABCDAllowed) {
				HttpRequest.showProgress(progressBar, true);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Segments only once per activity. The copy makes the result a mutable ARGB_8888
			// bitmap. If OpenCV throws, the error is logged, segmentedBitmap stays null, and every
			// step then fails.
			if (segmentedBitmap == null && originalBitmap != null) {
				try {
					segmentedBitmap = molePacs.segment(originalBitmap);
					segmentedBitmap = segmentedBitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (CvException e) {
					ParseUtils.log(ABCDActivity.this, e, this.getClass(), "Exception at doInBackGround in ABCDTask: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.create, SyncEntity.Type.IMAGE);
				}
			}
				
			// A null result for the step returns false, so onPostExecute leaves the panel disabled
			// and the step cannot be answered.
			switch (step) {
				case 'A':
					aBitmap = applyABCD(aBitmap);
					
					if (aBitmap == null) {
						return false;
					}
					
					break;
					
				case 'B':
					bBitmap = applyABCD(bBitmap);
					
					if (bBitmap == null) {
						return false;
					}
					
					break;
					
				case 'C':
					cBitmap = applyABCD(cBitmap);
					
					if (cBitmap == null) {
						return false;
					}
					
					break;
					
				case 'D':
					dBitmap = applyABCD(dBitmap);
					
					if (dBitmap == null) {
						return false;
					}
					
					break;

				default:
					return false;
			}
			
			return true;
		}
		
		/**
		 * This method creates the analyzed image for the current step from the segmented image,
		 * unless it was already created.
		 * @param currentBitmap		the already analyzed image of the current step, or null.
		 * @return					the image for the current step of the ABCD analysis.
		 */
		private Bitmap applyABCD(Bitmap currentBitmap) {
			// Returns the cached bitmap untouched when the step was analyzed before. Otherwise it
			// works on a mutable copy so segmentedBitmap itself is never altered, copies the
			// output again to mutable ARGB_8888, and returns null if segmentation failed or OpenCV
			// throws.
			if (currentBitmap == null && segmentedBitmap != null) {
				try {
					currentBitmap = segmentedBitmap.copy(Bitmap.Config.ARGB_8888, true);
					currentBitmap = molePacs.applyABCD(currentBitmap, step);
					currentBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (CvException e) {
					ParseUtils.log(ABCDActivity.this, e, this.getClass(), "excetion at applyABCD in ABCDTask: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
				}
			}
			
			return currentBitmap;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// On failure nothing changes and the spinner stays as it was.
			if (success) {
				if (isABCDAllowed) {
					HttpRequest.showProgress(progressBar, false);
					
					switch (step) {
						case 'A':
							imageView.setImageBitmap(aBitmap);
							break;
							
						case 'B':
							imageView.setImageBitmap(bBitmap);
							break;
							
						case 'C':
							imageView.setImageBitmap(cBitmap);
							break;
							
						case 'D':
							imageView.setImageBitmap(dBitmap);
							break;
		
						default:
							break;
					}
				}
				
				// Resets the original-image toggle so the next tap on the image shows the original
				// again.
				toggleOriginal = false;
				setPreviousResult();
				setQuestionEnabled(true);
			}
		}
		
		@Override
		protected void onCancelled(Boolean success) {
			// Clears only if no newer task replaced this one, then finishes the bitmap release
			// that stop() deferred while this task was running.
			if (abcdTask == this) {
				abcdTask = null;
				stop();
			}
		}
	}
	
	/**
	 * This method sets the checkPanel and its components that are responsible for answering the question of the current
	 * step of the ABCD analysis to enable or to disable.
	 * @param enable	true for enabling the components.
	 * 					false for disabling the components.
	 */
	private void setQuestionEnabled(boolean enable) {
		// Disabled shows the panel at 40% opacity. The enabled flag on checkPanel is what nextStep
		// and the menu click listeners read, and the menu is rebuilt so step buttons follow.
		if (enable) {
			checkPanel.setAlpha(1);
		} else {
			checkPanel.setAlpha(0.4f);
		}
		
		checkPanel.setEnabled(enable);
        noButton.setEnabled(enable);
        notSureButton.setEnabled(enable);
        yesButton.setEnabled(enable);
        invalidateOptionsMenu();
	}

	@Override
	protected void showHelp() {
		// Places up to three help prompts, with positions in screen pixels that allow for the
		// action bar and the current scroll offset.
		int actionBarHeight;
		
		if (getSupportActionBar() != null) {
			actionBarHeight = getSupportActionBar().getHeight();
		} else {
			actionBarHeight = 0;
		}
		
		int width = getResources().getDisplayMetrics().widthPixels;
		// The decision prompt points at the bottom centre of the answer panel.
		int heightCheckPanel = (int) (checkPanel.getY() + checkPanel.getHeight());
		GuideActivity.getHelpPrompt(this, getString(R.string.help_selfexam_decision), (float) (width / 2), (float) heightCheckPanel, GuideActivity.ArrowPosition.center);
		
		int scrollViewY = findViewById(R.id.scrollView).getScrollY();
		View showExamplesLayout = findViewById(R.id.showExamplesLayout);
		int heightExamplesLayout = (int) (showExamplesLayout.getY() + showExamplesLayout.getHeight() + actionBarHeight);
		
		// The examples prompt appears only while the bottom of the examples row still lies below
		// the scrolled-away part of the screen.
		if (actionBarHeight + scrollViewY < heightExamplesLayout) {
			GuideActivity.getHelpPrompt(this, getString(R.string.help_selfexam_examples), (float) width, (float) (heightExamplesLayout - scrollViewY), GuideActivity.ArrowPosition.right);
		}
		
		int heightOriginalHelpPrompt = (int) (findViewById(R.id.imageViewLayout).getY() - scrollViewY + getResources().getDimension(R.dimen.height_help_prompt) + actionBarHeight);
		
		// The original/analyzed prompt is shown only if it fits above the decision prompt with
		// room for two prompt heights plus arrows. For example, prompt height 100, arrow 20 and
		// prompt top 300 need the panel bottom below 540.
		if (heightOriginalHelpPrompt + (getResources().getDimension(R.dimen.height_help_prompt) 
				+ getResources().getDimension(R.dimen.help_prompt_arrow_size)) * 2 < heightCheckPanel) {
			GuideActivity.getHelpPrompt(this, getString(R.string.help_selfexam_original_analyzed),
					(float) (width / 2), (float) heightOriginalHelpPrompt, GuideActivity.ArrowPosition.center);
		}
	}

	@Override
	protected void updateContent() {
		// Until the exam has a positive ssid from a save, it adopts the ssid of the first exam now
		// stored for the checkup and refreshes its patient and checkup ids.
		if (selfExam.getSsid() <= 0) {
			checkup = CheckupDatabaseHandler.getInstance(this).getCheckup(checkup);
			List<SelfExam> selfExams = selfExamDB.getSelfExamList(checkup);
			
			if (selfExams.size() > 0) {
				selfExam.setSsid(selfExams.get(0).getSsid());
			}
			
			selfExam.setPatient_id(checkup.getPatient_id());
			selfExam.setCheckup_id(checkup.getSsid());
		}
		
		// Reloads the image; as in onRestart, setImageView restarts the questionnaire at step A.
		image = ImageDatabaseHandler.getInstance(this).getImage(image);
		
		if (image != null && !image.getIs_deleted()) {
			setImageView(image);
		}
	}
}
