package com.lantara.android.shared.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary image files for photo uploads. They live in the cache folder "images", which the
 * app's FileProvider shares with the camera.
 */
public class ImageUtils {

    private static final int MAX_UPLOAD_SIZE = 1280;
    private static final int THUMBNAIL_SIZE = 256;

    public static File createImageFile(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("image_" + System.currentTimeMillis(), ".jpg", dir);
    }

    /**
     * Scales the image in the file down to at most 1280 pixels a side and writes it back in place:
     * as PNG when it has transparency, else as JPEG. A file that is no image is returned as it is.
     */
    public static File compressImageFile(File file) {
        Bitmap bitmap = decode(file, MAX_UPLOAD_SIZE);
        if (bitmap == null) {
            return file;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (bitmap.hasAlpha()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return file;
        }
        return file;
    }

    /**
     * Copies the content behind the uri (e.g. a gallery pick) to a new temporary file; null when
     * it cannot be read.
     */
    public static File writeUriToFile(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File file = createImageFile(context);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static Bitmap getThumbnailFromFile(File file) {
        return decode(file, THUMBNAIL_SIZE);
    }

    public static void deleteTempImage(File file) {
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Decodes the file, sampled down by powers of two until no side exceeds maxSize.
     */
    private static Bitmap decode(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
