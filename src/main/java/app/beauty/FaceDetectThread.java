/*
 * Runs native face detection once on its own thread, storing the count in the shared BeautyEditor
 * and handing the found rectangles, or none, to its preview view.
 */
package app.beauty;

import com.prinotra.android.BestieCam.BeautyEditor;
import com.prinotra.android.BestieCam.NativeFunc;

public class FaceDetectThread extends Thread {
    public final BeautyEditor editor;

    public FaceDetectThread(final BeautyEditor editor){
        super();
        this.editor = editor;
    }

    @Override
    public void run(){
        try {
            // The native call fills editor.faceRects and returns how many it found, with 5 passed
            // as given. If it throws, faceCount keeps its previous value.
            editor.faceCount = NativeFunc.facialDetect(editor.faceRects, 5);
            if( editor.faceCount > 0 )
            {
                editor.previewView.setFaces(editor.faceCount, editor.faceRects);
            }
            else
            {
                editor.previewView.setFaces(0, null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
