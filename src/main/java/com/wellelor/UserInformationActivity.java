/*
 * Drives a user profile form used for registration, social sign-in completion, creating patients
 * and editing accounts or patients. The Task value chooses which fields are shown, validated and
 * submitted. setup() binds every widget and listener, so it must run before fillForm(), the
 * registration setups or checkInvalid(), which all read those fields. Country and phone
 * country-code choices come back from a search activity through onActivityResult. That refills the
 * country adapter, whose observer rebuilds the province spinner, and the postal code input type
 * follows the country. checkInvalid() marks errors and focuses the first failing field, while
 * setUserFromForm() and setJson() copy the form into a User and a JSON body.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInformationActivity extends BaseActivity implements DateSelectionFragment.DateSelectorInterface {
	/**
	 * Both the country picker and the phone country-code picker launch the search activity with
	 * this one code; onActivityResult tells them apart by the country_code_type extra, which only
	 * the code picker sets.
	 */
	static final int SEARCH_COUNTRY_REQUEST = 1;
	static final int PROFILE_PICTURE_REQUEST = 2;
	private static final String DOB_TAG = "dob_tag";

	/**
	 * Set only when the activity is opened with the change_temp_password extra, and handed to the
	 * password policy dialog that changePassword() opens.
	 */
	private boolean IS_TEMP_PASSWORD_CHANGE = false;

	protected ProgressBar progressBar;
	/**
	 * True while a request is pending; onCreateOptionsMenu then shows a spinner in place of the
	 * submit title, and onRestart() and setup() clear it.
	 */
	protected boolean submitting;
	/**
	 * Scaled bytes of a newly picked picture; setProfilePicture() nulls it before each camera
	 * launch because onActivityResult loads a picture only while this is null.
	 */
	protected byte[] profilePicture;
	protected String pathProfilePicture;
	protected User user;
	protected Task task;
	protected ViewGroup layout;
	protected ViewGroup locationLayout;
	protected ViewGroup countryField;
	protected ViewGroup mobilePhoneFieldLayout;
	protected ViewGroup workPhoneFieldLayout;
	protected ViewGroup personalPhoneFieldLayout;
	protected LinearLayout genderLayout;
	protected LinearLayout dobLayout;
	protected View registerButton;
	protected ArrayAdapter<String> countryAdapter;
	protected ArrayAdapter<String> provinceAdapter;
	protected Spinner provinceSelection;
	protected TextView provinceText;
	protected TextView countryText;
	protected ImageView profilePictureView;
	protected TextView emailField;
	protected LinearLayout passwordView;
	protected EditText oldPassword;
	protected EditText newPassword;
	protected EditText confirmPassword;
	protected EditText firstNameField;
	protected EditText lastNameField;
	protected ToggleButton fButton;
	protected ToggleButton mButton;
	protected EditText dateOfBirthField;
	protected EditText addressField;
	protected EditText postalCodeField;
	protected Spinner personalCountryCodeSelection;
	protected EditText personalCountryCodeField;
	protected Spinner workCountryCodeSelection;
	protected EditText workCountryCodeField;
	protected Spinner mobileCountryCodeSelection;
	protected EditText mobileCountryCodeField;
	protected EditText cityField;
	protected EditText mobilePhoneField;
	protected EditText workPhoneField;
	protected EditText personalPhoneField;
	/**
	 * Set when the chosen country equals the united_states string or setCountryUnitedStates() ran;
	 * it lifts the country requirement in checkInvalid(), picks the UnitedStates province array,
	 * makes the postal code numeric, supplies a default phone code and overrides the country sent
	 * by setJson().
	 */
	protected boolean fromUnitedStates;
	/**
	 * Filters the email box as the user types and, for patient tasks, enables the invitation
	 * checkbox only for a usable address.
	 */
	private TextWatcher emailTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			for (int i = 0; i < s.toString().length(); i++) {
				char c = s.charAt(i);
				if ((!Character.isLetterOrDigit(c) || (Character.getType(c) == Character.OTHER_LETTER)) && !characterAllowed(c))
					s.replace(i, i + 1, "");
			}
			CheckBox invitationEmailCheckbox = findViewById(R.id.invitation_email_checkbox);
			// For newPatient the box is enabled when the text is non-empty and checkInvalidEmail()
			// accepts it; for updatePatient the patient must also be neither invited already nor
			// active.
			if (task == Task.newPatient || task == Task.updatePatient) {
				boolean enabled =
						!s.toString().isEmpty() &&
								!checkInvalidEmail(s.toString());
				if (task == Task.updatePatient) {
					enabled = enabled && !((Patient) user).getIs_invited() && !((Patient) user).getIs_user_active();
				}
				if (enabled) {
					invitationEmailCheckbox.setEnabled(true);
				} else {
					invitationEmailCheckbox.setEnabled(false);
				}
			}
		}

		// Besides letters and digits, only these five marks survive the filter.
		protected boolean characterAllowed(final char c) {
			final String allowed = "@.+-_";
			final String s = Character.toString(c);
			return allowed.contains(s);
		}
	};
	/**
	 * Name of the country last returned by the search activity; in the skin app, setupCheckbox()
	 * and the consent check in checkInvalid() do nothing while it is null or empty.
	 */
	protected String country_name;
	protected CheckBox checkbox;
	protected TextView checkboxTextView;
	/**
	 * When true, the gender row is left out of the skin app layouts and setUserFromForm() takes
	 * the gender from the intent instead of the toggle buttons.
	 */
	protected boolean guestRegister;

	/**
	 * Only two intent extras are handled here: a social sign-in builds the completion form unless
	 * this is the submission app, and a temporary password binds just the three password boxes and
	 * opens the password dialog at once.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(getString(R.string.intent_social), false)) {
			setContentView(R.layout.activity_patient_information);
			task = Task.socialAccount;
			if (!WelleLorApplication.isSubmissionApp()) {
				setupCompleteRegistration();
			}
		} else if (getIntent().getBooleanExtra("change_temp_password", false)) {
			IS_TEMP_PASSWORD_CHANGE = true;
			setContentView(R.layout.activity_patient_information);
			passwordView = findViewById(R.id.passwordView);
			oldPassword = passwordView.findViewById(R.id.oldPassword);
			newPassword = passwordView.findViewById(R.id.newPassword);
			confirmPassword = passwordView.findViewById(R.id.confirmPassword);
			// The policy dialog opens as soon as the activity is created, before any other form
			// setup.
			changePassword(findViewById(R.id.confirmPassword));
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from another screen ends any pending submit state, and
		// invalidateOptionsMenu() rebuilds the menu so the submit item shows its title again
		// instead of the spinner.
		submitting = false;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_information, menu);
		MenuItem submitButton = menu.findItem(R.id.submitButton);
		// While submitting, an indeterminate progress bar tinted grey is set as the item's action
		// view in place of its title.
		if (submitting) {
			ProgressBar progressBar = new ProgressBar(this);
			if (progressBar.getIndeterminateDrawable() != null) {
				progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
			}
			submitButton.setActionView(progressBar);
		} else {
			MenuItemCompat.collapseActionView(submitButton);
			// New and social accounts keep the item disabled until the consent checkbox exists and
			// is checked; the checkbox listener calls invalidateOptionsMenu(), so this runs again
			// on each toggle.
			if (task == Task.newAccount) {
				submitButton.setTitle(getString(R.string.register));
				if (checkbox == null || !checkbox.isChecked()) {
					submitButton.setEnabled(false);
				}
			} else if (task == Task.newPatient) {
				submitButton.setTitle(getString(R.string.register_patient));
			} else if (task == Task.socialAccount) {
				submitButton.setTitle(getString(R.string.complete_registration));
				if (checkbox == null || !checkbox.isChecked()) {
					submitButton.setEnabled(false);
				}
			} else if (passwordView.getVisibility() == View.VISIBLE) {
				submitButton.setVisible(false);
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (menuDrawer != null && menuDrawer.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();
		if (id == R.id.submitButton) {
			// A social sign-in is not sent from here: once checkInvalid() passes, the country,
			// email and callback url go back to the caller as the activity result and the activity
			// closes. With errors it stays open showing them.
			if (task == Task.socialAccount) {
				hideKeyboard();
				if (!checkInvalid()) {
					Intent results = new Intent();
					try {
						String url = getIntent().getStringExtra(getString(R.string.url));
						// Position 0 of the adapter holds the chosen country.
						String country = countryAdapter.getItem(0);
						ParseUtils.log(this, "in UserInformationActivity submit button pressed, Set country: " + country, ParseUtils.ActionType.update,
								SyncEntity.Type.OTHER, -1, "", "none", ParseUtils.Level.information);
						results.putExtra(getString(R.string.country), country);
						results.putExtra(getString(R.string.email), emailField.getText().toString());
						// The country is appended only when the url lacks that query key; e.g.
						// with Canada chosen the url gains "&", the country key, "=" and "Canada",
						// while a url already carrying the key is passed on unchanged.
						if (!url.contains("&" + getString(R.string.country) + "=")) {
							url += "&" + getString(R.string.country) + "=" + country;
						}
						results.putExtra(getString(R.string.url), url);
						setSocialAuthSource(url);
						setResult(RESULT_OK, results);
					} catch (Exception e) {
						ParseUtils.log(this, e, getClass(), "caught exception when submitting user info in UserinformationActivity. Exception is: " +
								e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
						setResult(RESULT_CANCELED, results);
					}
					finish();
				}
			} else {
				submit();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resets the picture and submit state, then binds the form widgets and their listeners.
	 */
	protected void setup() {
		this.profilePicture = null;
		this.pathProfilePicture = null;
		this.submitting = false;
		invalidateOptionsMenu();
		// The navigation drawer is built only for tasks other than new or social accounts, and
		// only when a current user exists.
		if (task != Task.newAccount && task != Task.socialAccount && PageChangeClickListener.Current.getUser(this) != null) {
			menuDrawer = NavigationMenu.setup(this);
		}

		profilePictureView = findViewById(R.id.profilePictureView);
		emailField = findViewById(R.id.emailField);
		emailField.addTextChangedListener(emailTextWatcher);
		passwordView = findViewById(R.id.passwordView);
		oldPassword = findViewById(R.id.oldPassword);
		newPassword = findViewById(R.id.newPassword);
		confirmPassword = findViewById(R.id.confirmPassword);
		// Pressing done on the last password box changes the password when editing an account and
		// submits the form for any other task.
		confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action reported for the enter key, so a hardware keyboard takes
				// the same path as the done button.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					if (task == Task.updateAccount) {
						changePassword(confirmPassword);
					} else {
						submit();
					}
					return true;
				}
				return false;
			}
		});
		firstNameField = findViewById(R.id.firstNameField);
		firstNameField.addTextChangedListener(this);
		lastNameField = findViewById(R.id.lastNameField);
		lastNameField.addTextChangedListener(this);

		fButton = findViewById(R.id.fButton);
		mButton = findViewById(R.id.mButton);
		dateOfBirthField = findViewById(R.id.dateOfBirthField);
		dateOfBirthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Dirty hack to hide keyboard when editText gets focus
				InputMethodManager imm = (InputMethodManager) UserInformationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		// The listener returns true, so the field's own touch handling is skipped; the date picker
		// opens when the finger lifts.
		dateOfBirthField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					setDateOfBirth(v);
				}
				return true;
			}
		});

		addressField = findViewById(R.id.addressField);
		addressField.addTextChangedListener(this);

		provinceText = findViewById(R.id.provinceText);
		provinceSelection = findViewById(R.id.provinceSelection);
		Spinner countrySelection = findViewById(R.id.countrySelection);

		countryText = findViewById(R.id.countryText);
		countryText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (countryText.hasFocus()) {
					hideKeyboard();
				}
			}
		}
		);
		countryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCountry();
			}
		});

		// Right-aligns the selected country shown in the closed spinner.
		countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setGravity(Gravity.RIGHT | Gravity.END);
				return v;
			}
		};
		// Any change that leaves a country in the adapter rebuilds the province spinner, so
		// fillForm() and the country search result refresh the provinces just by updating this
		// adapter.
		countryAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (!countryAdapter.isEmpty()) {
					setProvinceAdapter();
				}
			}
		});
		// Returning false leaves the spinner its own touch handling, while the release opens the
		// country search.
		countrySelection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					selectCountry();
				}
				return false;
			}
		});
		countrySelection.setAdapter(countryAdapter);

		cityField = findViewById(R.id.cityField);
		cityField.addTextChangedListener(this);
		postalCodeField = findViewById(R.id.postalCodeField);
		postalCodeField.addTextChangedListener(this);

		mobilePhoneFieldLayout = findViewById(R.id.mobilePhoneFieldLayout);
		mobilePhoneField = findViewById(R.id.mobilePhoneField);
		mobileCountryCodeField = findViewById(R.id.mobileCountryCodeField);
		mobileCountryCodeSelection = findViewById(R.id.mobileCountryCodeSelection);

		personalPhoneFieldLayout = findViewById(R.id.personalPhoneFieldLayout);
		personalPhoneField = findViewById(R.id.personalPhoneField);
		personalCountryCodeField = findViewById(R.id.personalCountryCodeField);
		personalCountryCodeSelection = findViewById(R.id.personalCountryCodeSelection);

		workPhoneFieldLayout = findViewById(R.id.workPhoneFieldLayout);
		workPhoneField = findViewById(R.id.workPhoneField);
		workCountryCodeField = findViewById(R.id.workCountryCodeField);
		workCountryCodeSelection = findViewById(R.id.workCountryCodeSelection);

		// Tapping a phone row focuses its number box and asks for the keyboard; touching its code
		// box opens the country-code search.
		setCountryCodeFieldListener(mobilePhoneFieldLayout, mobilePhoneField, mobileCountryCodeField);
		setCountryCodeFieldListener(workPhoneFieldLayout, workPhoneField, workCountryCodeField);
		setCountryCodeFieldListener(personalPhoneFieldLayout, personalPhoneField, personalCountryCodeField);

		// When isDermTech() is true the country is fixed to the United States and its row hidden.
		if (WelleLorApplication.isDermTech()) {
			setCountryUnitedStates();
		}

	}

	/**
	 * The flag is set before setProvinceAdapter(), which reads it to load the UnitedStates array
	 * and switch the postal code to digits.
	 */
	private void setCountryUnitedStates() {
		this.fromUnitedStates = true;
		findViewById(R.id.countryLayout).setVisibility(View.GONE);
		setProvinceAdapter();
	}


	/**
	 * Applies only in the skin app for new or social accounts: a US user gets the next button and
	 * no consent checkbox, anyone else gets the register button with the checkbox shown, built
	 * through setupCheckbox() when none exists yet.
	 */
	protected void setRegisterButton() {
		if (WelleLorApplication.isSkin_app() &&
				(task == Task.newAccount || task == Task.socialAccount)) {
			if (fromUnitedStates) {
				findViewById(R.id.next_skinApp_button).setVisibility(View.VISIBLE);
				findViewById(R.id.register_button).setVisibility(View.GONE);


				//disable checkbox
				if(checkbox != null && checkboxTextView != null) {
					checkbox.setVisibility(View.GONE);
					checkboxTextView.setVisibility(View.GONE);
				}


			} else {
				findViewById(R.id.register_button).setVisibility(View.VISIBLE);
				findViewById(R.id.next_skinApp_button).setVisibility(View.GONE);

				//enable
				if(checkbox != null && checkboxTextView != null) {
					checkbox.setVisibility(View.VISIBLE);
					checkboxTextView.setVisibility(View.VISIBLE);
				} else {
					setupCheckbox(findViewById(R.id.layout));
				}

			}
		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SEARCH_COUNTRY_REQUEST && resultCode == RESULT_OK) {
			String country = data.getStringExtra(getString(R.string.country));
			if (country != null) {
				// The comparison ignores case, so any casing of the united_states string sets the
				// flag.
				if (country.equalsIgnoreCase(getString(R.string.united_states))) {
					fromUnitedStates = true;
				} else {
					fromUnitedStates = false;
				}
				// Clearing first keeps the chosen country alone at position 0, where
				// setProvinceAdapter(), setUserFromForm() and the social submit read it; the
				// change notice makes the adapter observer rebuild the provinces.
				countryAdapter.clear();
				countryAdapter.add(country);
				countryAdapter.notifyDataSetChanged();
				this.country_name = country;

				setPostalCodeField(country);
			}
			// The code picker returns the id of the box that opened it, so only that box is
			// filled; without the extra, as from the country picker, the returned code goes into
			// all three phone code boxes.
			int countryCodeType = data.getIntExtra("country_code_type", -1);
			String countryCode = data.getStringExtra(getString(R.string.country_code));
			if (countryCodeType != -1) {
				View v = findViewById(countryCodeType);
				// The id is resolved in this activity and used only when it names an EditText.
				if (v instanceof EditText) {
					setCountryCodeField(((EditText) v), countryCode);
				}
			} else {
				setCountryCodeField(mobileCountryCodeField, countryCode);
				setCountryCodeField(workCountryCodeField, countryCode);
				setCountryCodeField(personalCountryCodeField, countryCode);
			}


		} else if (requestCode == PROFILE_PICTURE_REQUEST && resultCode == RESULT_OK) {
			pathProfilePicture = data.getStringExtra(getString(R.string.profile_picture));
			// A picture is loaded only while profilePicture is null; an empty byte array leaves
			// the previous picture on screen.
			if (profilePicture == null && pathProfilePicture != null) {
				// The picture is scaled to the header image size before it is kept as bytes and
				// shown as a circle.
				int dim = (int) getResources().getDimension(R.dimen.header_image_size);
				profilePicture = ImageUtils.getImageBytes(this, pathProfilePicture, dim);
				if (profilePicture.length > 0) {
					Bitmap bitmap = ImageUtils.createCircularBitmap(BitmapFactory.decodeByteArray(profilePicture, 0, profilePicture.length));
					profilePictureView.setBackground(new BitmapDrawable(getResources(), bitmap));
					// Existing patients and accounts send the picture at once through
					// submitProfilePicture(); other tasks only keep the bytes and path in the
					// fields.
					if (task == Task.updatePatient || task == Task.updateAccount) {
						submitProfilePicture(pathProfilePicture);
					}
				}
			}
		}
	}

	public void setProfilePicture(View v) {
		// sets requested profile picture for submission
		Intent intent = new Intent(this, CameraActivity.class);
		// The camera screen learns from the activity class whether the image is a doctor's or a
		// patient's profile picture, sent as the enum ordinal.
		if (this instanceof DoctorInformationActivity) {
			intent.putExtra(getString(R.string.image_type), GalleryImage.Type.PROFILE_DOCTOR.ordinal());
		} else {
			intent.putExtra(getString(R.string.image_type), GalleryImage.Type.PROFILE_PATIENT.ordinal());
		}
		startActivityForResult(intent, PROFILE_PICTURE_REQUEST);
		this.profilePicture = null;
	}

	public void submit() {}

	void submitProfilePicture(String pathProfilePicture) {}

	/**
	 * Focus moves to the address box and the country label is made non-focusable so it does not
	 * take focus or the keyboard when the search returns; checkInvalid() makes it focusable again
	 * only when it flags a missing country.
	 */
	private void selectCountry() {
		addressField.requestFocus();
		countryText.setError(null);
		countryText.setFocusable(false);
		countryText.setFocusableInTouchMode(false);
		Intent intent = new Intent(this, UserInformationActivitySearchCountry.class);
		startActivityForResult(intent, SEARCH_COUNTRY_REQUEST);
	}

	/**
	 * Type 1 asks the search screen for a country code instead of a country, and the box id
	 * travels with the request so onActivityResult fills only that box.
	 */
	private void selectCountryCode(int textId) {
		Intent intent = new Intent(this, UserInformationActivitySearchCountry.class);
		intent.putExtra(getString(R.string.type), 1);
		intent.putExtra("country_code_type", textId);
		startActivityForResult(intent, SEARCH_COUNTRY_REQUEST);
	}

	/**
	 * Copies a stored user into the form and keeps it in this.user, which later validation,
	 * province restore and phone filling compare against.
	 */
	public void fillForm(User user) {
		// With no user the activity closes without filling anything.
		if (user == null) {
			finish(); // will not fill in anything if we can't get user. should not be called.
			return;
		}
		this.user = user;


		// get profile picture
		byte[] image = user.getProfile_picture();
		// Stored bytes are shown as a circular picture; with no bytes but a url, the thumbnail is
		// fetched through a database handler, the patient one for PatientInformationActivity and a
		// doctor one otherwise.
		if (image.length > 0) {
			Bitmap bitmap = ImageUtils.createCircularBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
			profilePictureView.setBackground(new BitmapDrawable(getResources(), bitmap));
		} else if (user.getProfile_picture_url() != null && user.getProfile_picture_url().length() > 0) {
			if (this instanceof PatientInformationActivity)
				UserDatabaseUtil.setThumbnail(this, ((PatientInformationActivity) this).patientDB, user, true);
			else
				UserDatabaseUtil.setThumbnail(this, new DoctorDatabaseHandler(this), user, true);
		}

		// When the signed-in user views their own record, the email box is swapped for the
		// emailTextField view and emailField is repointed to it, so every later read or write of
		// emailField uses that view.
		if (emailField.getVisibility() == View.VISIBLE && PageChangeClickListener.Current.getUserId(this) == user.getSsid()) {
			emailField.setVisibility(View.GONE);
			emailField = findViewById(R.id.emailTextField);
			emailField.setVisibility(View.VISIBLE);
		}

		// The email is shown for a patient login, or for other roles only when the stored value
		// contains "@".
		if (user.getEmail() != null) {
			// patients or social account use email - should fill in field
			if (LoginActivity.getRole() == User.Role.PATIENT || user.getEmail().contains("@")) {
				emailField.setText(user.getEmail());
			}
		}
		firstNameField.setText(user.getFirst_name());
		lastNameField.setText(user.getLast_name());
		setToggled(user.getGender(), fButton, mButton);
		// Stored strings can hold the literal text "null", which is treated like a missing value
		// here and below.
		if (user.getDob() != null && !user.getDob().equals("null")) {
			displayDOB(user.getDob());
		}
		// Only patients carry a mobile number; work and personal numbers are filled for every
		// user.
		if (user instanceof Patient) {
			setPhoneNumberField(((Patient) user).getMobile_phone(), mobilePhoneField, mobileCountryCodeField);
		}
		setPhoneNumberField(user.getWork_phone(), workPhoneField, workCountryCodeField);
		setPhoneNumberField(user.getPersonal_phone(), personalPhoneField, personalCountryCodeField);

		// Address, city and postal code are copied only when the location section is visible.
		View v = findViewById(R.id.locationLayout);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			if (user.getAddress() != null && !user.getAddress().equals("null")) {
				addressField.setText(user.getAddress());
			}
			if (user.getCountry() != null && !user.getCountry().equals("") && !user.getCountry().equals("null")) {
				countryAdapter.add(user.getCountry());
			}
			if (user.getCity() != null && !user.getCity().equals("null")) {
				cityField.setText(user.getCity());
			}
			if (user.getPostal_code() != null && !user.getPostal_code().equals("null")) {
				postalCodeField.setText(user.getPostal_code());
			}
		}

		// A stored country replaces the adapter content, which triggers the province rebuild, and
		// sets the postal code input type.
		if (user.getCountry() != null && !user.getCountry().isEmpty()) {
			this.countryAdapter.clear();
			this.countryAdapter.add(user.getCountry());
			countryAdapter.notifyDataSetChanged();
			setPostalCodeField(user.getCountry());
		}
	}

	/**
	 * Builds the province spinner from a string array resource named after the current country, or
	 * hides the spinner when there is none.
	 */
	private void setProvinceAdapter() {
		try {
			String currentCountry = "";
			if (fromUnitedStates) {
				currentCountry = "UnitedStates";
				setPostalCodeField(currentCountry);
			} else {
				currentCountry = countryAdapter.getItem(0);
				// The country name stripped to ASCII letters is the resource name; e.g. "New
				// Zealand" looks up an array named NewZealand.
				currentCountry = currentCountry.replaceAll("[^a-zA-Z]", "");
			}

			if (currentCountry != null && !currentCountry.equals("")) {
				// An unknown name gives identifier 0, so getStringArray() throws
				// Resources.NotFoundException and the catch hides the spinner.
				int tempID = getResources().getIdentifier(currentCountry, "array", getPackageName());
				List<String> provinces = new ArrayList<>(Arrays.asList(getResources().getStringArray(tempID)));
				// Provinces are sorted alphabetically; setSpinnerSelection() sorts the same array
				// the same way so its indexes line up.
				Collections.sort(provinces);

				provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinces) {
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						// Position 0 is the blank entry inserted below; it is drawn as a hidden,
						// zero-height view so it never appears in the list while still standing
						// for no choice.
						if (position == 0) {
							return getDropDownViewEmpty();
						}
						// Passing null as the convert view keeps the hidden blank row's view from
						// being reused for a visible row.
						return super.getDropDownView(position, null, parent);
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						((TextView) v).setGravity(Gravity.RIGHT | Gravity.END);
						return v;
					}
				};
				// The blank first entry lets the spinner start with no province, which
				// checkInvalid() in the submission app reports as missing.
				provinceAdapter.insert("", 0);
				provinceAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

				provinceSelection.setAdapter(provinceAdapter);
				// Picking any item clears the province errors that checkInvalid() set.
				provinceSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						provinceText.setError(null);
						((TextView) findViewById(R.id.province_error_field)).setError(null);
						findViewById(R.id.province_error_field).setVisibility(View.GONE);
					}

					public void onNothingSelected(AdapterView<?> parentView) { }
				});
				setDialogListener(provinceSelection, findViewById(R.id.provinceText), cityField);
				provinceSelection.setVisibility(View.VISIBLE);

				// The user's province is restored only when the spinner's country matches the
				// stored country after the same letter stripping; otherwise the new list stays on
				// the blank entry.
				if (user != null && user.getCountry() != null) {
					String currentCountryCompare = user.getCountry();
					currentCountryCompare = currentCountryCompare.replaceAll("[^a-zA-Z]", "");
					if (currentCountry.equalsIgnoreCase(currentCountryCompare)) {
						setSpinnerSelection(provinceSelection, provinceAdapter, user.getProvince(), tempID);
					}
				}
			} else {
				provinceSelection.setVisibility(View.GONE);
			}

		} catch (Resources.NotFoundException e) {
			provinceSelection.setVisibility(View.GONE);
			return;
		}
	}

	/**
	 * Selects a value in a spinner whose adapter has a blank entry at position 0 ahead of the
	 * resource array.
	 */
	protected void setSpinnerSelection(Spinner spinner, ArrayAdapter<String> adapter, String value, int tempID) {
		// set spinner to have same selection as fromm user / prefs

		if (value == null || value.equals("null") || value.equals("")) {
			spinner.setSelection(-1);
		} else {
			// The specialty array is searched in resource order, every other array after sorting,
			// and the match index is shifted by one for the blank entry: sorted [Alberta,
			// Manitoba, Ontario] and "ontario" give index 2, so position 3. No match leaves the
			// selection unchanged.
			if (tempID == R.array.specialty_array_values) {
				// look for string with specialty_array_values
				String[] specialty_array_values = getResources().getStringArray(R.array.specialty_array_values);
				for (int index = 0; index < specialty_array_values.length; index++) {
					if (value.equalsIgnoreCase(specialty_array_values[index])) {
						spinner.setSelection(index + 1);
						return;
					}
				}
			} else {
				List<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(tempID)));
				Collections.sort(list);

				for (int index = 0; index < list.size(); index++) {
					if (value.equalsIgnoreCase(list.get(index))) {
						spinner.setSelection(index + 1);
						return;
					}
				}
			}
		}
	}

	/**
	 * Hidden, zero-height text view used for the blank drop-down row.
	 */
	@NonNull
	protected View getDropDownViewEmpty() {
		TextView tv = new TextView(this);
		tv.setHeight(0);
		tv.setVisibility(View.GONE);
		return tv;
	}

	/**
	 * Besides hiding the keyboard, this trims every listed box in place, so values read right
	 * after, as in checkInvalid() or the social submit, carry no outer spaces.
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The email box is looked up by id rather than through emailField, which fillForm() or
		// setupCompleteRegistration() may have pointed at emailTextField.
		EditText[] list = new EditText[] {oldPassword, newPassword, confirmPassword, firstNameField, lastNameField, (EditText) findViewById(R.id.emailField),
				addressField, cityField, postalCodeField, personalPhoneField, workPhoneField, mobilePhoneField};

		for (EditText text : list) {
			// Boxes not bound for the current layout are null and are skipped.
			if (text != null && imm != null) {
				text.setText(text.getText().toString().trim());
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Marks each failing field with an error, focuses the first failing one in check order, and
	 * returns true when the form must not be sent.
	 */
	protected boolean checkInvalid() {
		boolean cancel = false;
		View focusView = null;
		// mandatory fields
		List<EditText> list = new ArrayList<>();
		// Social accounts skip the name checks; the submission app adds the password pair for a
		// new account, a mobile number, and address, city and postal code.
		if (task != Task.socialAccount) {
			list.addAll(Arrays.asList(firstNameField, lastNameField));
		}
		if (WelleLorApplication.isSubmissionApp()) {
			if (task == Task.newAccount) {
				list.addAll(Arrays.asList(newPassword, confirmPassword));
			}
			// findViewById() finds only views still attached to this activity, so a field removed
			// by the registration setups is not required.
			if (findViewById(mobilePhoneField.getId()) != null && mobilePhoneField.getText().length() == 0) {
				cancel = true;
				focusView = mobilePhoneField;
				mobilePhoneField.setError(getString(R.string.error_phone));
			}
			list.addAll(Arrays.asList(addressField, cityField, postalCodeField));
		}
		for (int i = 0; i < list.size(); i++) {
			EditText item = list.get(i);
			// A listed field is required only when attached and visible; an empty one gets the
			// required message built from its hint.
			if (item != null && findViewById(item.getId()) != null && item.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(item.getText().toString())){
					item.setError(String.format(getString(R.string.error_field_required), item.getHint()));
					if (focusView == null) focusView = list.get(i);
					cancel = true;
				}
			}
		}

		//Next step need to check if user is updating an account without email and had chosen not to add an email.
		//If that is the case we dont need to check if the emailField is empty, thats mean he is starting with an account without email
		boolean userDontHaveEmail = true;
		// The flag ends false when a stored user exists whose email is null or contains "@", and
		// stays true with no user or a stored value lacking "@".
		if (this.user != null && (this.user.getEmail() == null || this.user.getEmail().contains("@"))) {
			userDontHaveEmail = false;
		}

		String email = emailField.getText().toString();
		// New and updated accounts with a visible email box must fill it in.
		if ((task == Task.newAccount || task == Task.updateAccount) && emailField.getVisibility() == View.VISIBLE && (TextUtils.isEmpty(email))) {
			emailField.setError(String.format(getString(R.string.error_field_required), emailField.getHint()));
			if (focusView == null) focusView = emailField;
			cancel = true;
		} else {
			// Otherwise the email fails when checkInvalidEmail() rejects it, or when it is empty
			// and the flag is false: a user with a stored address cannot clear it, while one whose
			// stored value lacks "@" may leave it blank.
			if ((checkInvalidEmail(email) || (email.isEmpty() && !userDontHaveEmail))) {
				emailField.setError(getString(R.string.error_invalid_email));
				if (focusView == null) focusView = emailField;
				cancel = true;
			}
		}

		if (task == Task.newAccount) {
			// New accounts also run the password pair through PasswordChange's rule check; its
			// result can only add to cancel.
			PasswordChange passwordChangeFormat = new PasswordChange(this, null, newPassword, confirmPassword);
			if (cancel || passwordChangeFormat.checkInvalidPassword()) {
				cancel = true;
			}
		}

		// A country is required for new and social accounts unless the United States is fixed; the
		// label is made focusable again so requestFocus() can land on it.
		if ((task == Task.newAccount || task == Task.socialAccount) && countryAdapter.isEmpty() && !fromUnitedStates) {
			countryText.setFocusable(true);
			countryText.setFocusableInTouchMode(true);
			countryText.setError(getString(R.string.error_country_required));
			if (focusView == null) focusView = countryText;
			cancel = true;
		}

		// In the submission app the province is required whenever its spinner is attached and
		// nothing or the blank entry is selected; the message shows on the separate
		// province_error_field view.
		if (WelleLorApplication.isSubmissionApp() && findViewById(provinceSelection.getId()) != null && (provinceSelection.getSelectedItem() == null || provinceSelection.getSelectedItem().equals(""))) {
			provinceText.setFocusable(true);
			provinceText.setFocusableInTouchMode(true);
			findViewById(R.id.province_error_field).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.province_error_field)).setError(String.format(getString(R.string.error_field_required), getString(R.string.form_province)));
			if (focusView == null) focusView = provinceText;
			cancel = true;
		}

		// Outside the skin app, new and social accounts must tick the consent box; this relies on
		// setupCheckbox() having created it.
		if (!WelleLorApplication.isSkin_app()) {
			if (task == Task.newAccount || task == Task.socialAccount) {

				if (!checkbox.isChecked()) {
					checkboxTextView.setError(getString(R.string.error_answer_is_mandatory));
					cancel = true;
				}

			}
		}


		// In the skin app the box is required only once a country is chosen and the box exists,
		// matching setupCheckbox(), which builds it only after a country is known.
		if ((task == Task.newAccount || task == Task.socialAccount) && WelleLorApplication.isSkin_app() && country_name != null
				&& checkbox != null && !checkbox.isChecked()) {
			checkboxTextView.setError(getString(R.string.error_answer_is_mandatory));
			cancel = true;
		}



		// Focus goes to the first failing field found in the order above.
		if (focusView != null) {
			focusView.requestFocus();
		}


		return cancel;
	}

	protected boolean checkInvalidEmail(String email) {
		boolean cancel = false;
		if (!TextUtils.isEmpty(email) && (user == null || !email.equals(user.getEmail())) && !email.matches("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}")) {
			cancel = true;
		}
		return cancel;
	}

	/**
	 * Hides the keyboard, then adds the password policy dialog in RESET mode with the
	 * temporary-password flag, tagged with the password string.
	 */
	public void changePassword(View view) {
		hideKeyboard();
		PasswordPolicyFragment alert = new PasswordPolicyFragment(this, PasswordPolicyFragment.Type.RESET, IS_TEMP_PASSWORD_CHANGE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(alert, getString(R.string.password));
		fragmentTransaction.commit();
	}

	/* Clears token when back button is pressed */
	@Override
	public void onBackPressed() {
		// Backing out of a social sign-in signs out of both social providers before leaving.
		if (task == Task.socialAccount) {
			LoginGoogleFragment.logout(this);
			LoginFacebookFragment.logout(this, false);
			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The picker opens seeded with the current value converted back by getDOB(), which is null
	 * when the field is empty.
	 */
	public void setDateOfBirth(View view) {
		dateOfBirthField.requestFocus();
		hideKeyboard();
		DateSelectionFragment dateSelectionFragment = new DateSelectionFragment(DateSelectionFragment.DateRequest.DATE_OF_BIRTH_REQUEST,
				this, getDOB());
		dateSelectionFragment.show(getSupportFragmentManager(), DOB_TAG);
	}

	/**
	 * Date picker callback: closes the dialog found under DOB_TAG, shows the returned date and
	 * clears any error on the field.
	 */
	@Override
	public void setDate(String date) {
		DateSelectionFragment dateSelectionFragment = (DateSelectionFragment) getSupportFragmentManager().findFragmentByTag(DOB_TAG);
		dateSelectionFragment.dismiss();
		displayDOB(date);
		dateOfBirthField.setError(null);
	}

	/**
	 * Parses the date with the dob_format pattern under the US locale and shows it in the medium
	 * style of the device language, e.g. "Mar 5, 1980" in English; text that does not parse is
	 * printed to the log and leaves the field untouched.
	 */
	protected void displayDOB(String date) {
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
		Date currentDate = null;
		try {
			currentDate = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (currentDate == null) {
			return;
		}
		// The locale keeps only the language, and getDOB() builds the same one, so the displayed
		// text parses back with the formatter that wrote it.
		Locale locale = new Locale(Locale.getDefault().getLanguage());
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, locale); // formats only the date of the users locale
		String dateString = formatter.format(currentDate);
		dateOfBirthField.setText(dateString);
	}

	/**
	 * Reverses displayDOB(): parses the shown text with the same language-only medium formatter
	 * and writes it in dob_format; empty text or a logged parse failure returns null.
	 */
	protected String getDOB() {
		// converts the displayed locale date back to the dob_format
		Locale locale = new Locale(Locale.getDefault().getLanguage());
		String dateStringResult = dateOfBirthField.getText().toString();
		if (dateStringResult.length() > 0) {

			try {
				DateFormat formatter2 = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
				Date date2 = formatter2.parse(dateOfBirthField.getText().toString());
				SimpleDateFormat newFormat = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
				return newFormat.format(date2);

			} catch (ParseException e) {
				ParseUtils.log(this, e, getClass(), "Exception parsing date of birth string: " + dateStringResult, -1, "",
						ParseUtils.ActionType.update, SyncEntity.Type.PATIENT);
			}
		}
		return null;
	}

	/**
	 * Shared registration setup: toolbar as action bar, drawer locked closed, current user cleared
	 * except for social accounts, containers bound, password boxes detached and the profile
	 * picture hidden. It reads passwordView, so setup() must run first.
	 */
	protected void setupRegistration() {
		setTitle("");
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		invalidateOptionsMenu();
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		if (task != Task.socialAccount) {
			PageChangeClickListener.Current.setUser(this, null);
		}
		layout = findViewById(R.id.layout);
		locationLayout = findViewById(R.id.locationLayout);
		countryField = findViewById(R.id.countryLayout);
		genderLayout = findViewById(R.id.genderLayout);
		dobLayout = findViewById(R.id.dobLayout);
		registerButton = findViewById(R.id.register_button);
		// Emptying the password view detaches its boxes so the setups below can add them to
		// layout; a view that still has a parent cannot be added elsewhere.
		passwordView.removeAllViews();
		findViewById(R.id.profilePictureLayout).setVisibility(View.GONE);
	}

	/**
	 * Registration form with password boxes: the skin app rearranges the existing layout, other
	 * builds rebuild it from scratch, and the consent checkbox comes last.
	 */
	protected void setupRegistrationPassword() {
		setupRegistration();
		layout.removeView(findViewById(R.id.passwordButtonLayout));
		View accountInfoHeader = findViewById(R.id.account_info_header);
		// In the skin app gender, birth date, email and the two password boxes go to fixed
		// positions 6 to 10, gender skipped for guests, and the history and insurance sections are
		// removed.
		if (WelleLorApplication.isSkin_app()) {
			//create custom ordering for the skinapp form
			layout.removeView(genderLayout);
			layout.removeView(dobLayout);
			if (!guestRegister) {
				layout.addView(genderLayout, 6);
			}
			layout.addView(dobLayout, 7);
			layout.removeView(emailField);
			layout.addView(emailField, 8);
			layout.addView(newPassword, 9);
			newPassword.setTypeface(Typeface.DEFAULT);
			layout.addView(confirmPassword, 10);
			confirmPassword.setTypeface(Typeface.DEFAULT);

			layout.removeView(findViewById(R.id.layoutMelanomaHistory));
			layout.removeView(findViewById(R.id.layoutNonMelanomaHistory));
			layout.removeView(findViewById(R.id.layoutMelanomaFamilyHistory));

			// remove if insurance_card_header exists
			if(WelleLorApplication.isSkin_app()){
				layout.removeView(findViewById(R.id.insurance_card_header));
				layout.removeView(findViewById(R.id.insurance_card_layout));
				layout.removeView(findViewById(R.id.secondary_card_header));
				layout.removeView(findViewById(R.id.secondary_card_layout));
			}

		} else {
			// The country row leaves the location section and every child leaves layout, so each
			// view can be added again in this order: header if visible, names, email, country,
			// gender, passwords.
			locationLayout.removeView(countryField);
			layout.removeAllViews();
			if (accountInfoHeader.getVisibility() == View.VISIBLE) {
				layout.addView(accountInfoHeader);
			}
			layout.addView(firstNameField);
			layout.addView(lastNameField);
			layout.addView(emailField);
			layout.addView(countryField);
			layout.addView(genderLayout);
			layout.addView(newPassword);
			newPassword.setTypeface(Typeface.DEFAULT);
			layout.addView(confirmPassword);
			confirmPassword.setTypeface(Typeface.DEFAULT);
		}
		// When isDermTech() is true the mobile row and communication preferences follow.
		if (WelleLorApplication.isDermTech()) {
			setupMobileRegistration();
			setupCommunicationPreferences(layout);
		}

		// The register button is appended unless isWelleLorApp() or isSkin_app() is true.
		if (!WelleLorApplication.isWelleLorApp() && !WelleLorApplication.isSkin_app()) {
			layout.addView(registerButton);
		}

		// setupCheckbox() decides where the consent row goes.
		setupCheckbox(layout);

	}

	/**
	 * Completion form for a social sign-in: runs setup() and setupRegistration(), lays out fields
	 * for the app build, then adds the consent checkbox.
	 */
	protected void setupCompleteRegistration() {
		setup();
		setupRegistration();
		// The skin app drops the name and email boxes and history sections and moves gender and
		// birth date to positions 6 and 7, gender skipped for guests.
		if (WelleLorApplication.isSkin_app()) {

			layout.removeView(firstNameField);
			layout.removeView(lastNameField);
			layout.removeView(emailField);
			layout.removeView(findViewById(R.id.layoutMelanomaHistory));
			layout.removeView(findViewById(R.id.layoutNonMelanomaHistory));
			layout.removeView(findViewById(R.id.layoutMelanomaFamilyHistory));

			layout.removeView(genderLayout);
			layout.removeView(dobLayout);
			if (!guestRegister) {
				layout.addView(genderLayout, 6);
			}
			layout.addView(dobLayout, 7);

		} else if (WelleLorApplication.isWelleLorApp()) {
			// Only a hidden email box and the country row remain.
			locationLayout.removeView(countryField);
			layout.removeAllViews();
			layout.addView(emailField);
			emailField.setVisibility(View.GONE);
			emailField.setText(getIntent().getStringExtra(getString(R.string.email))); // handed back with the country: the sign-in goes on with it
			layout.addView(countryField);
		} else {
			String email = getIntent().getStringExtra(getString(R.string.email));
			if (email != null && !email.equals("")) {
				// A provided email is shown in emailTextField, and emailField is repointed there
				// so validation and the result read it.
				emailField = (TextView) findViewById(R.id.emailTextField);
				emailField.setVisibility(View.VISIBLE);
				emailField.setText(email);
			}
			View accountInfoHeader = findViewById(R.id.account_info_header);
			layout.removeAllViews();
			if (accountInfoHeader.getVisibility() == View.VISIBLE) {
				layout.addView(accountInfoHeader);
			}
			if (getIntent() != null) {
				// First and last names are prefilled from the query parameters of registration_url
				// when it is present.
				String url = getIntent().getStringExtra(getString(R.string.registration_url));
				if (url != null) {
					Uri uri = Uri.parse(url);
					firstNameField.setText(uri.getQueryParameter(getString(R.string.registration_url_firstname)));
					lastNameField.setText(uri.getQueryParameter(getString(R.string.registration_url_lastname)));
				}
			}

			layout.addView(firstNameField);
			layout.addView(lastNameField);
			layout.addView(emailField);
			layout.addView(genderLayout);
			if (WelleLorApplication.isDermTech()) {
				setupMobileRegistration();
				setupCommunicationPreferences(layout);
			}
			layout.addView(registerButton);

		}
		setupCheckbox(layout);
	}

	protected void setupCheckbox(final ViewGroup layout) {
		// In the skin app no checkbox is built until a country is chosen; setRegisterButton() can
		// build it later.
		if (WelleLorApplication.isSkin_app() && (this.country_name == null || this.country_name.equalsIgnoreCase(""))) {
			return;
		}

		LinearLayout checkboxLayout = new LinearLayout(this);
		checkboxLayout.setOrientation(LinearLayout.HORIZONTAL);

		String TAC_PP_Checkbox;
		// The consent sentence differs per app build; each format fills in the link labels, with a
		// consent form label only in the last case.
		if (WelleLorApplication.isSkin_app()) {
			TAC_PP_Checkbox = String.format(getString(R.string.skinapp_login_checkbox), getString(R.string.login_terms), getString(R.string.login_privacy_policy));
		} else if (WelleLorApplication.isWelleLorApp()) {
			TAC_PP_Checkbox = String.format(getString(R.string.login_checkbox), getString(R.string.login_terms), getString(R.string.login_privacy_policy));
		} else if (WelleLorApplication.isDermTech()) {
			TAC_PP_Checkbox = String.format(getString(R.string.dermtech_login_checkbox), getString(R.string.login_terms), getString(R.string.login_privacy_policy));
		} else {
			TAC_PP_Checkbox = String.format(getString(R.string.login_checkbox_terms_privacy_consent), getString(R.string.login_terms), getString(R.string.login_privacy_policy),
					getString(R.string.login_consent_form));
		}

		String TAC = getString(R.string.login_terms);
		SpannableString TAC_PP_SpannableString = new SpannableString(TAC_PP_Checkbox);

		// Each label found in the sentence becomes a link over its first occurrence; a label
		// missing from the text gets no link.
		if (TAC_PP_Checkbox.contains(TAC)) {
			TAC_PP_SpannableString.setSpan(new URLSpan(getString(R.string.url_terms)), TAC_PP_Checkbox.indexOf(TAC), TAC_PP_Checkbox.indexOf(TAC) + TAC.length(), 0);
		}

		String PP = getString(R.string.login_privacy_policy);
		if (TAC_PP_Checkbox.contains(PP)) {
			TAC_PP_SpannableString.setSpan(new URLSpan(getString(R.string.url_privacy)), TAC_PP_Checkbox.indexOf(PP), TAC_PP_Checkbox.indexOf(PP) + PP.length(), 0);
		}

		String CF = getString(R.string.login_consent_form);
		if (TAC_PP_Checkbox.contains(CF)) {
			TAC_PP_SpannableString.setSpan(new URLSpan(getString(R.string.url_consent)), TAC_PP_Checkbox.indexOf(CF), TAC_PP_Checkbox.indexOf(CF) + CF.length(), 0);
		}

		checkboxTextView = new TextView(this);
		checkboxTextView.setText(TAC_PP_SpannableString);
		checkboxTextView.setLineSpacing(getResources().getDimension(R.dimen.text_margin), 1.0f);
		// LinkMovementMethod makes the link spans respond to taps.
		checkboxTextView.setMovementMethod(LinkMovementMethod.getInstance());
		int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		checkboxTextView.setPadding(padding, padding, padding, padding);
		checkboxLayout.setPadding(padding, 0, 0, 0);

		// The themed context applies checkboxStyle to the new CheckBox.
		Context wrapper = new ContextThemeWrapper(this, R.style.checkboxStyle);
		this.checkbox = new CheckBox(wrapper);
		this.checkbox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Toggling clears the consent error, enables a dermtech_confirm_registration button when
		// the layout has one, and rebuilds the menu so the submit item follows the box.
		this.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				checkboxTextView.setError(null);
				final View confirmButton = layout.findViewById(R.id.dermtech_confirm_registration);
				if (confirmButton != null) {
					confirmButton.setEnabled(isChecked);
				}
				UserInformationActivity.this.invalidateOptionsMenu();
			}
		});


		checkboxLayout.addView(checkbox);
		checkboxLayout.addView(checkboxTextView);
		checkboxLayout.requestLayout();
		// The register button is looked up inside the given layout; when absent, indexOfChild()
		// gives -1 and addView() with -1 appends at the end.
		View registerButton = layout.findViewById(R.id.register_button);


		// for submission app set checkboxes header text
		if (WelleLorApplication.isSubmissionApp()) {
			final TextView checkboxHeader = new TextView(this);
			checkboxHeader.setTextAppearance(this, R.style.DermtechSectionTextStyle);
			checkboxHeader.setText(getString(R.string.login_terms_header));
			// Runs after layout so heights are known; the header's top padding fills the screen
			// space left below the form. E.g. screen 1920, layout 1200, vertical margin 32 and
			// toolbar 112 leave 1920 - 1200 - 64 - 112 = 544 px; a result at or below 0, or at
			// least the screen height, falls back to margin_horizontal.
			layout.post(() -> {
				Toolbar toolbar = findViewById(R.id.toolbar);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int deviceHeight = metrics.heightPixels;
				int topBottomPadding = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);

				int headerTopMargin;
				if (layout == null || toolbar == null) {
					headerTopMargin = 0;
				} else {
					headerTopMargin = deviceHeight - layout.getHeight() - 2 * topBottomPadding - toolbar.getHeight();
				}
				if (headerTopMargin <= 0 || headerTopMargin >= deviceHeight) {
					headerTopMargin = getResources().getDimensionPixelOffset(R.dimen.margin_horizontal);
				}
				checkboxHeader.setPadding(getResources().getDimensionPixelOffset(R.dimen.size_text_medium), headerTopMargin, 0, 0);
			});
			layout.addView(checkboxHeader, layout.indexOfChild(registerButton));
			layout.addView(checkboxLayout, layout.indexOfChild(registerButton));
		} else {
			// Other builds append the row at the end.
			layout.addView(checkboxLayout);
		}

	}

	/**
	 * Inflated against layout only for its layout params, then attached by addView().
	 */
	protected void setupCommunicationPreferences(ViewGroup layout) {
		View communication_preferences = LayoutInflater.from(this).inflate(R.layout.activity_patient_information_preference, layout, false);
		layout.addView(communication_preferences);
	}

	/**
	 * Moves the mobile number row from the location section to the end of layout, titles it and
	 * shows it.
	 */
	protected void setupMobileRegistration() {
		locationLayout.removeView(mobilePhoneFieldLayout);
		layout.addView(mobilePhoneFieldLayout);
		TextView mobileNumberTitle = findViewById(R.id.mobilePhoneText);
		mobileNumberTitle.setText(R.string.mobilePhone);
		mobilePhoneFieldLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the form into user; the email is set only when non-empty, so an empty box keeps the
	 * stored address.
	 */
	protected void setUserFromForm(User user) {
		if (!emailField.getText().toString().isEmpty()) {
			user.setEmail(emailField.getText().toString());
		}
		user.setFirst_name(firstNameField.getText().toString());
		user.setLast_name(lastNameField.getText().toString());
		if (guestRegister) {
			// Guests take gender from the intent's gender extra, -1 when it is missing.
			user.setGender(getIntent().getIntExtra(getString(R.string.gender), -1));
		} else {
			user.setGender(getToggled(fButton, mButton));
		}
		user.setDob(getDOB());
		if (user instanceof Patient) {
			((Patient) user).setMobile_phone(getUserPhoneNumber(mobilePhoneFieldLayout, mobilePhoneField, mobileCountryCodeField));
		}

		// A hidden phone row yields null and a visible empty one an empty string; see
		// getUserPhoneNumber().
		user.setWork_phone(getUserPhoneNumber(workPhoneFieldLayout, workPhoneField, workCountryCodeField));
		user.setPersonal_phone(getUserPhoneNumber(personalPhoneFieldLayout, personalPhoneField, personalCountryCodeField));

		// An empty adapter leaves the user's country as it was.
		if (!countryAdapter.isEmpty()) {
			user.setCountry(countryAdapter.getItem(0));
		}
		// Address, province, city and postal code are copied only when the province row is
		// visible; the province also needs the adapter built.
		View v = findViewById(R.id.provinceLayout);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			user.setAddress(addressField.getText().toString());
			if (provinceAdapter != null && findViewById(R.id.provinceLayout).getVisibility() == View.VISIBLE) {
				user.setProvince(provinceSelection.getSelectedItem().toString());
			}
			user.setCity(cityField.getText().toString());
			user.setPostal_code(postalCodeField.getText().toString());
		}
		user.setLast_modified(DateUtil.getDate(0));
	}

	/**
	 * Fills json for a user request: base user fields, location fields when that section is
	 * visible, then country, ssid, uuid, password or user id, and account id.
	 */
	protected void setJson(JSONObject json, User user) throws JSONException {
		UserDatabaseUtil.setJsonUser(this, json, user);
		View v = findViewById(R.id.locationLayout);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			UserDatabaseUtil.setJsonLocation(this, json, user);
		}
		// A fixed United States overrides the user's own country.
		json.accumulate(getString(R.string.country), fromUnitedStates ? getString(R.string.united_states) : user.getCountry());
		// New accounts and patients send ssid -1 with a fresh uuid from newUuid(); other tasks
		// send the existing ssid.
		boolean hasSSID = !(task == Task.newAccount || task == Task.newPatient);
		json.accumulate(getString(R.string.ssid), hasSSID ? user.getSsid() : -1);
		if (!hasSSID) {
			json.accumulate(getString(R.string.uuid), user.newUuid());
		}
		// Only a new account sends the password from newPassword; other tasks send a user id, the
		// user's own ssid for a social account or the signed-in user's id otherwise.
		if (task == Task.newAccount) {
			String password = ((EditText) findViewById(R.id.newPassword)).getText().toString();
			json.accumulate(getString(R.string.password), password);
		} else {
			json.accumulate(getString(R.string.user_id), (task == Task.socialAccount) ? user.getSsid() : PageChangeClickListener.Current.getUserId(this));
		}
		json.accumulate(getString(R.string.account_id), user.getAccount_id(this));
	}

	protected String getPassword() {
		return ((EditText) findViewById(R.id.newPassword)).getText().toString();
	}

	/**
	 * Reloads this.user from the local database, patients through PatientInformationActivity's
	 * patientDB and doctors through a new DoctorDatabaseHandler; a missing or deleted record
	 * closes the activity, otherwise the stored picture is shown again.
	 */
	protected void updateContent() {
		if (this.user != null) {
			if (this.user instanceof Patient) {
				this.user = ((PatientInformationActivity) this).patientDB.getPatient((Patient) this.user);
			} else if (this.user instanceof Doctor) {
				this.user = new DoctorDatabaseHandler(this).getDoctor(this.user.getSsid());
			}
			if (this.user == null || this.user.getIs_deleted()) {
				finish();
			} else {
				byte[] image = this.user.getProfile_picture();
				if (image.length > 0) {
					Bitmap bitmap = ImageUtils.createCircularBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
					profilePictureView.setBackground(new BitmapDrawable(getResources(), bitmap));
				}
			}
		}
	}

	/**
	 * Ties a spinner-like view to its label: touching the view hides the keyboard and moves focus
	 * to nextFocus, and clicking the label clicks the view.
	 */
	protected void setDialogListener(final View dialog, View dialogText, final View nextFocus) {
		if (dialog != null) {
			dialog.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						hideKeyboard();
						nextFocus.requestFocus();
					}
					// Returning false leaves the view its own touch handling.
					return false;
				}
			});
			if (dialogText != null) {
				dialogText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.performClick();
						hideKeyboard();
						nextFocus.requestFocus();
					}
				});
			}
		}
	}

	protected void showSpinner(boolean show) {
		HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), show);
	}

	/**
	 * With a number, it splits a stored value of the form code-number into the two boxes.
	 */
	protected void setPhoneNumberField(String phone, TextView phoneTextView, TextView countryCodeTextView) {
		// Part of the fillForm() method
		// sets phoneTextViews text to passed in phone
		// sets countryCodeTextViews text to the country code if phone contains a country code
		String countryCode;
		String user_name;
		try {
			// With no number, only the code box is filled, from the user's country or, when a
			// doctor edits a patient with no country, from the doctor's country.
			if (phone == null || phone.equals("null") || phone.isEmpty()) {
				String user_country = this.user.getCountry();
				if (user_country == null || user_country.equals("null") || user_country.isEmpty()) {
					if (LoginActivity.getRole() == User.Role.DOCTOR && this.user.getRole() == User.Role.PATIENT) {
							Doctor doctor = (Doctor) PageChangeClickListener.Current.getUser(this);
							if (doctor!=null && doctor.getCountry() != null && !doctor.getCountry().isEmpty()) {
								user_country = doctor.getCountry();
							}

					}
				}
				String stringCode = UserInformationActivitySearchCountry.getCountryCode(this, user_country);
				countryCodeTextView.setText(stringCode);
			} else {
				phoneTextView.setText(phone);
				// E.g. "+44-2071234": the dash is at index 3, the code is "+44", removing it
				// leaves "-2071234", and dropping the first character gives "2071234". A "+" value
				// with no dash is taken as code only.
				if (phone.startsWith("+") && countryCodeTextView != null) {
					if (phone.contains("-")) {
						int dashIndex = phone.indexOf("-");
						countryCode = phone.substring(0, dashIndex);
						int length = phone.replace(countryCode, "").length();
						user_name = phone.replace(countryCode, "").substring(1, length);
					} else {
						// assume no user value present
						countryCode = phone;
						user_name = "";
					}
					countryCodeTextView.setText(countryCode);
					phoneTextView.setText(user_name);
				} else if (phone.startsWith("-")) { // already have phone number
					phoneTextView.setText(phone.substring(1));
				}

			}
		} catch (Exception e) {
			ParseUtils.log(this, e, getClass(), "caught exception at fillForm in UserInformationActivity while filling phone number. Exception is: " +
					e.getMessage(), this.user.getSsid(), this.user.getUuid(), ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
			phoneTextView.setText(phone);
		}

	}

	/**
	 * Returns code-number for a visible row with a number, "" for a visible empty row and null for
	 * a hidden one. E.g. "+1" and "5551234" give "+1-5551234". With no code and fromUnitedStates,
	 * the form_country_code string is used; otherwise an empty code gives "-5551234", which
	 * setPhoneNumberField() reads back as a number without a code.
	 */
	protected String getUserPhoneNumber(ViewGroup view, TextView phoneNumberTextView, TextView countryCodeTextView) {
		// gets the number and country code fields from the passed in arguments
		// builds a phone number string that looks like countryCode-number

		String phoneNumber = "";
		try {
			if (view.getVisibility() == View.VISIBLE) {
				if (!phoneNumberTextView.getText().toString().isEmpty()) {
					phoneNumber = phoneNumberTextView.getText().toString();

					String countryCode = countryCodeTextView.getText().toString();
					if (countryCode.length() == 0 && fromUnitedStates){
						countryCode = getString(R.string.form_country_code);
					}

					phoneNumber = countryCode + "-" + phoneNumberTextView.getText().toString();
				}
			} else {
				phoneNumber = null;
			}
		} catch (Exception e) {
			ParseUtils.log(this, e, getClass(), "caught exception while trying to set user phone in getUserPhoneNumber. Exception is: " +
					e.getMessage(), user.getSsid(), user.getUuid(), ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
		}
		return phoneNumber;
	}

	/**
	 * Puts the search result in a code box, clears its error, focuses it and places the cursor at
	 * the end.
	 */
	protected void setCountryCodeField(EditText countryCodeTextView, String countryCode) {
		if (countryCodeTextView != null) {
			countryCodeTextView.setError(null);
			countryCodeTextView.setText(countryCode);
			countryCodeTextView.requestFocus();
			countryCodeTextView.setSelection(countryCodeTextView.getText().length());
		}
	}

	protected void setCountryCodeFieldListener(ViewGroup layout, TextView phoneNumberTextView, TextView countryCodeTextView) {
		layout.setOnClickListener(v -> {
			phoneNumberTextView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(phoneNumberTextView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		if (countryCodeTextView != null) {
			// The code box is not typed into: gaining focus hides the keyboard, and a release
			// opens the code search for that box's id.
			countryCodeTextView.setOnFocusChangeListener((view, hasFocus) -> {
				// Dirty hack to hide keyboard when editText gets focus
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			});
			countryCodeTextView.setOnTouchListener((view, motionEvent) -> {
				if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
					UserInformationActivity.this.selectCountryCode(view.getId());
				}
				return false;
			});
		}

	}

	/**
	 * && binds tighter than ||, so digits are used when the given country equals the united_states
	 * string in any case, or whenever fromUnitedStates is set, even with a null country.
	 */
	private void setPostalCodeField(String country) {
		if (country != null && country.equalsIgnoreCase(getString(R.string.united_states)) || fromUnitedStates) {
			// U.S.  5 digit zipcode
			postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			postalCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	public void toggle(View view) {
	}

	/**
	 * The url is searched for the lowercase provider names; a match is passed to the two helper
	 * calls and saved under AuthSource in the app's private shared preferences, and no match does
	 * nothing.
	 */
	public void setSocialAuthSource(String url) {

		String authSource = null;

		if (url.contains("Google".toLowerCase())) {
			authSource = "Google";
		} else if (url.contains("Facebook".toLowerCase())) {
			authSource = "Facebook";
		}

		if (authSource != null) {
			MixpanelUtil.registered(authSource);
			MarketoUtil.createAccountSocial(authSource);
			SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
			sharedPreferences.edit().putString("AuthSource", authSource).apply();
		}

	}

	/**
	 * Selects the layout, validation and submission path used throughout the activity.
	 */
	protected enum Task {newPatient, newAccount, updatePatient, updateAccount, view, socialAccount}
}
