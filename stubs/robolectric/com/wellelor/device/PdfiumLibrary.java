/*
 * Stand-in for the PDF renderer's native library (pdfium, the .so files in the served
 * pdfium-android AAR behind com.shockwave.pdfium.PdfiumCore), which is built for Android and
 * cannot load on the JVM. The host here is Robolectric: registering this shadow makes it run the
 * code below for PdfiumCore's native methods, so that the served PDF viewer (PDFView) opens a
 * document. What they return is read from the PDF's bytes: the pages (objects of /Type /Page) and
 * their /MediaBox sizes, the document information's texts (/Title ...), and a page is rendered as
 * white paper with the texts its content stream shows (uncompressed "x y Td (text) Tj") at their
 * places. Fonts, images and compressed streams are not drawn; documents have no bookmarks or
 * links. Registered in robolectric.properties.
 */
package com.wellelor.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfiumCore.class)
public class PdfiumLibrary {

    private static final Pattern OBJECT = Pattern.compile("(?s)\\d+ 0 obj(.*?)endobj");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]");
    private static final Pattern CONTENTS = Pattern.compile("/Contents\\s+(\\d+) 0 R");
    private static final Pattern SHOWN_TEXT = Pattern.compile("/F\\d+\\s+([\\d.]+)\\s+Tf\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+Td\\s*\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj");

    /** A page: width and height in points, and its texts {size, x, y, text}. */
    private static final class Page {
        float width, height;
        final List<Object[]> texts = new ArrayList<>();
    }

    private static final Map<Long, String> documents = new ConcurrentHashMap<>();
    private static final Map<Long, List<Page>> pagesOf = new ConcurrentHashMap<>();
    private static final Map<Long, Page> openPages = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(1);

    /** @return a handle, 0 when the bytes are not a PDF with pages */
    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) {
        String pdf = new String(data, StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF")) return 0;
        Map<String, String> objects = new ConcurrentHashMap<>();
        Matcher object = OBJECT.matcher(pdf);
        List<String> pageObjects = new ArrayList<>();
        while (object.find()) {
            String body = object.group(1);
            String number = pdf.substring(object.start(), pdf.indexOf(' ', object.start()));
            objects.put(number, body);
            if (body.matches("(?s).*/Type\\s*/Page(?![a-z]).*")) pageObjects.add(body);
        }
        List<Page> pages = new ArrayList<>();
        for (String body : pageObjects) {
            Page page = new Page();
            // the page's own box, else one it inherits, else Letter
            Matcher box = MEDIA_BOX.matcher(body);
            if (!box.find() && !(box = MEDIA_BOX.matcher(pdf)).find()) box = MEDIA_BOX.matcher("/MediaBox [0 0 612 792]");
            box.find(0);
            page.width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            page.height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            Matcher contents = CONTENTS.matcher(body);
            if (contents.find() && objects.containsKey(contents.group(1))) {
                Matcher shown = SHOWN_TEXT.matcher(objects.get(contents.group(1)));
                while (shown.find()) {
                    page.texts.add(new Object[]{Float.parseFloat(shown.group(1)), Float.parseFloat(shown.group(2)),
                            Float.parseFloat(shown.group(3)), shown.group(4).replaceAll("\\\\(.)", "$1")});
                }
            }
            pages.add(page);
        }
        if (pages.isEmpty()) return 0;
        long handle = handles.getAndIncrement();
        documents.put(handle, pdf);
        pagesOf.put(handle, pages);
        return handle;
    }

    @Implementation
    protected void nativeCloseDocument(long document) {
        documents.remove(document);
        pagesOf.remove(document);
    }

    @Implementation
    protected int nativeGetPageCount(long document) {
        List<Page> pages = pagesOf.get(document);
        return pages == null ? 0 : pages.size();
    }

    @Implementation
    protected long nativeLoadPage(long document, int index) {
        long handle = handles.getAndIncrement();
        openPages.put(handle, pagesOf.get(document).get(index));
        return handle;
    }

    @Implementation
    protected long[] nativeLoadPages(long document, int from, int to) {
        long[] handles = new long[to - from + 1];
        for (int i = from; i <= to; i++) handles[i - from] = nativeLoadPage(document, i);
        return handles;
    }

    @Implementation
    protected void nativeClosePage(long page) {
        openPages.remove(page);
    }

    @Implementation
    protected void nativeClosePages(long[] pages) {
        for (long page : pages) openPages.remove(page);
    }

    @Implementation
    protected int nativeGetPageWidthPixel(long page, int dpi) {
        return Math.round(openPages.get(page).width * dpi / 72f);
    }

    @Implementation
    protected int nativeGetPageHeightPixel(long page, int dpi) {
        return Math.round(openPages.get(page).height * dpi / 72f);
    }

    @Implementation
    protected int nativeGetPageWidthPoint(long page) {
        return Math.round(openPages.get(page).width);
    }

    @Implementation
    protected int nativeGetPageHeightPoint(long page) {
        return Math.round(openPages.get(page).height);
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long document, int index, int dpi) {
        Page page = pagesOf.get(document).get(index);
        return new Size(Math.round(page.width * dpi / 72f), Math.round(page.height * dpi / 72f));
    }

    /** Draws the page, scaled to drawWidth x drawHeight and moved by (startX, startY), into the bitmap. */
    @Implementation
    protected void nativeRenderPageBitmap(long pageHandle, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawWidth, int drawHeight, boolean annotations) {
        Page page = openPages.get(pageHandle);
        Canvas canvas = new Canvas(bitmap);
        Paint paper = new Paint();
        paper.setColor(Color.WHITE);
        canvas.drawRect(startX, startY, startX + drawWidth, startY + drawHeight, paper);
        float scaleX = drawWidth / page.width, scaleY = drawHeight / page.height;
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        for (Object[] text : page.texts) {
            ink.setTextSize((Float) text[0] * scaleY);
            canvas.drawText((String) text[3], startX + (Float) text[1] * scaleX, startY + (page.height - (Float) text[2]) * scaleY, ink);
        }
    }

    /** @return the document information's text of the key (e.g. Title), or "" */
    @Implementation
    protected String nativeGetDocumentMetaText(long document, String tag) {
        String pdf = documents.get(document);
        Matcher value = Pattern.compile("/" + Pattern.quote(tag) + "\\s*\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(pdf == null ? "" : pdf);
        return value.find() ? value.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    @Implementation
    protected Long nativeGetFirstChildBookmark(long document, Long bookmark) {
        return null;
    }

    @Implementation
    protected long[] nativeGetPageLinks(long page) {
        return new long[0];
    }
}
