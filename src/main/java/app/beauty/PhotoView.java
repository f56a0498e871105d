package app.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.ui.Animation;
import app.util.AppUtils;
import app.util.RawResourceReader;

import com.prinotra.android.BestieCam.BeautyEditor;

/**
 * The editor's photo view. It shows the photo (MatrixImageView.bitmap) and owns the engines of the
 * tool modes: EditTools (1, 2, 3, 5, 7, 8, 9, 26), BeautyProcessor (4, 20-25, 60-62) and
 * StickerManager (40, 45). Frames (42) and flares (43) are kept here. etMode is the open tool, 0
 * when no tool is open. Touches, item choices and slider values are routed to the engine of that
 * mode; in modes without touch tools a drag pans and a pinch zooms the photo.
 */
public class PhotoView extends MatrixImageView {
    /**
     * getEditor casts this to BeautyEditor, so the view has to be built with that activity as its
     * context.
     */
    public Context context;

    public EditTools editTools;
    public BeautyProcessor beautyProcessor;
    public StickerManager stickerManager;
    public ParticleEffect particleEffect;

    public int etMode = 0;
    public boolean skipDraw = false;
    /**
     * While this is null, showHelp does nothing.
     */
    public ImageView hintView = null;

    /**
     * Detected faces: faceCount rects of 4 floats (left, top, right, bottom) in bitmap pixels, or
     * null when there are none.
     */
    public int faceCount = 0;
    /**
     * Holds faceCount * 4 floats. setFaces always swaps in a new array and never writes into the
     * one already here.
     */
    public float[] faceBounds = null;

    // Adjust values (mode 3), 0..100 with 50 meaning unchanged.
    public int brightness = 50;
    public int contrast = 50;
    public int saturation = 50;
    public int hueColor = 50;

    // Exposure (mode 4), slider 0..100.
    public int exposure = 0;

    // Frame (42) and flare (43) decorations, drawn over the photo until they are baked in.
    public Bitmap frameBitmap = null;
    public Bitmap flareBitmap = null;
    /**
     * Alpha of the flare, 0..255. Opening mode 43 replaces it with the slider value.
     */
    public int flareAlpha = 127;
    public Paint decorPaint;

    public boolean particlesRunning = false;

    // Pan and zoom: 0 none, 1 drag, 2 pinch.
    public int touchMode = 0;
    public PointF lastTouch = new PointF();
    public PointF pinchCenter = new PointF();
    /**
     * Set on every second-finger down, but a pinch only starts when it is over 10 px, so the zoom
     * never divides by a span that small.
     */
    public float pinchStartSpan = 1f;
    public float pinchStartScale = 1f;

    public PhotoView(Context context) {
        super(context);
        this.context = context;
        editTools = new EditTools(this);
        beautyProcessor = new BeautyProcessor(this);
        stickerManager = new StickerManager(this);
        particleEffect = new ParticleEffect(context);
        decorPaint = new Paint();
        decorPaint.setAntiAlias(true);
        decorPaint.setDither(true);
        decorPaint.setFilterBitmap(true);
    }

    /**
     * Modes 60-62 are the filter lists and 20 the auto-retouch list; BeautyProcessor runs their
     * items as filters (20 separately).
     */
    public static boolean isFilterType(int toolType) {
        return toolType == 20 || (toolType >= 60 && toolType <= 62);
    }

    /**
     * The first item of the filter and auto-retouch lists shows the photo's face.
     */
    public static boolean usesFaceThumbnail(int editMode) {
        return isFilterType(editMode);
    }

    public BeautyEditor getEditor() {
        // Throws ClassCastException if the view was built with any other Context.
        return (BeautyEditor) context;
    }

    /**
     * The photo's bounds in view coordinates; empty when there is no photo.
     */
    public RectF getPhotoRect() {
        RectF rect = new RectF();
        if (bitmap != null) {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // mapRect stores the axis-aligned bounds of the mapped photo.
            getPhotoMatrix().mapRect(rect);
        }
        return rect;
    }

