/*
 * Extends the PDF stream download so the fetched document is also saved as report.pdf in the app's
 * files directory and can be shared. doInBackground copies the downloaded stream into that file
 * and returns a new stream over the file to the parent's onPostExecute. onPostExecute then shows
 * the bottom toolbar and wires the Share button to send the saved file through a FileProvider URI
 * and the system chooser.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

class ShareFileTask extends RetrievePDFStream {

    /**
     * Saved copy, set in doInBackground and read later by the Share button; null if saving failed.
     */
    private File file;

    ShareFileTask(Activity activity, String urlNext, String title) {
        super(activity, new Diagnosis(), urlNext);
        this.title = title;
    }

    @Override
    protected InputStream doInBackground(Void... args) {
        InputStream stream = super.doInBackground(args);
        try {
            file = saveFile(stream);
            // saveFile reads the download stream to its end, so a new stream over the saved file
            // is returned in its place.
            InputStream copy = new FileInputStream(file);
            try {
                stream.close();
            } catch (Exception ignored) {
            }
            return copy;
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception in ShareFileTask doInBackground", "", ParseUtils.ActionType.none, "", urlNext);
            return stream;
        }
    }

    @Override
    protected void onPostExecute(InputStream stream) {
        super.onPostExecute(stream);

        View view = context.findViewById(R.id.pdf_layout_view);

        // show the bottom toolbar
        view.findViewById(R.id.toolbar_bottom).setVisibility(View.VISIBLE);

        // attach listener to Share button for sharing the file
        view.findViewById(R.id.button_share).setOnClickListener(v -> shareFile(file));
    }

    @Nullable
    private File saveFile(InputStream stream) {
        try {
            // The file name is the same each time and FileOutputStream truncates an existing file,
            // so each save replaces the previous report.
            File file = new File(context.getFilesDir(), "report.pdf");
            file.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // Copies in 8192-byte chunks until read returns -1; try-with-resources closes the
                // output even when a write fails.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }

            return file;
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception in ShareFileTask saveFile", "", ParseUtils.ActionType.none, "", urlNext);
            return null;
        }
    }

    private void shareFile(File file) {
        try {
            // The authority string must match a FileProvider declared for the app.
            Uri fileUri = FileProvider.getUriForFile(context, "com.wellelor.fileprovider", file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("application/pdf");
            // Lets the receiving app read the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.my_health_records)));
        } catch (Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception in ShareFileTask shareFile", "", ParseUtils.ActionType.none, "", urlNext);
        }
    }
}
