package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Toast;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a consent form PDF and draws its pages, one under the other, into a single bitmap that
 * the consent screen shows. The pages are rendered with Pdfium, the engine of the PDF viewer
 * (com.github.barteksc.pdfviewer) that shows the reports.
 */
class ConsentPdfView {

    /**
     * Tallest bitmap drawn; taller documents are rendered narrower so every page fits.
     */
    private static final int MAX_HEIGHT = 8192;

    /**
     * Fetches the form in the background and hands it to {@link ConsentSignatureFragment#showPdfView},
     * with a null bitmap when it could not be downloaded or read.
     *
     * @param url address of the form, absolute or relative to the server
     */
    static void getFile(ConsentSignatureFragment fragment, String url) {
        new PdfTask(fragment, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class PdfTask extends AsyncTask<Void, Void, Bitmap> {
        private ConsentSignatureFragment fragment;
        private final Context context;
        private final String url;
        private final int width;
        private int pageCount;

        PdfTask(ConsentSignatureFragment fragment, String url) {
            this.fragment = fragment;
            this.context = fragment.requireContext().getApplicationContext();
            this.url = url;
            this.width = context.getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            byte[] pdf = download();
            if (pdf == null)
                return null;
            try {
                return render(pdf);
            } catch (IOException | RuntimeException | LinkageError e) {
                // LinkageError: the Pdfium native library is not available on this platform.
                ParseUtils.log(context, "Exception rendering consent form pdf: " + e, ParseUtils.ActionType.read,
                        SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.error);
                return null;
            }
        }

        private byte[] download() {
            HttpURLConnection connection = null;
            try {
                HttpRequest.getCookieManager(context);
                String address = url.startsWith("http") ? url : WelleLorApplication.BASE_URL + url;
                connection = (HttpURLConnection) new URL(address).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    ParseUtils.log(context, "Error response downloading consent form: " + connection.getResponseCode());
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                ParseUtils.log(context, "Exception downloading consent form pdf: " + e.getMessage());
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * Draws all pages at the screen width (less for long documents) on white.
         */
        private Bitmap render(byte[] pdf) throws IOException {
            PdfiumCore pdfium = new PdfiumCore(context);
            PdfDocument document = pdfium.newDocument(pdf);
            try {
                pageCount = pdfium.getPageCount(document);
                if (pageCount == 0)
                    return null;
                float[] ratios = new float[pageCount];
                float totalRatio = 0;
                for (int i = 0; i < pageCount; i++) {
                    pdfium.openPage(document, i);
                    ratios[i] = 1f * pdfium.getPageHeightPoint(document, i) / pdfium.getPageWidthPoint(document, i);
                    totalRatio += ratios[i];
                }
                int pageWidth = (int) Math.min(width, MAX_HEIGHT / totalRatio);

                Bitmap bitmap = Bitmap.createBitmap(pageWidth, (int) (pageWidth * totalRatio), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                int top = 0;
                for (int i = 0; i < pageCount; i++) {
                    int pageHeight = (int) (pageWidth * ratios[i]);
                    Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                    page.eraseColor(Color.WHITE);
                    pdfium.renderPageBitmap(document, page, i, 0, 0, pageWidth, pageHeight);
                    canvas.drawBitmap(page, 0, top, null);
                    page.recycle();
                    top += pageHeight;
                }
                return bitmap;
            } finally {
                pdfium.closeDocument(document);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The screen may have been left while the form was loading.
            if (fragment.isAdded()) {
                if (bitmap == null)
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                fragment.showPdfView(bitmap, pageCount, 0);
            }
            fragment = null;
        }
    }
}
