/*
 * Checks, in the dermtech variant, that the account tab's health record button shows a one-page
 * report and shares it as a PDF. start creates the SubmissionSteps server, patient and doctor plus
 * one spot, so the report has a line to show. stop runs only when a server was started. The test
 * waits for the viewer, then follows the chooser intent the share button starts and reads the
 * saved file.
 */
package com.wellelor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** The submission app's health record report: shown from the account tab, and shared. Runs in the dermtech variant. */
@RunWith(RobolectricTestRunner.class)
public class DermtechReportTest {
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        assumeTrue(AppRunner.variant().equals("dermtech"));
        steps.start();
        steps.spot();
    }

    @After
    public void stop() {
        if (steps.server != null) steps.stop();
    }

    @Test
    public void theHealthRecordReportIsShownAndShared() throws Exception {
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionSteps.tab(dashboard, R.id.navigation_account);
        dashboard.findViewById(R.id.health_record_button).performClick();

        // the server's report of the patient's records, fetched with a single sign-on token
        PDFView pdf = dashboard.findViewById(R.id.pdf_view);
        View share = dashboard.findViewById(R.id.button_share);
        // Both the page count and the share button's visibility are waited for, since the report
        // is loaded after the click.
        assertTrue(AppRunner.settle(() -> pdf.getPageCount() == 1 && share.isShown()));
        assertEquals("Health record", pdf.getDocumentMeta().getTitle());

        share.performClick();
        Intent chooser = SubmissionSteps.next(dashboard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered through the app's file provider under its files path, not as a plain
        // file path.
        assertEquals("content://com.wellelor.fileprovider/files/report.pdf", uri.toString());
        // ISO_8859_1 maps each byte to exactly one char, so the PDF's bytes can be searched as
        // text without decoding errors.
        String report = new String(Files.readAllBytes(new File(dashboard.getFilesDir(), "report.pdf").toPath()), StandardCharsets.ISO_8859_1);
        // The spot made in start must appear with one checkup and no diagnosis.
        assertTrue(report, report.contains("Spot 1: Mole, Back - checkups: 1, diagnosis: none"));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
