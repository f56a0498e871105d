package app.beauty;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.prinotra.android.BestieCam.CameraMain;

import app.util.BitmapUtils;

import java.io.File;

public class MediaScanTask implements Runnable {
    public final Context cameraMain;
    public final String filePath;
    public final boolean insertIntoMediaStore;

    public MediaScanTask(Context cameraMain, String str, boolean z) {
        this.cameraMain = cameraMain;
        this.filePath = str;
        this.insertIntoMediaStore = z;
    }

    @Override
    public void run() {
        // The scan always runs. A MediaStore row is inserted only when asked for and when no entry
        // exists for this file, to avoid duplicate gallery items.
        try {
            MediaScannerConnection.scanFile(this.cameraMain.getApplicationContext(), new String[]{this.filePath}, null, null);
            if (this.insertIntoMediaStore && !BitmapUtils.hasMediaEntry(CameraMain.instance, new File(this.filePath))) {
                MediaStore.Images.Media.insertImage(this.cameraMain.getContentResolver(), this.filePath, "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