    public void setAnimBitmaps(Bitmap[] bitmaps) {
        particleEffect.bitmaps = bitmaps;
    }

    public void setEtMode(int mode) {
        etMode = mode;
        invalidate();
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setSkipDraw(boolean skip) {
        skipDraw = skip;
        // The adjust preview is a colour filter on the drawable, so it is lifted while comparing.
        if (skip) {
            clearColorFilter();
        } else if (etMode == EditTools.MODE_ADJUST) {
            setColorFilter(new ColorMatrixColorFilter(getToneColor()));
        }
        invalidate();
    }

    public void setHintView(ImageView view) {
        hintView = view;
    }

    public void showHelp() {
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
            Animation.showBriefly(hintView, 2000);
        }
    }

    /**
     * Sets and fits a newly loaded photo.
     */
    public void setPhoto(Bitmap photo) {
        setBitmap(photo, true);
    }

    /**
     * Called from the face detection thread, so it only stores the faces.
     */
    public void setFaces(int count, float[] rects) {
        // rects must hold at least count * 4 floats, or arraycopy throws. Because the first count
        // * 4 are copied, later changes to the caller's array do not reach the view.
        if (count > 0 && rects != null) {
            float[] bounds = new float[count * 4];
            System.arraycopy(rects, 0, bounds, 0, bounds.length);
            faceBounds = bounds;
            faceCount = count;
        } else {
            faceBounds = null;
            faceCount = 0;
        }
    }

    public int getBrightness() { return brightness; }

    public int getContrast() { return contrast; }

    public int getSaturation() { return saturation; }

    public int getHueColor() { return hueColor; }

