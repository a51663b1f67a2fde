package core.util;

import android.text.TextUtils;

import com.marketo.errors.MktoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Files of the in-app message images, one folder per campaign. Images are downloaded when the
 * messages arrive with the configuration, so the layouts only read local files.
 */
public final class ImageCache {

    private static final Map<String, ImageCache> instances = new HashMap<String, ImageCache>();

    private final File directory;

    private ImageCache(final File directory) {
        this.directory = directory;
    }

    /**
     * The folder lies in the temporary directory, which Android sets to the app's cache folder.
     * The package name keeps apps apart where the temporary directory is shared.
     */
    public static synchronized ImageCache getInstance(final String packageName) {
        ImageCache cache = instances.get(packageName);
        if (cache == null) {
            cache = new ImageCache(new File(System.getProperty("java.io.tmpdir"),
                    packageName + "/mkto_images"));
            instances.put(packageName, cache);
        }
        return cache;
    }

    /**
     * Returns where the image of the url is kept for the campaign. The file exists only once
     * cacheImage has stored it.
     */
    public File getCachedFile(final String url, final String campaignId) throws MktoException {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(campaignId)) {
            throw new MktoException("No image url or campaign id");
        }
        return new File(new File(this.directory, campaignId),
                Integer.toHexString(url.hashCode()));
    }

    /**
     * Downloads the image unless it is cached already. Network access, so never on the UI thread.
     */
    public void cacheImage(final String url, final String campaignId) throws MktoException {
        final File file = getCachedFile(url, campaignId);
        if (file.exists()) {
            return;
        }
        final File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new MktoException("Cannot create " + folder);
        }
        final File partial = new File(folder, file.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new MktoException("Image download failed with HTTP "
                        + connection.getResponseCode() + ": " + url);
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partial);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partial.renameTo(file)) {
                throw new MktoException("Cannot store " + file);
            }
        } catch (IOException e) {
            partial.delete();
            throw new MktoException("Image download failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
