/*
 * Shows a bitmap through two matrices. baseMatrix fits and centres the bitmap in the view, and
 * suppMatrix holds later pans on top of it, in view coordinates; the product of the two goes to
 * setImageMatrix. When the view has no width yet, setBitmap stores a runnable that onLayout runs
 * once the size is known. translateBy pans, and fitToView shifts the result so a photo smaller
 * than the view is centred and a larger one leaves no gap at an edge. Replacing the bitmap
 * recycles the previous one.
 */
package app.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.prinotra.android.BestieCam.BeautyEditor;

abstract public class MatrixImageView extends ImageView {
    /**
     * Recycled when setPhotoBitmap replaces it with a different bitmap, so callers must not draw
     * the old one afterwards.
     */
    public Bitmap bitmap = null;

    public Matrix baseMatrix = new Matrix();
    public Matrix suppMatrix = new Matrix();

    /**
     * Set from the last layout, and -1 until the first onLayout.
     */
    public int viewWidth = -1, viewHeight = -1;


    public ChangeListener listener = null;

    public final float[] matrixValues = new float[9];

    /**
     * Holds at most one deferred setBitmap call; a newer call made before layout replaces it.
     */
    public Runnable pendingRunnable = null;


    public MatrixImageView(Context context) {
        super(context);
        new Handler();
        setScaleType(ScaleType.MATRIX);
    }

    private void setPhotoBitmap( Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        Drawable nd = getDrawable();
        if (nd != null) {
            nd.setDither(true);
        }
        Bitmap oldbm = this.bitmap;
        this.bitmap = bitmap;
        // Recycling is skipped when the same bitmap is set again, which would otherwise leave the
        // view drawing a recycled bitmap.
        if (oldbm != null && (oldbm != bitmap)) {
            oldbm.recycle();
        }
    }

    public float getMatrixValue(Matrix m, int whichValue) {
        m.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    public float getMaxScale() {
        // Allows four times the larger bitmap-to-view ratio. For a 2000x1000 bitmap in a 1000x1000
        // view this gives 4 * max(2, 1) = 8.
        return 4.0f * Math.max(bitmap.getWidth() / (float) viewWidth, bitmap.getHeight() / (float) viewHeight);
    }

    public Bitmap getBitmap() {  return bitmap; }

    public Matrix getPhotoMatrix() {
        Matrix photoMatrix = new Matrix();
        photoMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so pans are measured in view pixels, not
        // bitmap pixels.
        photoMatrix.postConcat(suppMatrix);
        return photoMatrix;
    }

    public float getScale() {
        // Reads only suppMatrix, so 1 means no zoom beyond the fit.
        return getMatrixScale(suppMatrix);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        // The field is cleared before the runnable runs, so a deferred setBitmap that still sees
        // zero width can queue itself again.
        if (pendingRunnable != null) {
            Runnable run = pendingRunnable;
            pendingRunnable = null;
            run.run();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setPhotoBitmap(bitmap);
    }

    public void setBitmap(final Bitmap bitmap, final boolean resetSupp) {
        if (getWidth() <= 0) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    setBitmap(bitmap, resetSupp);
                }
            };
            return;
        }
        if (bitmap != null) {
            computeFitMatrix( bitmap, baseMatrix);
            setPhotoBitmap(bitmap);
        } else {
            baseMatrix.reset();
            setImageBitmap(null);
        }
        // With resetSupp false, earlier pans carry over onto the new fit.
        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getPhotoMatrix());
        if (bitmap != null) getMaxScale();
        notifyChanged();
    }

    /**
     * Centres an axis that is smaller than the view, otherwise closes any gap at an edge.
     */
    public void fitToView(boolean horizontal, boolean vertical) {
        if (bitmap == null) return;
        Matrix matrix = getPhotoMatrix();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        float deltaX = 0, deltaY = 0;
        float photoHeight = rect.height();
        float photoWidth = rect.width();

        if (vertical) {
            float height = getHeight();
            if (photoHeight < height) {
                // For a view 1000 high and a photo 600 high with its top at 50: deltaY = 200 - 50
                // = 150.
                deltaY = (height - photoHeight) / 2 - rect.top;
            } else if (rect.top > 0) deltaY = -rect.top;
            else if (rect.bottom < height) deltaY = getHeight() - rect.bottom;
        }
        if (horizontal) {
            float width = getWidth();
            if (photoWidth < width) {
                deltaX = (width - photoWidth) / 2 - rect.left;
            } else if (rect.left > 0) deltaX = -rect.left;
            else if (rect.right < width) deltaX = width - rect.right;
        }
        translateBy(0, deltaY);
        setImageMatrix(getPhotoMatrix());
        translateBy(deltaX, 0);
        setImageMatrix(getPhotoMatrix());
    }

    public float getMatrixScale(Matrix m) {
        return getMatrixValue(m, Matrix.MSCALE_X);
    }

    public void notifyChanged() {
        // The listener is cast to the editor callback type to reach onChanged, and invalidate
        // redraws either way.
        if (listener != null) ((BeautyEditor.BeautyEditorCallback) listener).onChanged();
        invalidate();
    }

    public void computeFitMatrix(Bitmap bitmap, Matrix m) {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        final float w = bitmap.getWidth();
        final float h = bitmap.getHeight();

        m.reset();

        // Each axis scale is capped at 2, so a small bitmap grows at most twofold. For a 500x1000
        // bitmap in a 1000x800 view the scales are 2 and 0.8, so the scale is 0.8, the size is
        // 400x800 and the offset is (300, 0).
        final float widthScale = Math.min(viewWidth / w, 2.0f);
        final float heightScale = Math.min(viewHeight / h, 2.0f);
        final float scale = Math.min(widthScale, heightScale);

        m.postScale(scale, scale);
        m.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    public void translateBy(float ox, float oy) {
        suppMatrix.postTranslate(ox, oy);
        setImageMatrix(getPhotoMatrix());
    }

    // ChangeListener
    public interface ChangeListener {
        void onChangeStart();
        void onChangeEnd();
    }
}
