/*
 * Runnable that renders a bitmap from the camera screen's facyManager and hands it to setFacyDeco;
 * a null render is skipped and any exception is printed.
 */
package app.beauty;

import android.graphics.Bitmap;

import com.prinotra.android.BestieCam.CameraMain;

public class SnapshotTask implements Runnable {
    public final CameraMain cameraMain;

    public SnapshotTask(CameraMain cameraMain) {
        this.cameraMain = cameraMain;
    }

    @Override
    public void run() {
        try {
            Bitmap captureBitmap = this.cameraMain.facyManager.render();
            if (captureBitmap != null) {
                this.cameraMain.setFacyDeco(captureBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
