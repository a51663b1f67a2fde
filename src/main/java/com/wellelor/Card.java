package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Photos of both sides of an insurance card, front first and back second, kept as JPEG bytes
 * scaled to the height they are shown at. A side without a photo is null; an empty array marks a
 * photo that was removed.
 */
public class Card {
    private byte[] frontImage;
    private byte[] backImage;

    /**
     * @param images the front and back image bytes
     */
    public Card(byte[][] images) {
        this.frontImage = images[0];
        this.backImage = images[1];
    }

    /**
     * Reads the photos taken of the card.
     *
     * @param paths the front and back image files (CameraXActivity gives them without the leading
     *              "/")
     */
    public Card(Context context, String[] paths) {
        float maxHeight = context.getResources().getDimension(R.dimen.height_text_edit);
        this.frontImage = readImage(paths[0], maxHeight);
        this.backImage = readImage(paths[1], maxHeight);
    }

    /**
     * @return the image at path scaled down to maxHeight and compressed as JPEG, or null when
     * there is no readable image
     */
    private static byte[] readImage(String path, float maxHeight) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.exists() && !path.startsWith("/"))
            file = new File("/" + path);

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            return null;
        if (bitmap.getHeight() > maxHeight) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * maxHeight / bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, (int) maxHeight), true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        bitmap.recycle();
        return bos.toByteArray();
    }

    /**
     * @return true when both sides have a photo
     */
    public boolean hasImages() {
        return frontImage != null && frontImage.length > 0 && backImage != null && backImage.length > 0;
    }

    /**
     * @return the front and back image bytes
     */
    public byte[][] getImages() {
        return new byte[][]{frontImage, backImage};
    }

    public byte[] getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(byte[] frontImage) {
        this.frontImage = frontImage;
    }

    public byte[] getBackImage() {
        return backImage;
    }

    public void setBackImage(byte[] backImage) {
        this.backImage = backImage;
    }
}
