/*
 * Stand-in for Pdfium's native libraries (libjniPdfium.so and the libraries it loads, shipped for
 * Android in the served pdfium-android AAR that com.github.barteksc.pdfviewer draws with), which
 * cannot load on the JVM. The host here is Robolectric: registering this shadow makes it instrument
 * PdfiumCore, so that its System.loadLibrary calls do nothing and the natives the app calls run the
 * code below. It reads the PDF itself: its pages in file order, each page's MediaBox (default US
 * Letter), and the text its content stream shows (Tf, Td, Tj; Flate-compressed streams are
 * inflated), and the document information's texts (/Title ...). Rendering paints the page white
 * and draws that text at its place and size; fonts, images and vector graphics are not drawn;
 * documents have no bookmarks or links. Registered in robolectric.properties.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@Implements(PdfiumCore.class)
public class PdfiumLibrary {

    /** A page: its size in points and the texts it shows as {x, y, size, text}, PDF coordinates. */
    static final class Page {
        float width = 612, height = 792;
        final List<Object[]> texts = new ArrayList<>();
    }

    private static final AtomicLong handles = new AtomicLong(1);
    private static final Map<Long, List<Page>> documents = new ConcurrentHashMap<>();
    private static final Map<Long, Page> pages = new ConcurrentHashMap<>();
    private static final Map<Long, String> sources = new ConcurrentHashMap<>();

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final String NUMBER = "([-+]?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*" + NUMBER + "\\s+" + NUMBER + "\\s+" + NUMBER + "\\s+" + NUMBER);
    private static final Pattern CONTENTS = Pattern.compile("/Contents\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern OPERATOR = Pattern.compile(NUMBER + "\\s+Tf|" + NUMBER + "\\s+" + NUMBER + "\\s+Td|\\(((?:\\\\.|[^)\\\\])*)\\)\\s*Tj|\\bBT\\b");

    /**
     * The password argument is never read here, while Pdfium uses it to open an encrypted
     * document.
     */
    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) throws IOException {
        String pdf = new String(data, StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Map<String, String> objects = new HashMap<>();
        List<String> pageObjects = new ArrayList<>();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            String body = object.group(2);
            String dictionary = body.contains("stream") ? body.substring(0, body.indexOf("stream")) : body;
            if (PAGE.matcher(dictionary).find()) pageObjects.add(dictionary);
        }
        List<Page> document = new ArrayList<>();
        for (String dictionary : pageObjects) {
            Page page = new Page();
            Matcher box = MEDIA_BOX.matcher(dictionary);
            // Only a MediaBox in the page's own dictionary is read, so a box inherited from a
            // parent /Pages node, which Pdfium applies, leaves the 612 by 792 default here.
            if (box.find()) {
                page.width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
                page.height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            }
            Matcher contents = CONTENTS.matcher(dictionary);
            if (contents.find() && objects.containsKey(contents.group(1))) readText(objects.get(contents.group(1)), page);
            document.add(page);
        }
        if (document.isEmpty()) throw new IOException("file not in PDF format or corrupted");
        long handle = handles.getAndIncrement();
        documents.put(handle, document);
        sources.put(handle, pdf);
        return handle;
    }

    /** The texts a content stream shows, with the position and size they are shown at. */
    private static void readText(String object, Page page) throws IOException {
        int start = object.indexOf("stream");
        int end = object.lastIndexOf("endstream");
        if (start < 0 || end < start) return;
        start += object.startsWith("\r\n", start + 6) ? 8 : 7;
        byte[] stream = object.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        if (object.substring(0, start).contains("/FlateDecode")) {
            Inflater inflater = new Inflater();
            inflater.setInput(stream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                while (!inflater.finished() && !inflater.needsInput()) out.write(buffer, 0, inflater.inflate(buffer));
            } catch (DataFormatException e) {
                throw new IOException(e);
            }
            stream = out.toByteArray();
        }
        float size = 12, x = 0, y = 0;
        Matcher operator = OPERATOR.matcher(new String(stream, StandardCharsets.ISO_8859_1));
        while (operator.find()) {
            if (operator.group(1) != null) {
                size = Float.parseFloat(operator.group(1));
            } else if (operator.group(2) != null) {
                x += Float.parseFloat(operator.group(2));
                y += Float.parseFloat(operator.group(3));
            } else if (operator.group(4) != null) {
                page.texts.add(new Object[]{x, y, size, operator.group(4).replaceAll("\\\\(.)", "$1")});
            } else {
                x = 0;
                y = 0;
            }
        }
    }

    @Implementation
    protected int nativeGetPageCount(long document) {
        return documents.get(document).size();
    }

    @Implementation
    protected long nativeLoadPage(long document, int index) {
        long handle = handles.getAndIncrement();
        pages.put(handle, documents.get(document).get(index));
        return handle;
    }

    @Implementation
    protected long[] nativeLoadPages(long document, int from, int to) {
        long[] loaded = new long[to - from + 1];
        for (int i = from; i <= to; i++) loaded[i - from] = nativeLoadPage(document, i);
        return loaded;
    }

    @Implementation
    protected void nativeClosePages(long[] loaded) {
        for (long page : loaded) pages.remove(page);
    }

    @Implementation
    protected int nativeGetPageWidthPixel(long page, int dpi) {
        return Math.round(pages.get(page).width * dpi / 72f);
    }

    @Implementation
    protected int nativeGetPageHeightPixel(long page, int dpi) {
        return Math.round(pages.get(page).height * dpi / 72f);
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long document, int index, int dpi) {
        Page page = documents.get(document).get(index);
        return new Size(Math.round(page.width * dpi / 72f), Math.round(page.height * dpi / 72f));
    }

    /** @return the document information's text of the key (e.g. Title), or "" */
    @Implementation
    protected String nativeGetDocumentMetaText(long document, String tag) {
        // Any /tag followed by a literal string anywhere in the file matches here, not only the
        // entry of the information dictionary that Pdfium reads, and a hex string gives "" instead
        // of its text.
        Matcher value = Pattern.compile("/" + Pattern.quote(tag) + "\\s*\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(sources.getOrDefault(document, ""));
        return value.find() ? value.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    /**
     * Pdfium returns the first child of the given bookmark, or the first top-level outline entry
     * when it is null; here the answer is null for every document.
     */
    @Implementation
    protected Long nativeGetFirstChildBookmark(long document, Long bookmark) {
        return null;
    }

    /**
     * Pdfium enumerates the page's link annotations; this gives none for any page.
     */
    @Implementation
    protected long[] nativeGetPageLinks(long page) {
        return new long[0];
    }

    @Implementation
    protected int nativeGetPageWidthPoint(long page) {
        return Math.round(pages.get(page).width);
    }

    @Implementation
    protected int nativeGetPageHeightPoint(long page) {
        return Math.round(pages.get(page).height);
    }

    /**
     * renderAnnot is ignored here, while Pdfium draws the page's annotations when it is true.
     */
    @Implementation
    protected void nativeRenderPageBitmap(long pagePointer, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawSizeHor, int drawSizeVer, boolean renderAnnot) {
        Page page = pages.get(pagePointer);
        Canvas canvas = new Canvas(bitmap);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(startX, startY, startX + drawSizeHor, startY + drawSizeVer, white);
        float scaleX = drawSizeHor / page.width, scaleY = drawSizeVer / page.height;
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        for (Object[] text : page.texts) {
            ink.setTextSize((Float) text[2] * scaleY);
            canvas.drawText((String) text[3], startX + (Float) text[0] * scaleX, startY + (page.height - (Float) text[1]) * scaleY, ink);
        }
    }

    @Implementation
    protected void nativeClosePage(long page) {
        pages.remove(page);
    }

    @Implementation
    protected void nativeCloseDocument(long document) {
        documents.remove(document);
        sources.remove(document);
    }
}
