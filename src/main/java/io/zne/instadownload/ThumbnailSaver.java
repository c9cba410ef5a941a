/*
 * Saves a video thumbnail for a download. The bitmap is compressed as JPEG at quality 40 and
 * written to the app's external Pictures folder as "<shortCode>_thumb.jpg". It returns that file
 * name, not a full path, or null when the folder is unavailable or the file cannot be created. An
 * existing file of that name is reused without being overwritten.
 */
package io.zne.instadownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailSaver {

    public static String saveThumbnail(Context context, Bitmap bitmap, String shortCode) throws IOException {
        String thumbnail = null;
        // Any null argument throws NullPointerException before any work is done.
        if(context == null || bitmap == null || shortCode == null){
            throw new NullPointerException();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory != null && (directory.exists() || directory.mkdirs())){
            String fileName = shortCode + "_thumb.jpg";
            File thumbnailFile = new File(directory, fileName);

            // E.g. downloading the same post twice returns the first "ABC123_thumb.jpg" unchanged.
            if(thumbnailFile.exists()){
                thumbnail = fileName;
            } else if(thumbnailFile.createNewFile()){
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(thumbnailFile);
                    fos.write(bytes.toByteArray());
                } finally {
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e2) {
                        }
                }
                thumbnail = fileName;
            }
        }

        return thumbnail;
    }
}
