/*
 * Stand-in for the device's photo gallery: the MediaStore images provider (authority "media") that
 * a photo picked in the gallery app comes from. The host here is Robolectric, which has no media
 * provider. A test puts its photos in with add() and installs the provider with install(); the
 * app then reads a picked photo's bytes, date taken and orientation through its ContentResolver
 * as it would on a device.
 */
package com.wellelor.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends ContentProvider {

    /** A photo in the gallery: its file, when it was taken and how far it is to be turned. */
    private static final class Photo {
        final File file;
        final long dateTaken;
        final int orientation;

        Photo(File file, long dateTaken, int orientation) {
            this.file = file;
            this.dateTaken = dateTaken;
            this.orientation = orientation;
        }
    }

    private static final List<Photo> photos = new ArrayList<>();

    /** Makes the gallery reachable through the app's ContentResolver; its photos are forgotten. */
    public static void install() {
        synchronized (photos) {
            photos.clear();
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /**
     * Puts a photo (JPEG bytes) in the gallery.
     * @param dateTaken   milliseconds since the epoch
     * @param orientation degrees clockwise to turn it upright
     * @return its content Uri, as the gallery app returns it when the photo is picked
     */
    public static Uri add(byte[] jpeg, long dateTaken, int orientation) throws IOException {
        File file = File.createTempFile("gallery", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        synchronized (photos) {
            photos.add(new Photo(file, dateTaken, orientation));
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(photos.size())).build();
        }
    }

    private static Photo find(Uri uri) {
        try {
            int id = Integer.parseInt(uri.getLastPathSegment());
            synchronized (photos) {
                return id >= 1 && id <= photos.size() ? photos.get(id - 1) : null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The photo's row with the asked columns; only its id, date taken and orientation are known. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Photo photo = find(uri);
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (photo != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.Images.Media.DATE_TAKEN.equals(columns[i])) {
                    row[i] = photo.dateTaken;
                } else if (MediaStore.Images.Media.ORIENTATION.equals(columns[i])) {
                    row[i] = photo.orientation;
                } else if (MediaStore.Images.Media._ID.equals(columns[i])) {
                    row[i] = uri.getLastPathSegment();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Photo photo = find(uri);
        if (photo == null) {
            throw new FileNotFoundException("No photo " + uri);
        }
        return ParcelFileDescriptor.open(photo.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return find(uri) != null ? "image/jpeg" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The gallery is read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
