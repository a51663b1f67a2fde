/*
 * Fetches a diagnosis PDF over HTTP in the background and shows it in the hosting activity's
 * PDFView. onPreExecute runs on the UI thread and either prepares the pdf layout, toolbar and
 * progress view or cancels the task. doInBackground gets a sign-in token, requesting one
 * synchronously when none valid is stored, and opens a stream to a URL built from that token and
 * urlNext. onPostExecute hands the stream to the viewer or shows an error. The three phases share
 * the activity, the diagnosis ssid and the title, and each UI phase looks the views up again.
 */
package com.wellelor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class RetrievePDFStream extends AsyncTask<Void, Void, InputStream> {
    protected final Activity context;
    private final int diagnosis_ssid;
    protected final String urlNext;
    /**
     * Starts empty here and is read by onPreExecute for the toolbar, so any other title must be
     * set before the task is executed.
     */
    protected String title;

    RetrievePDFStream(Activity context, Diagnosis diagnosis, String urlNext) {
        super();
        this.context = context;
        this.diagnosis_ssid = diagnosis.getSsid();
        this.urlNext = urlNext;
        this.title = "";
    }

    /**
     * Called from doInBackground, so RequestTokenTask.doInBackground runs directly on this worker
     * thread rather than as its own task. The preferences are then read again, and if they still
     * hold no valid token, null is returned and the download is skipped.
     */
    private String getToken() {
        String token = getSavedToken();

        if (token == null) {
            new RequestTokenTask(context).doInBackground();
            token = getSavedToken();
        }
        return token;
    }

    /**
     * A token that is missing, has no stored expiration date or has expired is logged and reported
     * as null.
     */
    private String getSavedToken() {
        String token;
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Activity.MODE_PRIVATE);
        token = sharedPreferences.getString(context.getString(R.string.key_single_sign_in_token), null);
        String expirationDate = sharedPreferences.getString(context.getString(R.string.key_single_sign_in_token_expiration_date), null);
        // The token is only usable when it and its expiration date are present and it has not expired
        if (token != null && expirationDate != null && !PasswordPolicyFragment.isDateAfter(DateUtil.getDate(0), expirationDate)) {
            return token;
        }
        ParseUtils.log(context, "token not valid");
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        View pdfLayout = null, progress = null;
        PDFView pdfView = null;
        // The assignments inside the condition short-circuit: if any of the three views is
        // missing, nothing is set up and the task is not cancelled either.
        if ((pdfLayout = context.findViewById(R.id.pdf_layout_view)) != null && (pdfView = (PDFView) context.findViewById(R.id.pdf_view)) != null && (progress = context.findViewById(R.id.pdf_progress_view)) != null) {
            Toolbar toolbar = pdfLayout.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(view -> context.onBackPressed());
            toolbar.setTitle(title);
            View toolbar_bottom = pdfLayout.findViewById(R.id.toolbar_bottom);
            toolbar_bottom.setVisibility(View.GONE);
            pdfLayout.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.VISIBLE);
            // Loading continues only when the viewer is recycled or the host is
            // PatientDashboardActivity. Otherwise cancel(true) makes AsyncTask call onCancelled
            // instead of onPostExecute, so the result is never shown.
            if (pdfView.isRecycled() || (context instanceof PatientDashboardActivity)) {
                // Clears any previous document and shows the grey background and progress spinner
                // while the download runs.
                pdfView.recycle();
                pdfView.setBackgroundColor(context.getResources().getColor(R.color.greyTransparent));
                progress.setVisibility(View.VISIBLE);
            } else this.cancel(true);
        }
    }

    @Override
    protected InputStream doInBackground(Void... voids) {
        String token = getToken();
        if (token == null) return null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // The string resource is a format template whose placeholders are filled, in order, by
            // the token, the base URL and urlNext.
            URL url = new URL(WelleLorApplication.BASE_URL + String.format(context.getString(R.string.url_authorize_token_next), token, WelleLorApplication.BASE_URL, urlNext));

            urlConnection = (HttpURLConnection) url.openConnection();
            HttpRequest.getCookieManager(context);

            // getResponseCode sends the request. Only status 200 produces a stream; any other
            // status is logged and null is returned.
            int statusCode = urlConnection.getResponseCode();

            /* 200 represents HTTP OK */
            if (statusCode == 200) {
                // The stream is returned open because the viewer reads it later in onPostExecute.
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                ParseUtils.log(context, "Error response from server: " + urlConnection.getResponseCode());
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL ends here too; the failure is
            // logged as an error against the diagnosis ssid and null is returned.
            ParseUtils.log(context, "Exception downloading pdf in androidPdfViewer. Exception is: " + e.getMessage(), ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS, diagnosis_ssid, "", "none", ParseUtils.Level.error);
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return inputStream;
    }

    @Override
    protected void onPostExecute(InputStream result) {
        PDFView pdfView = (PDFView) context.findViewById(R.id.pdf_view);
        View pdfLayout = context.findViewById(R.id.pdf_layout_view);
        View progress = context.findViewById(R.id.pdf_progress_view);
        // Each view is checked again because the activity's layout may no longer contain them when
        // the download finishes.
        if (pdfLayout != null && pdfView != null && progress != null) {
            progress.setVisibility(View.GONE);
            if (result != null) {
                // Pages are spaced by 20. On success the background turns dark grey and the
                // document title is logged; on a render error the layout is hidden and the error
                // path runs.
                pdfView.fromStream(result).onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        pdfView.setBackgroundColor(ContextCompat.getColor(context, R.color.darkgrey));
                        PdfDocument.Meta meta = pdfView.getDocumentMeta();
                        ParseUtils.log(context, "diagnosis report loaded. title: " + meta.getTitle(), ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS, diagnosis_ssid, "");
                    }
                }).spacing(20).onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        pdfLayout.setVisibility(View.GONE);
                        showError();
                        ParseUtils.log(context, "Error viewing pdf in androidPdfViewer. Error is: " + t.getMessage(), ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS, diagnosis_ssid, "", "none", ParseUtils.Level.error);
                    }
                }).load();
            } else {
                // A null result covers a missing token, a non-200 status and an IOException.
                pdfLayout.setVisibility(View.GONE);
                showError();
            }
        } else if (result != null) {
            // With no viewer to consume the stream, it is closed here, and any failure to close is
            // ignored.
            try {
                result.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The lab-result error view is used only in the DermTech build, with a non-empty urlNext and a
     * positive ssid. Any other case gets a short connection-error toast on the application
     * context.
     */
    private void showError() {
        if (WelleLorApplication.isDermTech() && urlNext != null && !urlNext.isEmpty() && diagnosis_ssid > 0) {
            RecordsDetailView.showErrorLabResult(context);
        } else {
            Toast.makeText(context.getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
        }
    }

}
