/*
 * Runnable that asks the media scanner to scan one file path. When asked to, it also inserts the
 * image into the MediaStore if no media entry exists yet for that file.
 */
package app.beauty;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.prinotra.android.BestieCam.CameraMain;

import app.util.BitmapUtils;

import java.io.File;

public class MediaScanTask implements Runnable {
    public final Context context;
    public final String filePath;
    public final boolean insertIntoMediaStore;

    public MediaScanTask(Context context, String filePath, boolean insertIntoMediaStore) {
        this.context = context;
        this.filePath = filePath;
        this.insertIntoMediaStore = insertIntoMediaStore;
    }

    @Override
    public void run() {
        try {
            // No MIME types and no completion callback are passed, so the scan's result is not
            // observed here.
            MediaScannerConnection.scanFile(this.context.getApplicationContext(), new String[]{this.filePath}, null, null);
            // The existing-entry check uses CameraMain.instance, not the task's own context.
            if (this.insertIntoMediaStore && !BitmapUtils.hasMediaEntry(CameraMain.instance, new File(this.filePath))) {
                MediaStore.Images.Media.insertImage(this.context.getContentResolver(), this.filePath, "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
