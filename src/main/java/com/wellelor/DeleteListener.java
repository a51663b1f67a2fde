/*
 * A click listener that deletes one local record (patient, wound, checkup, image, body-part image
 * or mole, or gallery image) on the server and then mirrors the deletion locally. Each constructor
 * stores the record and picks a SyncEntity.Type from its class. onClick starts DeleteTask through
 * HttpRequest.connectServer. The task shows progress and gets the database handlers, posts a JSON
 * delete request, and on success flags the record and its dependents as deleted before finishing
 * or leaving the activity. When the post returns null, the request is queued for a later sync and
 * treated as a success.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteListener implements View.OnClickListener
{
	/**
	 * Set by the constructor; it selects both the "type" value sent to the server and which local
	 * cascade onPostExecute runs.
	 */
	private SyncEntity.Type type;
	private SyncEntity object;
	private Activity context;

	/**
	 * When true, onPostExecute leaves the progress view showing and the IMAGE case keeps the
	 * activity open, so several deletions can run in a row.
	 */
	private boolean multipleDelete;
    /**
     * Only the three-argument Wound constructor assigns this; every other constructor leaves it
     * false, so onClick takes the not-authorized branch for them.
     */
    private boolean is_can_edit;

	public DeleteListener(Activity context, Patient object)
	{
		this.context = context;
		this.object = object;
		type = SyncEntity.Type.PATIENT;
	}

    public DeleteListener(Activity context, Wound object)
    {
        this.context = context;
        this.object = object;
        type = SyncEntity.Type.MOLE;
    }

    public DeleteListener(Activity context, Wound object, boolean is_can_edit)
    {
        this.context = context;
        this.object = object;
        type = SyncEntity.Type.MOLE;
        this.is_can_edit = is_can_edit;
    }

	public DeleteListener(Activity context, Checkup object)
	{
		this.context = context;
		this.object = object;
		type = SyncEntity.Type.CHECKUP;
	}

	public DeleteListener(Activity context, Image object)
	{
		this.context = context;
		this.object = object;
		type = SyncEntity.Type.IMAGE;
	}

	public DeleteListener(Activity context, Image object, boolean multipleDelete)
	{
		this.context = context;
		this.object = object;
		type = SyncEntity.Type.IMAGE;
		this.multipleDelete = multipleDelete;
	}

	/**
	 * A BodyPartImage with body site, facing and side all -1 is handled as a gallery image, e.g.
	 * (-1,-1,-1) gives GALLERY_IMAGE while (3,-1,-1) gives BODY_PART_IMAGE; the object stays a
	 * BodyPartImage, which is why the GALLERY_IMAGE branch later tries that cast first.
	 */
	public DeleteListener(Activity context, BodyPartImage object)
	{
		this.context = context;
		this.object = object;
		if(object.getBody_site() == -1 && object.getFacing() == -1 && object.getBody_side() == -1)
			type = SyncEntity.Type.GALLERY_IMAGE;
		else
			type = SyncEntity.Type.BODY_PART_IMAGE;
	}

	public DeleteListener(Activity context, BodyPartMole object)
	{
		this.context = context;
		this.object = object;
		type = SyncEntity.Type.BODY_PART_MOLE;
	}
	
	public DeleteListener(Activity context, GalleryImage object)
	{
		this.context = context;
		this.object = object;
		type = SyncEntity.Type.GALLERY_IMAGE;
	}

	@Override
	public void onClick(View v)
	{
        // The delete runs only for the list delete button with edit permission; any other click
        // logs and toasts the not-authorized message.
        if (v.getId() == R.id.list_buttonDelete && is_can_edit)
        {
            HttpRequest.connectServer(context, new DeleteTask());
        } else
        {
            ParseUtils.log(context, context.getString(R.string.error_delete_not_authorized));
            Toast.makeText(context, context.getString(R.string.error_delete_not_authorized), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * onPreExecute fills the fields below on the calling thread, doInBackground uses them for the
	 * network call, and onPostExecute applies local changes, so they must run in that order.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Boolean>
	{
		// json string
		private String json;
		// server message
		private String message;

		// database handler
		private WoundDatabaseHandler woundDB;
        private CheckupDatabaseHandler checkupDB;
        private ImageDatabaseHandler imageDB;
        private DiagnosisDatabaseHandler diagnosisDB;
        private BodyPartDatabaseHandler fullBodyDB;
        private GalleryDatabaseHandler galleryDB;

		// progress bar
		private View progressBar;

		// send details
		private String url_delete;

		@Override
		protected void onPreExecute()
		{
			// The progress view depends on the screen: detail-style types use the progressBar
			// view, list-style types use the swipe refresh layout; it stays null when the layout
			// has neither.
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new ReminderCalendar(context);
					if (type == SyncEntity.Type.CHECKUP 
							|| type == SyncEntity.Type.IMAGE
							|| type == SyncEntity.Type.BODY_PART_IMAGE
							|| type == SyncEntity.Type.BODY_PART_MOLE)
						progressBar = context.findViewById(R.id.progressBar);
					else if (type == SyncEntity.Type.PATIENT
							|| type == SyncEntity.Type.MOLE
							|| type == SyncEntity.Type.GALLERY_IMAGE)
						progressBar = context.findViewById(R.id.swipeRefreshLayout);

					if (progressBar != null)
						HttpRequest.showProgress(progressBar, true);
				}
			});

			// Handlers are fetched once here so that onPostExecute and the flagDeleted helpers can
			// share them.
			woundDB = WoundDatabaseHandler.getInstance(context);
			checkupDB = CheckupDatabaseHandler.getInstance(context);
			imageDB = ImageDatabaseHandler.getInstance(context);
			diagnosisDB = DiagnosisDatabaseHandler.getInstance(context);
			fullBodyDB = BodyPartDatabaseHandler.getInstance(context);
            galleryDB = GalleryDatabaseHandler.getInstance(context);

			url_delete = WelleLorApplication.BASE_URL + context.getString(R.string.url_delete);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stays false if building or parsing JSON throws; the empty catch then returns false
			// with message still null, so onPostExecute shows nothing.
			boolean success = false;

			try
			{
				JSONObject jObject;

				//Create sending JSON body
				json = "";
				jObject = new JSONObject();

				//Account of the request maker
				jObject.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));

				//Object details
				jObject.accumulate(context.getString(R.string.ssid), object.getSsid());
				jObject.accumulate(context.getString(R.string.uuid), object.getUuid());
				// Checkup requests are sent without the account id.
				if (type != SyncEntity.Type.CHECKUP)
					jObject.accumulate(context.getString(R.string.account_id), object.getAccount_id(context));

				switch (type)
				{
					case PATIENT:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_patient));
						break;
					case MOLE:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_mole));
						break;
					case CHECKUP:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_checkup));
						break;
					case IMAGE:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_image));
						break;
					case BODY_PART_IMAGE:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_body_part_image));
						break;
					case BODY_PART_MOLE:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_body_part_mole));
						break;
					case GALLERY_IMAGE:
						jObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_gallery_image));
						break;
				}

				//Convert JSONObject to JSON to String
				json = jObject.toString();

				ParseUtils.log(context, "DeleteTask", json, url_delete, ParseUtils.ActionType.delete, type, ParseUtils.Level.information, "success", false);

				//Send deletion JSON to server
				String response = HttpRequest.post(context, url_delete, json, null);	// returns null if job should be executed later, or the server response
				//noinspection Contract
				if (response == null)
				{
					// for future/retry execution
					success = true;
					NotSyncedObject notSyncedObject = new NotSyncedObject(url_delete, json, null, type);
					SyncDatabaseHandler.getInstance(context).addObject(notSyncedObject);
				}
				else
				{
					// Expects a body shaped like {response: {result, message}}; success only when
					// result equals the success string, and a missing key throws JSONException,
					// which yields false.
					JSONObject responseObject = new JSONObject(response);
					JSONObject innerResponse = responseObject.getJSONObject(context.getString(R.string.response));
					String result = innerResponse.getString(context.getString(R.string.result));
					success = result.equals(context.getString(R.string.success));
					message = innerResponse.getString(context.getString(R.string.message));
				}
			}
			catch (JSONException e) {}

			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			if (progressBar != null && !multipleDelete)
				HttpRequest.showProgress(progressBar, false);

			// On failure, the server's message is shown if the response was parsed.
			if (success)
			{
				Class postContext = null;

				// flag as deleted in database
				switch (type)
				{
					// The patient is saved through PatientListActivity's handler, so this branch
					// expects that activity as context; each of the patient's moles is then
					// cascaded.
					case PATIENT:
						Patient patient = (Patient) object;
						patient.setIs_deleted(true);
						((PatientListActivity) context).getPatientDB().editPatient(patient);

						List<Wound> moles = woundDB.getMoleList(patient);
						for (Wound mole : moles)
							flagDeletedMole(mole);

						postContext = PatientListActivity.class;
						break;

					// In the submission app a sync broadcast is sent and the screen stays;
					// otherwise postContext triggers navigation to the wound list.
					case MOLE:
						flagDeletedMole((Wound) object);
						if (WelleLorApplication.isSubmissionApp())
							context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
						else
							postContext = WoundListActivity.class;

						break;

					case CHECKUP:
						flagDeletedCheckup((Checkup) object);
						context.finish();
						break;

					// Only the image itself is flagged; no dependents are cascaded.
					case IMAGE:
						Image image = (Image) object;
						image.setIs_deleted(true);
						imageDB.addImage(image);

						if (!multipleDelete && !(context instanceof SmartSnapImageViewActivity))
							context.finish();

						break;

					// Body-part image deletion is saved, a sync is requested and the screen
					// closes.
					case BODY_PART_IMAGE:
						object.setIs_deleted(true);
						fullBodyDB.addImage((BodyPartImage) object);
						context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
						context.finish();
						break;

					case BODY_PART_MOLE:
						object.setIs_deleted(true);
						fullBodyDB.addMole((BodyPartMole) object);
						break;

					// QuickSnapActivity updates its list in place; any other host flags the object
					// and, unless it is a CameraActivity, requests sync and finishes.
					case GALLERY_IMAGE:
						if (context instanceof QuickSnapActivity)
						{
							GalleryImage galleryImage = (GalleryImage) object;
							galleryImage.setIs_deleted(true);
							galleryDB.addImage(galleryImage);
							List<GalleryImage> selection = ((QuickSnapActivity) context).getSelection();
							((QuickSnapActivity) context).update(galleryImage);
							((QuickSnapActivity) context).showImageList();

							// If the deleted image's ssid equals the last selected image's ssid,
							// selection mode is cancelled.
							if (selection.size() > 0 && galleryImage.getSsid() == selection.get(selection.size() - 1).getSsid())
								((QuickSnapActivity) context).cancel();
						} else
						{
							// The object may be a BodyPartImage (from the all -1 constructor case)
							// or a GalleryImage; the ClassCastException routes it to the matching
							// handler.
							try
							{
								BodyPartImage fullBodyImage = (BodyPartImage) object;
								fullBodyImage.setIs_deleted(true);
								fullBodyDB.addImage(fullBodyImage);
							} catch (ClassCastException c)
							{
								GalleryImage galleryImage = (GalleryImage) object;
								galleryImage.setIs_deleted(true);
								galleryDB.addImage(galleryImage);
							}

							if (!(context instanceof CameraActivity))
							{
								context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
								context.finish();
							}
						}
						break;
				}

				// Navigation restarts the target list activity, carrying the root-activity flag
				// over when the current intent had it.
				if (postContext != null)
				{
					Intent intent = new Intent(context, postContext);

					if (context.getIntent() != null && context.getIntent().hasExtra(context.getString(R.string.intent_root_activity)))
						intent.putExtra(context.getString(R.string.intent_root_activity), true);

					context.startActivity(intent);
					context.finish();
				}
			}
			else if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onCancelled() {}

		/**
		 * flag all related images and diagnoses for deleted checkups
		 */
		private void flagDeletedCheckup(Checkup checkup)
		{
			checkup.setIs_deleted(true);
			checkupDB.addCheckup(checkup);

			// Every image returned by getImageListAll for the checkup is flagged and saved.
			List<Image> associatedImages = imageDB.getImageListAll(checkup);
			for (Image image : associatedImages)
			{
				image.setIs_deleted(true);
				imageDB.addImage(image);
			}

			List<Diagnosis> diagnoses = diagnosisDB.getDiagnosisList(checkup);
			for (Diagnosis diagnosis : diagnoses)
			{
				diagnosis.setIs_deleted(true);
				diagnosisDB.addDiagnosis(diagnosis);
			}
		}

		/**
		 * flag all related checkups and body part moles for deleted moles
		 */
		private void flagDeletedMole(Wound mole)
		{
			// Cascade order: the mole, then each of its checkups with their images and diagnoses,
			// then its body-part mole locations.
			mole.setIs_deleted(true);
			woundDB.addMole(mole);

			// flag related checkups
			List<Checkup> checkups = checkupDB.getCheckupList(mole);
			for (Checkup checkup : checkups)
				flagDeletedCheckup(checkup);

			// flag body parts moles
			List<BodyPartMole> locations = fullBodyDB.getMoleList(mole);
			for (BodyPartMole location : locations)
			{
				location.setIs_deleted(true);
				fullBodyDB.addMole(location);
			}
		}
	}
}
