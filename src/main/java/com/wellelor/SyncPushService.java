/*
 * Handles a queued sync request, taken either from direct intent extras or from a JSON push
 * payload, and runs the matching fetch or cleanup on the job's worker thread. onHandleWork first
 * resolves the entity, patient ID, image ID, account ID and, for clinic pushes, an action. It then
 * records the entity in the shared static isRunning field, dispatches on entity and signed-in role
 * to a fetch task, and broadcasts INTENT when done. isRunning(String) lets other code ask whether
 * a given entity is being synced right now; the field is reset to an empty string after each run,
 * including runs that throw an Exception.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncPushService extends JobIntentService
{
	public static final String INTENT = "com.wellelor.ACTION_SYNC";
	public static final String INTENT_SHOW_SPINNER = "com.wellelor.SHOW_SPINNER";
	public static final String SHOULD_SHOW_SPINNER = "com.wellelor.SHOULD_SHOW_SPINNER";
	/**
	 * Entity of the sync in progress, shared through the static isRunning(String) check; null
	 * before any run, empty string between runs.
	 */
	private static String isRunning;


	public static void enqueueWork(Context context, Intent work)
	{
		// JobIntentService expects one fixed job ID per service class, so every enqueue for this
		// service passes the same number.
		enqueueWork(context, SyncPushService.class, 917842971, work);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		String entity = intent.getStringExtra(getString(R.string.pull_entity));
		String action = "";
		int woundID = intent.getIntExtra(getString(R.string.patient_ssid), -1);
		int imageSsid = -1;
		int accountId = intent.getIntExtra(getString(R.string.account_id), -1);
		// Without a direct entity extra, the values come from the JSON string in the push data
		// extra; any key missing there keeps its -1 default.
		if (entity == null)
		{
			try
			{
				String pushData = intent.getExtras().getString(getString(R.string.push_data));
				JSONObject json = new JSONObject(pushData);
				entity = json.optString(getString(R.string.pull_entity));
				// A push without an entity is taken as a clinic push, and only then is its action
				// read, so action stays empty for every other entity.
				if(entity.equals("")) {
					entity = getString(R.string.clinic);
					action = json.optString(getString(R.string.action));
				}
				woundID = json.optInt(getString(R.string.patient_ssid), -1);
				imageSsid = json.optInt(getString(R.string.image_ssid), -1);

				accountId = json.optInt(getString(R.string.account_id), -1);
			}
			catch (JSONException e)
			{
				// Malformed push data is ignored
			}
			catch (Exception e)
			{
				// Other failures, such as a missing extras bundle, are logged; entity can then
				// still be null, which skips all syncing below.
				String exceptionMessage = e.getMessage();
				ParseUtils.log(this, e, SyncPushService.class, "caught exception at " +
						"onHandleWork in SyncPushService." +
						" Exception is: " + exceptionMessage, woundID, "",
						ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
			}
		}

		try
		{
			SyncPushService.isRunning = entity;
			try {
				// If the encryption key isn't available yet, waits five seconds once and then
				// continues whether or not it has appeared.
				if (UserDatabaseUtil.getEncryptionKey(this) == null) {
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {
				String exceptionMessage =  e.getMessage();
				ParseUtils.log(this, e, SyncPushService.class, "caught InterruptedException while " +
						"calling Thread.sleep(5000) in onHandleWork in SyncPushService." +
						" Exception is: " + exceptionMessage, -1, "",
						ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
			}

			String user = getSharedPreferences(getString(R.string.shared_preferences), 0).getString(getString(R.string.username), null);
			// Nothing is fetched or broadcast unless there is an entity, a connection is allowed
			// and a user is logged in.
			if (entity != null && HttpRequest.shouldConnect(this) && HttpRequest.isLoggedIn())
			{
				Intent syncIntent = new Intent(INTENT);
				// Since && binds tighter than ||, this reads as (doctor entity and doctor role) or
				// (patient entity, patient role and a stored username); the username check belongs
				// only to the second pair.
				if(entity.equals(getString(R.string.type_doctor))
						&& LoginActivity.getRole() == User.Role.DOCTOR
						|| entity.equals(getString(R.string.type_patient))
						&& LoginActivity.getRole() == User.Role.PATIENT
						&& user != null) {
					Intent i = new Intent(INTENT_SHOW_SPINNER);
					i.putExtra(SHOULD_SHOW_SPINNER, true);
					sendBroadcast(i);
					new GetUserTask(this, user).doInBackground();
				}
				else if (entity.equals(getString(R.string.type_patient)) && LoginActivity.getRole() == User.Role.DOCTOR)
				{
					PatientDatabaseHandler db = new PatientDatabaseHandler(this);
					new PatientListTask(this, db).doInBackground();
					db.close();
				}
				else if (woundID > 0 && (entity.equals(getString(R.string.type_mole)) || entity.equals(getString(R.string.type_image))))
				{
					// Mole and image pushes need a positive patient ID; a patient missing locally
					// is fetched first and read again, and its wound list is refreshed only once
					// the record exists.
					PatientDatabaseHandler db = new PatientDatabaseHandler(this);
					Patient wound = db.getPatient(woundID);
					if (wound == null)
					{
						GetPatientTask patientResult = new GetPatientTask(this, woundID, db);
						patientResult.doInBackground();
						wound = db.getPatient(woundID);
					}
					if (wound != null)
					{
						new WoundListTask(this, db, wound).doInBackground();
						if (LoginActivity.getRole() == User.Role.DOCTOR && entity.equals(getString(R.string.type_image)))
						{
							new GetImagesTask(this).doInBackground();
						}
					}
					db.close();
				}
				else if (entity.equals(getString(R.string.type_quicksnap)) && LoginActivity.getRole() == User.Role.DOCTOR)
				{

					new GetImagesTask(this).doInBackground();

				} else if(entity.equals(getString(R.string.lesion))) {
					new TotalBodyGetLesionsTask(this, imageSsid).doInBackground();
				}
				else if(entity.equals(getString(R.string.fetch_tbpsettings))) {
					int currentID = PageChangeClickListener.Current.getUserId(this);
					new GetTbpTemplatesTask(this, null, currentID).doInBackground();
				}
				else if(entity.equals(getString(R.string.fetch_tbpimages)) || entity.equals((getString(R.string.fbi_image)))) {
					PatientDatabaseHandler db = new PatientDatabaseHandler(this);
					Patient wound = db.getPatient(woundID);
					if(wound != null) {
						// Unlike the other branches, this task is started with execute() instead
						// of being run inline through doInBackground; nothing happens when the
						// patient isn't stored locally.
						FullBodyImagingTask imagingTask = new FullBodyImagingTask(this, wound);
						imagingTask.execute();
					}
				}
				else if(entity.equals(getString(R.string.update_patient)) && woundID > 0) {
					// For the patient role the update is fetched by the stored record's email,
					// with the spinner shown only when the ID is the signed-in user's; any other
					// role fetches the patient by ID.
					PatientDatabaseHandler db = new PatientDatabaseHandler(this);
					// Fetch the full data for update patient
					if(LoginActivity.getRole() == User.Role.PATIENT) {
						Patient wound = db.getPatient(woundID);
						if(wound != null) {
							if ((LoginActivity.getRole() == User.Role.PATIENT
									&& PageChangeClickListener.Current.getUserId(this) == woundID) || LoginActivity.getRole() == User.Role.DOCTOR) {
								Intent i = new Intent(INTENT_SHOW_SPINNER);
								i.putExtra(SHOULD_SHOW_SPINNER, true);
								sendBroadcast(i);
							}
							new GetUserTask(this, wound.getEmail()).doInBackground();
						}
					}
					else {
						new GetPatientTask(this, woundID, db).doInBackground();
					}
				}
				else if(entity.equals(getString(R.string.clinic)) && LoginActivity.getRole() == User.Role.DOCTOR){
					// A new-clinic push fetches clinic data for the current user; any other clinic
					// action removes the clinic whose ID arrived as the account ID.
					if(action.equals(getString(R.string.new_clinic))) {
						int creatorClinicID = PageChangeClickListener.Current.getUserId(this);
						GetClinicData data = new GetClinicData(this,creatorClinicID,  null);
						HttpRequest.connectServer(this, data);
					}
					else {
						ClinicDatabaseHandler clinicDatabaseHandler = new ClinicDatabaseHandler(this);
						clinicDatabaseHandler.removeClinic(accountId);
						clinicDatabaseHandler.close();
						// When the removed clinic is the one currently selected, the user is
						// logged out of all three sign-in paths and the broadcast carries the
						// archived flag.
						if(ClinicSelectionFragment.getCurrentClinicId(this, PageChangeClickListener.Current.getUserId(this)) == accountId) {
							HttpRequest.logout(this);
							LoginGoogleFragment.logout(this);
							LoginFacebookFragment.logout(this, true);
							syncIntent.putExtra(getString(R.string.archived), true);
						}
					}

				}
				// Sent after the dispatch even when no branch matched, so listeners hear that the
				// sync finished whenever the connection checks passed.
				sendBroadcast(syncIntent);
			}
		}
		catch (Exception e)
		{
			String exceptionMessage = e.getMessage();
			ParseUtils.log(this, e, this.getClass(), "caught exception at " +
					"onHandleWork in SyncPushService." +
					" Exception is: " + exceptionMessage, -1, "",
					ParseUtils.ActionType.none, SyncEntity.Type.OTHER);

		}
		// Placed after the outer catch so an exception doesn't leave the entity marked as running.
		SyncPushService.isRunning = "";
	}

	public static boolean isRunning(String entity)
	{
		return SyncPushService.isRunning != null && SyncPushService.isRunning.equals(entity);
	}
}