    /**
     * The adjust colour matrix: brightness shifts by up to +-127, contrast scales about 128 by 0..2,
     * saturation by 0..2 and hue rotates by up to +-180 degrees. All at 50 give the identity.
     */
    public ColorMatrix getToneColor() {
        // Each postConcat applies its matrix after the ones before it. Brightness is shifted first
        // and contrast then scales the shifted value: brightness 75 (+63.75) with contrast 100 (c
        // = 2) takes 100 to (100 + 63.75) * 2 - 128 = 199.5.
        ColorMatrix tone = new ColorMatrix();

        // 0 gives -127.5, 75 gives +63.75 and 100 gives +127.5.
        float b = (brightness - 50) * 2.55f;
        tone.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0}));

        float c = contrast / 50f;
        // t keeps 128 fixed, since 128 * c + t = 128. With contrast 75, c = 1.5 and t = -64, so
        // 200 becomes 236.
        float t = 128f * (1f - c);
        tone.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0}));

        ColorMatrix sat = new ColorMatrix();
        // 50 gives 1 (unchanged), 0 gives grey and 100 doubles the saturation.
        sat.setSaturation(saturation / 50f);
        tone.postConcat(sat);

        // Luminance-preserving hue rotation.
        double angle = Math.toRadians((hueColor - 50) * 3.6f);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // At hueColor 50 the angle is 0, so cos is 1 and sin is 0, and the matrix is the identity.
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        tone.postConcat(new ColorMatrix(new float[]{
                lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                lr + cos * (-lr) + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0}));
        return tone;
    }

    /**
     * Exposure (mode 4) scales the colours by 1 + value/100, so up to 2x.
     */
    private ColorMatrixColorFilter getExposureFilter() {
        // Slider 0 gives 1 (unchanged), 50 gives 1.5 and 100 gives 2. The alpha row is left as it
        // is.
        float s = 1f + exposure / 100f;
        return new ColorMatrixColorFilter(new float[]{
                s, 0, 0, 0, 0,
                0, s, 0, 0, 0,
                0, 0, s, 0, 0,
                0, 0, 0, 1, 0});
    }

    /**
     * Ends the adjust preview after EditTools restored the photo: values back to 50, filter off.
     */
    public void onAdjustCanceled() {
        brightness = contrast = saturation = hueColor = 50;
        clearColorFilter();
        invalidate();
    }

    /**
     * Ends the adjust preview after EditTools baked the tone into the photo, so the filter must not
     * be drawn over it again.
     */
    public void onAdjustApplied() {
        onAdjustCanceled();
    }

    /**
     * Opens a tool: the mode's engine is set up and the pre-selected item, if any, is applied.
     */
    public void startEdit(int mode, int itemIndex) {
        try {
            // The mode is set before the engine setup. If the setup throws, the tool stays open in
            // that mode and the view still redraws.
            setEtMode(mode);
            BeautyEditor editor = getEditor();
            BeautyEditor.EffectItem item = null;
            // An index out of range, such as -1, means no pre-selected item.
            if (itemIndex >= 0 && itemIndex < editor.effectItems.size()) {
                item = editor.effectItems.get(itemIndex);
            }
            RectF r = getPhotoRect();
            if (isEditToolsMode(mode)) {
                editTools.mode = mode;
                // -1 means no sub-tool is chosen until an item is tapped.
                editTools.subMode = -1;
            }
            switch (mode) {
                case EditTools.MODE_CROP:
                    editTools.cropRegion.setLimits(r.left, r.top, r.right, r.bottom);
                    // The crop box starts over the whole photo, in view coordinates.
                    editTools.cropRegion.setCropRect(r.left, r.top, r.right, r.bottom);
                    if (item != null) editTools.onOptionSelected(item);
                    break;
                case EditTools.MODE_ROTATE_FLIP:
                case EditTools.MODE_WHITEN:
                case EditTools.MODE_BLUR:
                    break;
                case EditTools.MODE_ADJUST:
                    // Reset before the optional item, so the tool always opens at the unchanged
                    // tone.
                    brightness = contrast = saturation = hueColor = 50;
                    if (item != null) editTools.onOptionSelected(item);
                    break;
                case EditTools.MODE_FOCUS:
                case EditTools.MODE_SPLASH:
                    // Takes itemIndex even when it lies outside the item list.
                    editTools.subMode = itemIndex;
                    editTools.invertMask = false;
                    // Focus is the oval that takes the slider strength, splash the rotatable shape.
                    editTools.applyShape(mode == EditTools.MODE_FOCUS);
                    break;
                case EditTools.MODE_TALLER:
                    editTools.legAmount = 0;
                    // The band starts between half and three quarters of the photo's height and is
                    // then dragged over the legs.
                    editTools.legRegion.setLimits(r.left, r.top, r.right, r.bottom);
                    // For a photo rect with top 100 and height 800, the band runs from 500 to 700.
                    editTools.legRegion.setCropRect(r.left, r.top + r.height() / 2f, r.right, r.top + r.height() * 3f / 4f);
                    break;
                case 40:
                case 45:
                    stickerManager.beginEdit(mode, itemIndex);
                    break;
                case 42:
                    // Frames start with none; an item tap loads one.
                    break;
                case 43:
                    // Integer maths: slider 50 gives 50 * 255 / 100 = 127 and 100 gives 255.
                    flareAlpha = editor.getSeekProgress(0) * 255 / 100;
                    break;
                default:
                    // Every mode not listed above, known or not, goes to BeautyProcessor.
                    beautyProcessor.toolType = mode;
                    beautyProcessor.touchState = 0;
                    // -1 means no auto level chosen yet. applyValue in mode 20 does nothing until
                    // this is above 0.
                    beautyProcessor.autoLevel = -1;
                    if (mode == 25) {
                        // The heal mask is rebuilt at the size the slider gives.
                        beautyProcessor.brushSize = Math.max(1, editor.getSeekProgress(0));
                        beautyProcessor.pixelBuffer = null;
                    } else if (mode == 4) {
                        // Exposure always starts unchanged, so the first release scales from 1.
                        exposure = 0;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    /** The tools of the Edit bar and taller legs, which EditTools runs. */
    private static boolean isEditToolsMode(int mode) {
        return mode == EditTools.MODE_CROP || mode == EditTools.MODE_ROTATE_FLIP || mode == EditTools.MODE_ADJUST
                || mode == EditTools.MODE_FOCUS || mode == EditTools.MODE_SPLASH || mode == EditTools.MODE_WHITEN
                || mode == EditTools.MODE_BLUR || mode == EditTools.MODE_TALLER;
    }

    /**
     * A tap on an item of the tool strip.
     */
    public void selectItem(BeautyEditor.EffectItem item) {
        applyEffect(item);
    }

    /**
     * Applies an item of the open tool's strip or filter list through the engine of the mode.
     */
    public void applyEffect(BeautyEditor.EffectItem item) {
        try {
            if (isEditToolsMode(etMode)) {
                editTools.onOptionSelected(item);
            } else switch (etMode) {
                case 40:
                case 45:
                    stickerManager.applyEffect(item);
                    break;
                case 42:
                    // The first frame item is "no frame".
                    if (frameBitmap != null) frameBitmap.recycle();
                    frameBitmap = item.index == 0 ? null : RawResourceReader.getBitmap(item.path, 1);
                    break;
                case 43:
                    // Flares have no "none" item, so every tap loads a bitmap.
                    if (flareBitmap != null) flareBitmap.recycle();
                    flareBitmap = RawResourceReader.getBitmap(item.path, 1);
                    break;
                default:
                    beautyProcessor.applyTool(item);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    public void addSticker(String path) {
        stickerManager.addStickerFromAsset(path);
    }

    /**
     * Live slider value while dragging: only the cheap changes (tone, brush size, band, opacity).
     */
    public void previewValue(int value) {
        switch (etMode) {
            case EditTools.MODE_ADJUST:
                // With no adjust sub-tool chosen, no value changes, but the filter is still
                // rebuilt.
                if (editTools.subMode == EditTools.ADJUST_BRIGHTNESS) brightness = value;
                else if (editTools.subMode == EditTools.ADJUST_CONTRAST) contrast = value;
                else if (editTools.subMode == EditTools.ADJUST_SATURATION) saturation = value;
                else if (editTools.subMode == EditTools.ADJUST_HUE) hueColor = value;
                // Only the drawable gets the filter. The photo's pixels stay as they are until
                // EditTools bakes the tone in.
                setColorFilter(new ColorMatrixColorFilter(getToneColor()));
                break;
            case 4:
                exposure = value;
                setColorFilter(getExposureFilter());
                break;
            case EditTools.MODE_WHITEN:
            case EditTools.MODE_BLUR:
                // 50 gives the default brush.
                editTools.brushRadius = EditTools.defaultBrushSize * value / 100f;
                editTools.setBrushWidth(editTools.brushRadius);
                break;
            case EditTools.MODE_TALLER:
                editTools.legAmount = value;
                break;
            case 25:
                beautyProcessor.brushSize = Math.max(1, value);
                beautyProcessor.pixelBuffer = null;
                break;
            case 43:
                // 0..100 maps to 0..255. 100 gives 255 and 50 gives 127.
                flareAlpha = value * 255 / 100;
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * Final slider value on release: the preview change plus the native work of the mode.
     */
    public void applyValue(int value) {
        // Runs first, so the values the native work reads are already the released ones.
        previewValue(value);
        try {
            switch (etMode) {
                case 4:
                    // Baked from the pre-edit layer 1 into layer 2, so repeated values do not
                    // stack.
                    if (bitmap != null) {
                        Paint p = new Paint();
                        p.setColorFilter(getExposureFilter());
                        BeautyEditor.getNativeLayer(bitmap, 1);
                        // Draws the layer-1 pixels onto themselves through the exposure filter.
                        new Canvas(bitmap).drawBitmap(bitmap, 0, 0, p);
                        BeautyEditor.setNativeLayer(bitmap, 2);
                        // The scale is now in the pixels. Leaving the preview filter on would
                        // apply it a second time.
                        clearColorFilter();
                    }
                    break;
                case EditTools.MODE_FOCUS:
                    editTools.runEffectTask(1, value);
                    break;
                case EditTools.MODE_SPLASH:
                    editTools.runEffectTask(2, value);
                    break;
                case 20:
                    // A release before an auto-retouch item is chosen does nothing.
                    if (beautyProcessor.autoLevel > 0) {
                        new ProcessTask(beautyProcessor, beautyProcessor.autoLevel, value).execute();
                    }
                    break;
                case 21:
                case 22:
                    // 0 smooths the skin, 1 whitens it.
                    beautyProcessor.beautySkin(etMode == 21 ? 0 : 1, value);
                    break;
                case 23:
                    new FaceSlimTask(beautyProcessor, value).execute();
                    break;
                case 60:
                case 61:
                case 62:
                    // Static, so the choice is shared by every BeautyProcessor. Null means no
                    // filter has been chosen.
                    if (BeautyProcessor.selectedFilterName != null) {
                        new FilterTask(beautyProcessor, BeautyProcessor.selectedFilterName, value).execute();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Button 1 undoes the slimming (24), button 2 the blemish removal (25) by going back to the
     * pre-edit layer 1; in focus and splash (5, 7) button 2 swaps the inside and outside.
     */
    public void onExtraButton(int which) {
        try {
            // Tested first, so in focus and splash button 2 never reaches the undo branch.
            if (which == 2 && (etMode == EditTools.MODE_FOCUS || etMode == EditTools.MODE_SPLASH)) {
                editTools.invertMask = !editTools.invertMask;
                editTools.refreshMask();
            } else if ((which == 1 && etMode == 24) || (which == 2 && etMode == 25)) {
                BeautyEditor.getNativeLayer(bitmap, 1);
                BeautyEditor.setNativeLayer(bitmap, 2);
                // The button stays off until something turns it back on, as HealTask does for
                // button 2.
                getEditor().setExtraButtonState(which, false);
                invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the open tool. On apply, decorations are drawn into the photo and into layer 2, which
     * the editor then commits; otherwise they are dropped.
     */
    public void finishEdit(boolean apply) {
        try {
            if (isEditToolsMode(etMode)) {
                editTools.applyEdit(apply);
            } else switch (etMode) {
                case 40:
                case 45:
                case 42:
                case 43:
                    // Overlays are drawn into the pixels only when the edit is applied and a photo
                    // exists. clearDecorations below recycles them in every case.
                    if (apply && bitmap != null) {
                        drawDecorations(new Canvas(bitmap));
                        BeautyEditor.setNativeLayer(bitmap, 2);
                    }
                    clearDecorations();
                    break;
                default:
                    beautyProcessor.toolType = 0;
                    beautyProcessor.touchState = 0;
                    // Drops an exposure preview filter that was never released into the photo.
                    clearColorFilter();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the tool closes even after an exception.
        setEtMode(0);
    }

    /**
     * Draws the decorations of an open tool into the photo before it is written to a file. The
     * editor reloads layer 1 afterwards, so the overlays stay editable.
     */
    public void prepareForSave() {
        if (bitmap != null) {
            drawDecorations(new Canvas(bitmap));
        }
    }

    /**
     * Drops every overlay and tool state, and the pan and zoom.
     */
    public void reset() {
        try {
            clearDecorations();
            editTools.mode = -1;
            editTools.warpState.reset();
            editTools.strokePath.reset();
            editTools.cropRegion.reset();
            editTools.legRegion.reset();
            beautyProcessor.toolType = 0;
            beautyProcessor.touchState = 0;
            particlesRunning = false;
            brightness = contrast = saturation = hueColor = 50;
            clearColorFilter();
            skipDraw = false;
            // Dropping suppMatrix removes the pan and zoom. The image matrix is then rebuilt so
            // the drawable follows.
            suppMatrix.reset();
            setImageMatrix(getPhotoMatrix());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setEtMode(0);
    }

    /**
     * Starts the sparkle over the photo that follows the auto retouch (20).
     */
    public void runEffect(int effect) {
        // Only effect 20 has a sparkle. Nothing runs until setAnimBitmaps has supplied the
        // bitmaps.
        if (effect == 20 && particleEffect.bitmaps != null) {
            RectF r = getPhotoRect();
            // ParticleEffect needs bounds of at least one pixel.
            if (r.width() >= 1 && r.height() >= 1) {
                particleEffect.setup(particleEffect.count, r);
                particlesRunning = true;
                invalidate();
            }
        }
    }

    public void onTaskFinished(int task) {
        // Task ids are the mode numbers, so only a finished auto retouch (20) starts anything.
        runEffect(task);
    }

    /**
     * Touch-down from BeautyProcessor: the brush circle starts at the finger, not at the last move.
     */
    public void onTouchStart() {
        beautyProcessor.movePoint.set(beautyProcessor.downPoint);
        invalidate();
    }

    /**
     * Takes the activity's touch events (window coordinates), moves them into view coordinates and
     * gives them to the engine of the open tool, or pans and zooms the photo.
     */
    public void handleTouch(MotionEvent event) {
        // Without a photo the event is ignored before any copy is made.
        if (bitmap == null) return;
        int[] location = new int[2];
        getLocationInWindow(location);
        // The copy is offset, not the activity's event. The copy is recycled at the end.
        MotionEvent e = MotionEvent.obtain(event);
        e.offsetLocation(-location[0], -location[1]);
        // The mask strips the pointer index, so second-finger down and up events match their
        // cases.
        int action = e.getAction() & MotionEvent.ACTION_MASK;
        try {
            // onChangeStart on down and onChangeEnd on up or cancel bracket each gesture.
            if (action == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onChangeStart();
            }
            switch (etMode) {
                case EditTools.MODE_CROP:
                case EditTools.MODE_FOCUS:
                case EditTools.MODE_SPLASH:
                case EditTools.MODE_WHITEN:
                case EditTools.MODE_BLUR:
                case EditTools.MODE_TALLER:
                    editTools.onTouchEvent(e);
                    break;
                case 24:
                case 25:
                    // Of the BeautyProcessor modes only 24 and 25 take touches. The others fall
                    // through to pan and zoom.
                    beautyProcessor.onTouchEvent(e);
                    break;
                case 40:
                case 45:
                    stickerManager.onTouchEvent(e);
                    break;
                default:
                    panZoom(e, action);
                    break;
            }
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
                listener.onChangeEnd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Outside the try, so the copy is released even when a handler throws.
        e.recycle();
        invalidate();
    }

    private void panZoom(MotionEvent e, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(e.getX(), e.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartSpan = AppUtils.getPointerDistance(e);
                if (pinchStartSpan > 10f) {
                    pinchStartScale = getScale();
                    AppUtils.getMidpoint(pinchCenter, e);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // Moves by the change since the last event, not since the down.
                    translateBy(e.getX() - lastTouch.x, e.getY() - lastTouch.y);
                    lastTouch.set(e.getX(), e.getY());
                } else if (touchMode == 2 && e.getPointerCount() >= 2) {
                    float span = AppUtils.getPointerDistance(e);
                    if (span > 10f) {
                        // The zoom stays between the fitted size and getMaxScale.
                        float scale = Math.max(1f, Math.min(pinchStartScale * span / pinchStartSpan, getMaxScale()));
                        // postScale is relative, so the factor takes the current scale to the
                        // target. From 2.0 to a target of 2.25, the factor is 1.125.
                        float factor = scale / getScale();
                        suppMatrix.postScale(factor, factor, pinchCenter.x, pinchCenter.y);
                        setImageMatrix(getPhotoMatrix());
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pointer going up ends the gesture. A finger that stays down does not drag
                // until the next down.
                touchMode = 0;
                fitToView(true, true);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super draws the photo. skipDraw below only hides the overlays, never the photo.
        super.onDraw(canvas);
        if (skipDraw || bitmap == null) return;
        try {
            switch (etMode) {
                case EditTools.MODE_CROP:
                    editTools.cropRegion.draw(canvas);
                    break;
                case EditTools.MODE_TALLER:
                    editTools.legRegion.draw(canvas);
                    break;
                case EditTools.MODE_FOCUS:
                case EditTools.MODE_SPLASH:
                    drawMaskShape(canvas);
                    break;
                case EditTools.MODE_WHITEN:
                case EditTools.MODE_BLUR:
                    // The stroke in progress is shown half transparent; applyBrushStroke sets the
                    // alpha back to 255 for the mask.
                    if (editTools.freehandPath != null) {
                        editTools.brushPaint.setAlpha(128);
                        canvas.drawPath(editTools.freehandPath, editTools.brushPaint);
                    }
                    break;
                case 24:
                case 25:
                    beautyProcessor.onDraw(canvas);
                    break;
                default:
                    break;
            }
            // Frame and flare are stretched to the photo's current view bounds, so they follow pan
            // and zoom.
            RectF r = getPhotoRect();
            if (frameBitmap != null) {
                decorPaint.setAlpha(255);
                canvas.drawBitmap(frameBitmap, null, r, decorPaint);
            }
            if (flareBitmap != null) {
                decorPaint.setAlpha(flareAlpha);
                canvas.drawBitmap(flareBitmap, null, r, decorPaint);
            }
            for (int i = 0; i < stickerManager.stickers.size(); i++) {
                stickerManager.stickers.get(i).draw(canvas);
            }
            if (particlesRunning) {
                particleEffect.draw(canvas);
                // Stays true only while some particle is alive. The next frame is scheduled
                // intervalMs later.
                particlesRunning = false;
                for (int i = 0; i < particleEffect.count; i++) {
                    if (!particleEffect.particles[i].dead) {
                        particlesRunning = true;
                        break;
                    }
                }
                if (particlesRunning) postInvalidateDelayed(particleEffect.intervalMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus and splash: the splash outline (baked in on apply) is always shown; the editable shape
     * with its edge handles while the handles are visible, and the committed outline while it is
     * being changed.
     */
    private void drawMaskShape(Canvas canvas) {
        ShapeEditor shape = editTools.warpState;
        if (etMode == EditTools.MODE_SPLASH) {
            canvas.drawPath(editTools.strokePath, editTools.outlinePaint);
        }
        // A shape with no points, or one that is idle, has nothing to draw beyond the splash
        // outline.
        if (shape.isIdle() || shape.points.pointCount == 0) return;
        if (shape.isBusy()) shape.drawShape(canvas);
        if (shape.visibleHandles) {
            float[] pts = shape.transformPoints();
            canvas.drawPath(shape.path, shape.outlinePaint);
            if (pts != null) shape.drawHandles(pts, canvas);
        }
    }

    /**
     * Draws the frame, the flare and the stickers into a canvas on the photo bitmap.
     */
    private void drawDecorations(Canvas canvas) {
        // Bitmap pixel coordinates, not view coordinates. The frame and flare cover the whole
        // photo whatever the zoom.
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (frameBitmap != null) {
            decorPaint.setAlpha(255);
            canvas.drawBitmap(frameBitmap, null, r, decorPaint);
        }
        if (flareBitmap != null) {
            decorPaint.setAlpha(flareAlpha);
            canvas.drawBitmap(flareBitmap, null, r, decorPaint);
        }
        stickerManager.drawStickers(canvas);
    }

    private void clearDecorations() {
        for (int i = 0; i < stickerManager.stickers.size(); i++) {
            // Each sticker's bitmap is recycled before the list is cleared.
            stickerManager.stickers.get(i).clearBitmap();
        }
        stickerManager.stickers.clear();
        stickerManager.selectedSticker = null;
        if (frameBitmap != null) frameBitmap.recycle();
        frameBitmap = null;
        if (flareBitmap != null) flareBitmap.recycle();
        flareBitmap = null;
    }
}
