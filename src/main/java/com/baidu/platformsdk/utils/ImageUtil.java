package com.baidu.platformsdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saving pictures to the gallery. */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Writes {@code bitmap} as a JPEG called {@code fileName} into the public Pictures folder and
     * tells the media scanner. Returns the file, or null when there is no bitmap or writing fails.
     */
    public static File saveImage(Activity activity, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, null, null);
        return file;
    }
}
