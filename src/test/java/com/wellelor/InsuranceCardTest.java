/*
 * Checks the patient app's insurance-card screen end to end against a local test server. A card on
 * file shows its photos and a delete action. Confirming the delete removes the photos from the
 * screen, the phone's database and the server profile. Photos returned by the card camera are then
 * uploaded and shown again. ProfileSteps supplies the server, sign-in and navigation helpers;
 * setUp starts the server and seeds one account with a profile, and tearDown stops it.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InsuranceCardTest {

    /**
     * Holds the running server, whose port the test reads to build file addresses.
     */
    private final ProfileSteps steps = new ProfileSteps();

    @Before
    public void setUp() throws Exception {
        steps.startServer();
        // The profile is filled in on the server before sign-in, so it is what the app downloads.
        StandInServer.addAccount(ProfileSteps.EMAIL, ProfileSteps.PASSWORD, 1);
        Store.find(ProfileSteps.EMAIL).profile.put("first_name", "Ann").put("last_name", "Lee").put("gender", 0);
    }

    @After
    public void tearDown() {
        steps.stopServer();
    }

    @Test
    public void cardOnFileIsShownDeletedAndReplacedWithNewPhotos() throws Exception {
        // a card on file: its photos come down with the profile at sign-in
        String base = "http://127.0.0.1:" + steps.server.port();
        // Both sides are stored as absolute addresses on the test server's port, so the app
        // fetches them as it would any remote photo. Both use the same solid-colour JPEG.
        Store.find(ProfileSteps.EMAIL).profile
                .put("insurance_card_front", base + Store.saveFile("old_front.jpg", "image/jpeg", ProfileSteps.jpeg(0xFF00AA00)))
                .put("insurance_card_back", base + Store.saveFile("old_back.jpg", "image/jpeg", ProfileSteps.jpeg(0xFF00AA00)));
        Activity settings = ProfileSteps.openMenu(steps.signIn(ProfileSteps.EMAIL, ProfileSteps.PASSWORD), R.string.menu_settings);
        ProfileSteps.clickPreference(settings, R.string.key_preference_insurance_card);
        InsuranceCardLayoutActivity cards = ProfileSteps.follow(settings);
        View card = cards.findViewById(R.id.insurance_card_layout);
        TextView action = card.findViewById(R.id.action_text);
        // With photos on file, the action reads "delete". It changes to "take" after the delete
        // and back to "delete" once new photos are stored.
        assertEquals(cards.getString(R.string.delete_photos), action.getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_layout).getVisibility());
        // A background on the front image view shows that the downloaded photo was bound to the
        // screen.
        assertNotNull(card.findViewById(R.id.card_image_front).getBackground());

        // delete: confirmed, the photos go from the screen, the phone and the server
        card.findViewById(R.id.action_text_layout).performClick();
        // The confirmation is the most recent dialog, and its positive button carries out the
        // delete.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The front field vanishing from the server profile marks the delete as finished on the
        // server. The screen state is checked only after that.
        assertTrue(AppRunner.settle(() -> !Store.find(ProfileSteps.EMAIL).profile.has("insurance_card_front")));
        assertEquals(cards.getString(R.string.take_photos), action.getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.image_layout).getVisibility());
        // The copy on the phone must lose its images too, read back through storedCard.
        assertTrue(AppRunner.settle(() -> !storedCard(cards).hasImages()));

        // new photos: the card camera (CameraXActivity) answers with both sides
        card.findViewById(R.id.action_text_layout).performClick();
        // With no photos on file, the same action starts the card camera for a result instead of
        // deleting.
        Intent cameraIntent = Shadows.shadowOf(cards).getNextStartedActivityForResult().intent;
        assertEquals(CameraXActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check rather than pass.
        assertEquals(0, cameraIntent.getIntExtra(CameraXActivity.CARD_TYPE_EXTRA, -1));
        // The camera's answer is built by hand, with each side's photo keyed by the card_front and
        // card_back strings.
        Intent photos = new Intent()
                .putExtra(cards.getString(R.string.card_front), ProfileSteps.photo(cards, "front.jpg", 0xFF3366CC))
                .putExtra(cards.getString(R.string.card_back), ProfileSteps.photo(cards, "back.jpg", 0xFFCC6633));
        Shadows.shadowOf(cards).receiveResult(cameraIntent, Activity.RESULT_OK, photos);
        // The back upload is awaited first, and the front is then expected to be stored already.
        // Stored names keep the _back.jpg and _front.jpg endings.
        assertTrue(AppRunner.settle(() -> Store.find(ProfileSteps.EMAIL).profile.optString("insurance_card_back").endsWith("_back.jpg")));
        assertTrue(Store.find(ProfileSteps.EMAIL).profile.optString("insurance_card_front").endsWith("_front.jpg"));
        assertEquals(cards.getString(R.string.delete_photos), action.getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_layout).getVisibility());
        assertTrue(AppRunner.settle(() -> storedCard(cards).hasImages()));
        // The crash list is passed as the failure message, so a failing run shows what crashed.
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    /**
     * Reads the card stored on the phone for the signed-in user, through a new
     * PatientDatabaseHandler.
     */
    private static Card storedCard(Activity activity) {
        return new PatientDatabaseHandler(activity).getPatient(PageChangeClickListener.Current.getUserId(activity)).getInsurance_card();
    }
}
